/*
 * Fetches one item's image, first from the loader's shared LruCache keyed by URL, then by
 * download. Either way the scaled thumbnail goes into the loader's thumbnails map and the listener
 * is notified through the handler. A hit returns the cached thumbnail, but a miss returns the
 * unscaled download.
 */
package org.drarivan.app.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import app.rss.FeedItem;
import app.rss.RssFeed;
import org.drarivan.app.components.UiHelper;

import java.util.concurrent.Callable;

class ItemImageTask implements Callable<Bitmap>
{
	public Bitmap call()
	{
		final String url = item.getImageUrl();

		// Returning null here posts nothing to the listener, and items of feeds with images
		// switched off get no thumbnail.
		if (url == null || url.trim().isEmpty() || !feed.isShowImage())
			return null;

		Bitmap result = (Bitmap) feedLoader.bitmapCache.get(url);
		if (result != null)
		{
			feedLoader.thumbnails.put(item, result);

			if(listener != null)
			{
				handler.post(new CachedImageNotifier(this, result));	
			}			

			return result;
		}

		Bitmap downloaded = UiHelper.downloadBitmap(url);

		if (downloaded != null)
		{
			result = UiHelper.scaleBitmap(context, downloaded, FeedLoader.thumbnailWidth);

			feedLoader.thumbnails.put(item, result);

			try
			{
				feedLoader.bitmapCache.put(url, result);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A failed put empties the whole cache; the thumbnail entry made above is kept.
				feedLoader.bitmapCache.evictAll();
			}

			if(listener != null)
			{
				handler.post(new FetchedImageNotifier(this, downloaded));	
			}			
		}

		return downloaded;
	}
	
	final FeedLoader feedLoader;
	final FeedItem item;
	final RssFeed feed;
	final FeedLoader.LoadListener listener;
	final Handler handler;
	final Context context;
	
	ItemImageTask(FeedLoader feedLoader, FeedItem item, RssFeed feed, FeedLoader.LoadListener listener, Handler handler, Context context)
	{
		this.feedLoader = feedLoader;
		this.item = item;
		this.feed = feed;
		this.listener = listener;
		this.handler = handler;
		this.context = context;
	}
}
