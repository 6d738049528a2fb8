/*
 * Posted from the load task's finally block, so it follows success, failure or early return.
 */
package org.drarivan.app.news;

class FeedEndNotifier implements Runnable
{
	public void run()
	{
		task.listener.onFeedEnd(task.feed);
	}
	
	final FeedLoadTask task;
	
	FeedEndNotifier(FeedLoadTask task)
	{
		this.task = task;
	}
}
