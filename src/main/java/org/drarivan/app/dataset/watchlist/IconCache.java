/*
 * Keeps watchlist icons in two cache layers: an in-memory LruCache of scaled bitmaps keyed by URL,
 * and an OkHttp disk cache under the app cache directory. loadAllIcons starts one background
 * thread, which starts one more thread per entry with a non-blank note and treats that note as the
 * icon URL. Each of those threads checks memory, then fetches through OkHttp with the disk cache
 * attached, decodes and scales the image, stores it in memory and hands it to the callback.
 * Callbacks therefore run on worker threads, not on the main thread.
 */
package org.drarivan.app.dataset.watchlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.util.concurrent.TimeUnit;

import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistEntry;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistSettings;
import lib.drarivan.datastructure.datatype.StringType;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.drarivan.app.components.UiHelper;

public class IconCache {

    public final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);

    /**
     * Capacity is measured in kilobytes because sizeOf returns KB, and it is a third of the heap
     * limit: with a 256 MB heap, maxMemoryKb is 262144, so the budget is 87381 KB.
     */
    public LruCache bitmapCache = new LruCache(maxMemoryKb / 3) {

        @Override
        protected int sizeOf(Object key, Object value) {
            return bitmapSize((String) key, (Bitmap) value);
        }

        protected int bitmapSize(String key, Bitmap bitmap) {
            // Integer division rounds down, so a bitmap under 1024 bytes counts as 0 KB toward the
            // budget.
            return bitmap.getByteCount() / 1024;
        }
    };

    private Cache diskCache;

    /**
     * A request max-age of 14 days lets OkHttp serve a disk-cached response up to that age instead
     * of going to the network.
     */
    private CacheControl cacheControl = new CacheControl.Builder().maxAge(14, TimeUnit.DAYS).build();

    public Bitmap getCachedBitmap(String url) {
        return (Bitmap) bitmapCache.get(url);
    }

    protected void loadAllIcons(final Context context, final WatchlistSettings settings, final IconLoadCallback callback) {
        new Thread(() -> loadIcons(settings, context, callback)).start();
    }

    private void loadIcons(WatchlistSettings settings, Context context, IconLoadCallback callback) {
        try {
            for (WatchlistEntry e : settings.getChildren()) {
                if (!StringType.isBlank(e.note)) {
                    // Each icon gets its own thread, so a watchlist with many entries starts that
                    // many concurrent downloads.
                    new Thread(createLoadTask(context, e.note, callback)).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected Runnable createLoadTask(final Context context, final String url, final IconLoadCallback callback) {
        return () -> loadIcon(url, callback, context);
    }

    private void loadIcon(String url, IconLoadCallback callback, Context context) {
        try {
            if (url == null || url.trim().isEmpty()) return;

            Bitmap icon = (Bitmap) bitmapCache.get(url);
            if (icon != null && callback != null) {
                callback.onIconLoaded(url, icon);
                return;
            }

            Cache cache = getDiskCache(context);
            // getDiskCache returns null if the cache could not be created, and the download then
            // runs without a disk cache.
            OkHttpClient client = cache == null ? new OkHttpClient.Builder().build() : new OkHttpClient.Builder().cache(cache).build();

            Request request = new Request.Builder().url(app.template.UrlFetcher.mapUrl(url)).get().cacheControl(cacheControl).build();
            Response response = client.newCall(request).execute();
            icon = BitmapFactory.decodeStream(response.body().byteStream());
            // The body is closed only after decoding; an exception in decodeStream skips this
            // close and is caught by the outer handler.
            response.body().close();
            if (icon != null) {
                Bitmap scaledIcon = UiHelper.scaleBitmap(context, icon, iconSize);
                try {
                    bitmapCache.put(url, scaledIcon);
                } catch (Exception e) {
                    e.printStackTrace();
                    bitmapCache.evictAll();
                }
                if (callback != null) {
                    callback.onIconLoaded(url, scaledIcon);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that concurrent load threads create a single Cache instance; later calls
     * reuse it.
     */
    public synchronized Cache getDiskCache(Context context) {
        if (diskCache == null) {
            try {
                File cachePath = new File(context.getCacheDir().getPath() + File.separator + "icons-cache");
                if (!cachePath.exists()) cachePath.mkdir();

                // The limit is 10 * 1024 * 1024 = 10485760 bytes.
                diskCache = new Cache(cachePath, 10 * 1024 * 1024); // 10 MB
                diskCache.initialize();
                System.out.println(">>> Initialization of Icon Disk Cache. Cache Size: " + (diskCache.size() / 1024f) / 1024f + " MB");
            } catch (Exception e) {
                System.out.println(">>> Icon Cache Error: " + e.toString());
                e.printStackTrace();
            }
        }
        return diskCache;
    }

    /**
     * Static and shared by every instance; it is passed to UiHelper.scaleBitmap as the target size
     * of each cached icon.
     */
    public static int iconSize = 32;

    public interface IconLoadCallback {
        void onIconLoaded(String url, Bitmap icon);
    }
}
