/*
 * Posted before a batch load submits its feed tasks, passing all the feeds.
 */
package org.drarivan.app.news;

class StartNotifier implements Runnable
{
	public void run()
	{
		task.listener.onFeedsStart(task.feeds);
	}
	
	final FeedsLoadTask task;
	
	StartNotifier(FeedsLoadTask task)
	{
		this.task = task;
	}
	
}
