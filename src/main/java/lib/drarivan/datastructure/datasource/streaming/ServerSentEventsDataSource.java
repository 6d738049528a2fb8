package lib.drarivan.datastructure.datasource.streaming;

import com.launchdarkly.eventsource.EventHandler;
import com.launchdarkly.eventsource.EventSource;
import com.launchdarkly.eventsource.MessageEvent;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.time.Duration;

import okhttp3.Headers;

/**
 * A {@link LiveDataSource} that supports getting data from a URL endpoint via
 * "Server-Sent Events"(SSE). The implementation is based on the "EventSource" 
 * API of the LaunchDarkly library. The endpoint receives messages and handles
 * them by (potentially) creating quotes.
 */
public abstract class ServerSentEventsDataSource extends LiveDataSource
{
  private EventHandler handler = new SseEventHandler();
  
  private EventSource eventSource;
  
  private Headers headers;
  
  /**
   * Always closes the current source first, so each subscribe or unsubscribe reconnects with a URL
   * built from the current state. Errors while building the connection go to the handler, like
   * stream errors.
   */
  private void connect()
  {
    stop();
    
    try
    {
      String url = buildUrl();
      URI uri = URI.create(app.template.UrlFetcher.mapUrl(url));
      
      if (verbose)
      {
        System.out.println("Server-Sent Events '" + name + "' connecting to: " + uri);
      }
      
      EventSource.Builder builder = new EventSource.Builder(handler, uri);
      
      if (headers != null)
      {
        builder.headers(headers);
      }
      
      builder.reconnectTime(Duration.ofMillis(2000L));
      eventSource = builder.build();
      eventSource.start();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      handler.onError(e);
    }
  }
  
  /**
   * This method is called when connecting to a new symbol is requested, to
   * allow for a re-subscription process. It is not invoked upon calling {@link #start2()}.
   */
  protected void onSubscribe(Subscription... subscriptions)
  {
    // Any change to subscriptions reconnects the whole stream. The subscription lists themselves
    // are left untouched.
    connect();
  }
  
  protected void onUnsubscribe(Subscription... subscriptions)
  {
    connect();
  }

  protected abstract String buildUrl() throws UnsupportedEncodingException;
  
  protected void onOpened()
  {
    
  }
  
  protected void onClosed()
  {
    
  }
  
  protected void onFailed()
  {
    
  }
  
  protected void onEventData(String data)
  {
    
  }
  
  /**
   * Takes effect on the next connect. Null means no headers are set.
   */
  public void setHeaders(Headers headers)
  {
    this.headers = headers;
  }
  
  @Override
  public void start2()
  {
    connect();
  }
  
  @Override
  public void stop()
  {
    // A failure while closing is printed and otherwise ignored. The old reference is kept until
    // connect replaces it.
    try
    {
      if (eventSource != null)
      {
        eventSource.close();
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Handler for SSE events.
   *
   */
  private class SseEventHandler implements EventHandler
  {
    @Override
    public void onComment(String data)
    {
      // Comments reach notifyMessage only, never onEventData.
      notifyMessage(data);
    }

    @Override
    public void onOpen()
    {
      notifyConnected();
      onOpened();
    }

    @Override
    public void onMessage(String eventId, MessageEvent event)
    {
      notifyMessage(event.getData());
      onEventData(event.getData());
    }

    @Override
    public void onClosed()
    {
      notifyReconnected();
      ServerSentEventsDataSource.this.onClosed();
    }

    @Override
    public void onError(Throwable e)
    {
      notifyError(e.toString());
      onFailed();
    }
  }
  
  public ServerSentEventsDataSource(String name)
  {
    setIdentity(name, "Server-Sent Events");
  }
}
