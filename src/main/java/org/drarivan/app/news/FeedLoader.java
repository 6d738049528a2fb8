/*
 * Holds news feed state as an AndroidViewModel: a sorted feed list from a pluggable FeedSource, a
 * bitmap cache keyed by URL and sized in kilobytes, and per-item thumbnail maps. loadFeeds starts
 * a FeedsLoadTask thread, which runs a FeedLoadTask for each feed. Each of those may call
 * loadImages, which fetches images on a further pool. Background work reports back by posting
 * Runnables to the caller's Handler, while pool threads write into the shared Hashtables and
 * cache. refreshItems rebuilds the sorted list from whatever the data source currently returns.
 */
package org.drarivan.app.news;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.LruCache;

import androidx.lifecycle.AndroidViewModel;

import app.rss.FeedItem;
import app.rss.FeedParser;
import app.rss.RssFeed;
import app.style.Color2;
import lib.drarivan.datastructure.datasource.resource.RssResource.RssFeedGroups;
import org.drarivan.app.AppSettings;
import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.components.UiHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FeedLoader extends AndroidViewModel
{
public static SharedPreferences getPrefs(Context context)
{
	return context.getSharedPreferences("RSS_SETTINGS", Context.MODE_PRIVATE);
}

/**
 * Keys are trimmed and upper-cased first, so " news " and "NEWS" read and write the same entry.
 */
public static String getSetting(Context context, String fileName, String defaultName)
{
	return getPrefs(context).getString(fileName.trim().toUpperCase(), defaultName);
}

public static void putSetting(Context context, String fileName, String value)
{
	SharedPreferences.Editor edit = getPrefs(context).edit();
	edit.putString(fileName.trim().toUpperCase(), value);
	edit.commit();
}

/**
 * Parses one URL on a new thread, applies the display options and gives the feed to the current
 * data source; the feeds list is not touched, so refreshItems is needed to see it. Errors are
 * shown as an alert through the handler even when there is no listener, so handler must not be
 * null.
 */
public void loadFeedInBackground(final Context context, final Handler handler, final LoadListener listener, final String url, final Color2 color, final boolean showImage, final boolean showDescription)
{
	new Thread(new Runnable()
	{
		public void run()
		{
			try
			{
				if (listener != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							listener.onFeedsStart();
						}
					});
				}

				RssFeed newFeed = FeedParser.parseFeed(url);
				
				newFeed.setShowImage(showImage);
				newFeed.setShowDescription(showDescription);
				newFeed.setColor(color);
				
				FeedSource currentSource = dataSource;
				if (currentSource != null)
					currentSource.saveFeed(newFeed);
			}
			catch (final Exception e)
			{
				e.printStackTrace();
				
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						UiHelper.showAlert(context, "Error", e.getMessage());						
					}
				});
			}
			finally
			{
				if (listener != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Called with no arguments, so the listener receives an empty array,
							// unlike the batch path, which passes its feeds.
							listener.onFeedsEnd();
						}
					});
				}
			}
		}
	}).start();
}

public static class SortableFeed implements Comparable
{
	RssFeed feed;
	boolean flagged = false;

	public int compareFeeds(SortableFeed anotherFeed)
	{
		return feed.compareWith(anotherFeed.feed);
	}

	@Override
	public int compareTo(Object another)
	{
		return compareFeeds((SortableFeed) another);
	}
}

public Callable<RssFeed> createFeedTask(Context context, Handler handler, RssFeed feed, LoadListener listener)
{
	return new FeedLoadTask(this, listener, handler, feed, context);
}

public FeedSource getDataSource()
{
	return dataSource;
}


/**
 * Builds the thumbnail shared by every item of the feed from the feed's own image URL. A cache hit
 * assigns the cached thumbnail to all items and returns it. A download is scaled, drawn onto a
 * frame of fixed aspect and assigned the same way, but the unscaled download is what gets
 * returned. No listener is notified.
 */
protected Callable<Bitmap> createFeedImageTask(Context context, Handler handler, RssFeed feed)
{
	return new Callable<Bitmap>()
	{
		public Bitmap call()
		{
			String url = feed.getImageUrl();

			if (url == null || url.trim().isEmpty())
				return null;

			Bitmap result = (Bitmap) bitmapCache.get(url);
			if (result != null)
			{
				for (FeedItem item : feed.getItems())
					thumbnails.put(item, result);

				return result;
			}

			Bitmap downloaded = UiHelper.downloadBitmap(url);

			if (downloaded != null)
			{
				result = UiHelper.scaleBitmap(context, downloaded, thumbnailWidth);

				try
				{
					int width = UiHelper.dpToPx(context, thumbnailWidth);
					int height = result.getHeight();

					// A width of 256 px gives 0.68 * 256 = 174.08, which is truncated to 174.
					int thumbnailHeight = (int) (0.68 * width);

					Bitmap newBitmap = Bitmap.createBitmap(width, thumbnailHeight, downloaded.getConfig());

					// Integer halves give the top offset: a scaled image 200 px tall in a 174 px
					// frame starts at 87 - 100 = -13, losing 13 px at the top and at the bottom.
					Canvas canvas = new Canvas(newBitmap);

					// Center the scaled image vertically in a fixed-ratio thumbnail
					canvas.drawBitmap(result, 0f, thumbnailHeight / 2 - height / 2, null);

					result = newBitmap;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				for (FeedItem item : feed.getItems())
				{
					thumbnails.put(item, result);
				}

				try
				{
					bitmapCache.put(url, result);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// A put that throws empties the whole cache; thumbnails already assigned are
					// kept.
					bitmapCache.evictAll();
				}
			}

			return downloaded;
		}

	};
}

protected Callable<Bitmap> createItemImageTask(Context context, Handler handler, RssFeed feed, FeedItem item, LoadListener listener)
{
	return new ItemImageTask(this, item, feed, listener, handler, context);
}

protected Callable<Bitmap> createEmptyTask(Context context, Handler handler, RssFeed feed)
{
	return new Callable<Bitmap>()
	{
		public Bitmap call()
		{
			return null;
		}
	};
}

/**
 * Returns at once; results reach the listener only through the handler and through the passed
 * feeds, which are updated in place.
 */
public void loadFeeds(Context context, Handler handler, LoadListener listener, RssFeed... feeds)
{
	new Thread(new FeedsLoadTask(this, listener, handler, feeds, context)).start();
}

/**
 * Synchronized so two rebuilds cannot interleave, though readers of the public list take no lock.
 * With no data source, nothing is cleared. If an exception occurs after the clear, it is printed
 * and the list may be left empty or partly filled.
 */
public synchronized void refreshItems(Context context)
{
	try
	{
		if (dataSource == null)
			return;

		feeds.clear();
		thumbnails.clear();
		imageBitmaps.size();
		System.out.println("--> " + bitmapCache.size() / 1024 + " mb  " + bitmapCache.maxSize() / 1024);

		RssFeed[] allFeeds = dataSource.getFeeds();

		for (int i = 0; i < allFeeds.length; i++)
		{
			SortableFeed item = new SortableFeed();
			item.feed = allFeeds[i];

			feeds.add(item);
		}

		Collections.sort(feeds);
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
}

/**
 * Blocks until every image task finishes; the pool is sized to the processor count and shut down
 * in finally. The result order is: index 0 is null from the empty task, index 1 is the feed image,
 * then one entry per item in item order, with null where an item has no image. A task exception
 * surfaces from get as an ExecutionException.
 */
public ArrayList<Bitmap> loadImages(Context context, Handler handler, RssFeed feed, LoadListener listener)
		throws InterruptedException, ExecutionException
{
	ExecutorService pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

	try
	{
		int count = feed.getItems().size();

		Future<Bitmap>[] itemImageTasks = new Future[count];
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

		// Create all the Callable objects and submit them to the ThreadPool.
		Future<Bitmap> emptyTask = pool.submit(createEmptyTask(context, handler, feed));
		Future<Bitmap> feedImageTask = pool.submit(createFeedImageTask(context, handler, feed));

		for (int i = 0; i < count; i++)
		{
			itemImageTasks[i] = pool.submit(createItemImageTask(context, handler, feed, feed.getItems().get(i), listener));
		}

		bitmaps.add(emptyTask.get());
		bitmaps.add(feedImageTask.get());

		for (int i = 0; i < count; i++)
		{
			bitmaps.add(itemImageTasks[i].get());
		}

		return bitmaps;
	}
	finally
	{
		pool.shutdown();
	}
}

public void removeFeeds(RssFeed... feeds) throws Exception
{
	FeedSource currentSource = dataSource;

	if (currentSource != null)
		currentSource.removeFeeds(feeds);
}

public void setDataSource(FeedSource dataSource)
{
	this.dataSource = dataSource;
}

public FeedLoader(Application application)
{
	super(application);
}

/**
 * Vector and Hashtable lock each single call, and image tasks write thumbnails from pool threads.
 */
public List<SortableFeed> feeds = new Vector();
public Hashtable<RssFeed, Bitmap> feedMap = new Hashtable();
public Hashtable<FeedItem, Bitmap> imageBitmaps = new Hashtable();
public Hashtable<FeedItem, Bitmap> thumbnails = new Hashtable();

public FeedSource dataSource;

public static float thumbnailWidth = 128;

/**
 * Maximum heap in kilobytes; the cache gets a third of it, so 196608 KB of heap gives a 65536 KB
 * limit.
 */
public final int maxCacheKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
public LruCache bitmapCache = new LruCache(maxCacheKb / 3)
{
	// Entries are weighed in kilobytes to match the limit: a 512 x 512 ARGB_8888 bitmap of 1048576
	// bytes counts as 1024.
	protected int sizeOfBitmap(String key, Bitmap value)
	{
		return value.getByteCount() / 1024;
	}

	@Override
	protected int sizeOf(Object key, Object value)
	{
		return sizeOfBitmap((String) key, (Bitmap) value);
	}
};

/**
 * When true, FeedLoadTask adds no placeholder or error item to a feed.
 */
public boolean stopped = false;

/**
 * Save, remove and update do nothing in this base class, so a read-only source only has to supply
 * feeds and locales.
 */
public static abstract class FeedSource
{
	public abstract boolean isReadOnly();

	public abstract Locale[] getLocales();

	public abstract RssFeed[] getFeeds() throws UnsupportedEncodingException;

	public Locale locale;

	public void saveFeed(RssFeed feed) throws Exception
	{
	}

	public Locale getLocale()
	{
		return locale;
	}

	public void removeFeeds(RssFeed... feeds) throws Exception
	{
	}

	public void updateFeed(RssFeed feed) throws Exception
	{
	}

	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}
}

/**
 * Backed by two feed groups from ContentEnvironment: a primary one and a secondary one that
 * receives every feed passed to saveFeed. Both are loaded lazily on first use. Every change writes
 * both groups back, but only while a locale is set.
 */
public static class DefaultFeedSource extends FeedSource
{
	private RssFeedGroups primaryStore;
	private RssFeedGroups secondaryStore;

	private RssFeedGroups getPrimaryStore()
	{
		if (primaryStore == null)
			primaryStore = ContentEnvironment.getFeed(false);

		return primaryStore;
	}

	private RssFeedGroups getSecondaryStore()
	{
		if (secondaryStore == null)
			secondaryStore = ContentEnvironment.getFeed(true);

		return secondaryStore;
	}

	private void syncStores() throws Exception
	{
		if (locale == null)
			return;

		ContentEnvironment.saveFeed(false, getPrimaryStore());
		ContentEnvironment.saveFeed(true, getSecondaryStore());
	}

	@Override
	public void saveFeed(RssFeed feed) throws Exception
	{
		if (locale != null)
			getSecondaryStore().addFeed(locale, feed);

		syncStores();
	}

	@Override
	public Locale[] getLocales()
	{
		return getPrimaryStore().getLocales();
	}

	@Override
	public boolean isReadOnly()
	{
		return false;
	}

	@Override
	public RssFeed[] getFeeds()
	{
		// Saved feeds come before primary ones, and Collections.sort is stable, so this order
		// holds among feeds that compare equal.
		if (locale == null)
			return new RssFeed[0];

		ArrayList<RssFeed> feeds = new ArrayList<RssFeed>();
		feeds.addAll(Arrays.asList(getSecondaryStore().getFeeds(locale)));
		feeds.addAll(Arrays.asList(getPrimaryStore().getFeeds(locale)));

		return (RssFeed[]) feeds.toArray(new RssFeed[feeds.size()]);
	}

	@Override
	public void removeFeeds(RssFeed... feeds) throws Exception
	{
		if (locale == null)
			return;

		getPrimaryStore().removeFeeds(locale, feeds);
		getSecondaryStore().removeFeeds(locale, feeds);

		syncStores();
	}

	@Override
	public void updateFeed(RssFeed feed) throws Exception
	{
		// A feed is refreshed in whichever groups already contain it; a feed in neither group is
		// not added.
		if (locale != null)
		{
			if (getPrimaryStore().containsFeed(locale, feed))
				getPrimaryStore().refreshFeed(locale, feed);

			if (getSecondaryStore().containsFeed(locale, feed))
				getSecondaryStore().refreshFeed(locale, feed);
		}

		syncStores();
	}

	public Handler handler = new Handler();

	public DefaultFeedSource()
	{
		locale = AppSettings.getLocale();
	}
}

/**
 * For a batch load the order is onFeedsStart, then for each feed onFeedStart, onFeedConnected on
 * success, onItemImage for each image and onFeedEnd, and finally onFeedsEnd; different feeds may
 * interleave.
 */
public interface LoadListener
{
	void onFeedsStart(RssFeed... feed);

	void onFeedStart(RssFeed feed);

	void onFeedConnected(RssFeed feed);

	void onItemImage(RssFeed feed, FeedItem item, Bitmap image);

	void onFeedEnd(RssFeed feed);

	void onFeedsEnd(RssFeed... feed);
}

}
