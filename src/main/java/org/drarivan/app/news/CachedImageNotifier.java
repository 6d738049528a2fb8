/*
 * Posted through the task's handler to give an image found in the bitmap cache to the listener.
 */
package org.drarivan.app.news;

import android.graphics.Bitmap;

class CachedImageNotifier implements Runnable
{
	public void run()
	{
		task.listener.onItemImage(task.feed, task.item, bitmap);
	}
	
	final ItemImageTask task;
	final Bitmap bitmap;
	
	CachedImageNotifier(ItemImageTask task, Bitmap bitmap)
	{
		this.task = task;
		this.bitmap = bitmap;
	}
}
