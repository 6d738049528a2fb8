/*
 * Loads one feed on a worker thread and copies the parsed items and image into the existing
 * RssFeed, so callers keep the same object. Listener callbacks go through the handler: start, then
 * connected, then end, and end is always posted from finally. When image loading is enabled, the
 * task blocks on FeedLoader.loadImages before it returns. A failure leaves the feed with a single
 * error item unless the loader is stopped.
 */
package org.drarivan.app.news;

import android.content.Context;
import android.os.Handler;

import app.rss.FeedItem;
import app.rss.FeedParser;
import app.rss.RssFeed;
import org.drarivan.app.AppSettings;

import java.util.concurrent.Callable;

class FeedLoadTask implements Callable<RssFeed>
{
	public RssFeed call()
	{
		try
		{
			if(listener != null)
			{
				handler.post(new FeedStartNotifier(this));	
			}
			
			// This early return still runs finally, so start and end are posted without connected.
			if(feed.getUrl() == null || context == null)
				return feed;
	
			System.out.println("Connecting to RSS-Feed: " + feed.getUrl());
			RssFeed newFeed = FeedParser.parseFeed(feed.getUrl());
	
			feed.setItems(newFeed.getItems());
			feed.setImage(newFeed.getImage());
			
			if(listener != null)
			{
				handler.post(new FeedConnectedNotifier(this));	
			}
			
			// Any exception from image loading lands in the catch below, which replaces all items
			// with the error entry.
			if (AppSettings.rssImagePref.getBoolean())
				feedLoader.loadImages(context, handler, feed, listener);
	
			// Feed has no Item yet, create a dummy
			if (feed.getItems().isEmpty())
			{
				if (!feedLoader.stopped)
					feed.addItem(new FeedItem("No RSS items found.", null));
			}
		}
		catch (Exception e)
		{
			System.out.println("Unable to read RSS feed: " + feed.getUrl());
			e.printStackTrace();			
			
			// Remove existing items
			feed.getItems().clear();			
			
			if (!feedLoader.stopped)
				feed.addItem(new FeedItem("Unable to read RSS feed.", e.getMessage()));
		}	
		finally
		{
			if(listener != null)
			{
				handler.post(new FeedEndNotifier(this));	
			}
		}
		
		return feed;
	}

	final FeedLoader feedLoader;
	
	final FeedLoader.LoadListener listener;
	final Handler handler;
	
	final RssFeed feed;
	final Context context;
	
	FeedLoadTask(FeedLoader feedLoader, FeedLoader.LoadListener listener, Handler handler, RssFeed feed, Context context)
	{
		this.feedLoader = feedLoader;
		this.listener = listener;
		this.handler = handler;	
		this.feed = feed;
		this.context = context;
	}
}
