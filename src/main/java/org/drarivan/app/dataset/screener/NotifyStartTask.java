/*
 * Calls the load callback's onStart with the view model's screener group, on the handler thread.
 */
package org.drarivan.app.dataset.screener;

class NotifyStartTask
		implements Runnable
{
	final LoadTask loadTask;

	NotifyStartTask(LoadTask task) {
		this.loadTask = task;
	}

	public void run() {
		loadTask.callback.onStart(loadTask.viewModel.screeners);
	}
}
