/*
 * Posted last by a batch load, passing its feeds to onFeedsEnd.
 */
package org.drarivan.app.news;

class EndNotifier implements Runnable
{
	public void run()
	{
		task.listener.onFeedsEnd(task.feeds);
	}
	
	final FeedsLoadTask task;
	
	EndNotifier(FeedsLoadTask task)
	{
		this.task = task;
	}
}
