/*
 * Posted after an item image is downloaded; it carries the downloaded bitmap, not the scaled
 * thumbnail that gets cached.
 */
package org.drarivan.app.news;

import android.graphics.Bitmap;

class FetchedImageNotifier implements Runnable
{
	public void run()
	{
		task.listener.onItemImage(task.feed, task.item, bitmap);
	}
	
	final ItemImageTask task;
	final Bitmap bitmap;
	
	FetchedImageNotifier(ItemImageTask task, Bitmap bitmap)
	{
		this.task = task;
		this.bitmap = bitmap;
	}
}
