/*
 * Posted first by a feed load task, before any connection is attempted.
 */
package org.drarivan.app.news;

class FeedStartNotifier implements Runnable
{
	public void run()
	{
		task.listener.onFeedStart(task.feed);
	}
	
	final FeedLoadTask task;
	
	FeedStartNotifier(FeedLoadTask task)
	{
		this.task = task;
	}
}
