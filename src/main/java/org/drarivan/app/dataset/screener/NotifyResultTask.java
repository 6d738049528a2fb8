/*
 * Delivers a load's count and exception to the callback's onResult on the handler thread, and
 * prints any exception the callback throws instead of letting it escape.
 */
package org.drarivan.app.dataset.screener;

class NotifyResultTask
		implements Runnable
{
	final LoadTask loadTask;
    final long count;
	final Exception error;

	NotifyResultTask(LoadTask task, long count, Exception error) {
		this.loadTask = task;
		this.count = count;
		this.error = error;
	}

	public void run() {
		try {
            loadTask.callback.onResult(loadTask.viewModel.screeners, count, error);
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
}
