/*
 * Posted once a feed has been parsed and its items and image copied in.
 */
package org.drarivan.app.news;

class FeedConnectedNotifier implements Runnable
{
	public void run()
	{
		task.listener.onFeedConnected(task.feed);
	}
	
	final FeedLoadTask task;
	
	FeedConnectedNotifier(FeedLoadTask task)
	{
		this.task = task;
	}
}
