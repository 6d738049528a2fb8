/*
 * Polls a REST endpoint on a fixed schedule for the subscribed symbols and passes each response to
 * the subclass. start2 schedules a repeating task that reads the subscribed symbols, splits them
 * into batches and starts one thread per batch. Each thread builds a URL, opens it with the stored
 * headers and gives the stream to handleStream. Subscribing schedules a delayed stop-then-start so
 * polling picks up the new symbols, while unsubscribing leaves polling untouched.
 */
package lib.drarivan.datastructure.datasource.streaming;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public abstract class PollingDataSource extends LiveDataSource
{
  /**
   * Single-threaded service to handle scheduled restarts
   */
  protected ScheduledExecutorService restartExecutor;

  /**
   * Service to handle renewal of HTTP requests for available security data
   */
  protected ScheduledExecutorService pollExecutor;
  
  protected ScheduledFuture restartFuture;
  
  protected ScheduledFuture pollFuture;
  
  protected Hashtable headers = new Hashtable();

  /**
   * Receives one batch of at most batchSize symbols.
   */
  protected abstract String buildUrl(String Symbol[]) throws UnsupportedEncodingException;
  
  protected void onStarted()
  {
  }
  
  protected void onStopped()
  {
  }
  
  protected void onFetchFailed()
  {
    
  }
  
  /**
   * Handle the response to the HTTP request, e.g. read the stream and parse the data
   * @param connection
   */
  protected abstract void handleStream(final InputStream connection);
  
  protected Thread createFetchThread(String[] symbols)
  {
    // A fresh thread per batch and per poll, so a round's batches are fetched in parallel; the
    // caller must start it.
    Thread t = new Thread()
    {
      public void run()
      {
        try
        {
          InputStream connection = openStream(buildUrl(symbols));
          handleStream(connection);
        }
        catch (Exception e)
        {
          // Any failure in building, opening or handling is reported and ends this thread only;
          // the next scheduled poll fetches again.
          e.printStackTrace();
          notifyError(e.toString());
          onFetchFailed();
        }
      }
    };
    
    return t;
  }

  protected InputStream openStream(String urlStr) throws IOException, JSONException
  {
    URL url = new URL(app.template.UrlFetcher.mapUrl(urlStr));

    URLConnection con = url.openConnection();

    if (verbose)
    {
      System.out.println("REST '" + name + "': call URL '" + con.getURL() + "'");
    }
    
    // Headers
    for(String key : (Set<String>) headers.keySet())
    {
      con.setRequestProperty(key, (String) headers.get(key));
    }

    return con.getInputStream();
  }

  protected int pollIntervalSeconds;
  
  protected int batchSize;
  
  protected void fetchInBatches(String[] symbols)
  {
    try
    {
      // Steps by batchSize; for example 5 symbols with batchSize 2 give ranges 0-2, 2-4 and 4-5,
      // so three threads, and no symbols start none.
      for (int i = 0 ; i < symbols.length ; i += batchSize)
      {
        String[] subList = Arrays.copyOfRange(symbols, i, Math.min(symbols.length, i + batchSize));
        Thread t = createFetchThread(subList);
        t.start();
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
  @Override
  public void start2()
  {
    // Scheduling only when no task exists or stop cancelled it keeps repeated calls from stacking
    // schedules.
    if (pollFuture == null || pollFuture.isCancelled())
    {
      Runnable restart = new Runnable()
      {
        @Override
        public void run()
        {
          String[] symbols = getSubscribedSymbols();
          fetchInBatches(symbols);
        }
      };
      
      // First poll runs at once, then every pollIntervalSeconds; fetch threads from an earlier
      // round may still be running.
      pollFuture = pollExecutor.scheduleAtFixedRate(restart, 0, pollIntervalSeconds, TimeUnit.SECONDS);
      
      notifyConnected();
      onStarted();
    }
  }
  
  public void stop()
  {
    if (pollFuture != null && !pollFuture.isCancelled())
    {
      // cancel(false) lets a running poll finish, and threads it started keep going.
      pollFuture.cancel(false);
      notifyReconnected();
      onStopped();
    }
  }

  /**
   * Re-subscribe to update the API request
   */
  protected void onSubscribe(Subscription... subscriptions)
  {
    Runnable restart = new Runnable()
    {
      @Override
      public void run()
      {
        stop();
        start2();
      }
    };
    
    // Cancel a pending restart; the new one waits 100ms without subscriptions, 200ms otherwise
    if (restartFuture != null && !restartFuture.isDone())
    {
      restartFuture.cancel(false);
    }
    
    restartFuture =  restartExecutor.schedule(restart, getSubscriptions().isEmpty() ? 100 : 200, TimeUnit.MILLISECONDS);
  }
  
  protected void onUnsubscribe(Subscription... subscriptions)
  {
    // Do nothing (i.e. do not unsubscribe)
  }
  
  public PollingDataSource(String name, int batchSize, int pollIntervalSeconds)
  {
    restartExecutor = Executors.newScheduledThreadPool(1);
    pollExecutor = Executors.newScheduledThreadPool(1);
    
    setIdentity(name, "REST");
    // Clamped to at least 1: batchSize 0 would stop the batching loop from advancing, and
    // scheduleAtFixedRate rejects a zero period.
    this.pollIntervalSeconds = Math.max(pollIntervalSeconds, 1);
    this.batchSize = Math.max(batchSize, 1);
  }
}
