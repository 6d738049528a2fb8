/*
 * Loads a batch of feeds in parallel, running one FeedLoadTask per feed on a pool sized to the
 * processor count, and waits for each in array order. The listener gets onFeedsStart before
 * submission and onFeedsEnd after the waiting, both through the handler.
 */
package org.drarivan.app.news;

import android.content.Context;
import android.os.Handler;

import app.rss.RssFeed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class FeedsLoadTask implements Runnable
{
	public void run()
	{
		if(listener != null)
		{
			handler.post(new StartNotifier(this));	
		}		
		
		ExecutorService pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

		try
		{
			Future<RssFeed>[] futures = new Future[feeds.length];

			RssFeed[] result = new RssFeed[feeds.length];

			for (int i = 0; i < futures.length; i++)
				futures[i] = pool.submit(feedLoader.createFeedTask(context, handler, feeds[i], listener));

			// If a get throws, later futures are not awaited, so the end notice can be posted
			// while other feeds are still loading.
			for (int i = 0; i < futures.length; i++)
				result[i] = futures[i].get();
		}
		catch (Exception e)
		{
			e.printStackTrace();			
		}
		finally
		{
			pool.shutdown();	
									
			if(listener != null)
			{
				handler.post(new EndNotifier(this));
			}			
		}
	}
	
	final FeedLoader feedLoader;
	final FeedLoader.LoadListener listener;
	final Handler handler;
	final RssFeed[] feeds;
	final Context context;
	
	FeedsLoadTask(FeedLoader feedLoader, FeedLoader.LoadListener listener, Handler handler, RssFeed[] feeds, Context context)
	{
		this.feedLoader = feedLoader;
		this.listener = listener;
		this.handler = handler;
		this.feeds = feeds;
		this.context = context;
	}
}
