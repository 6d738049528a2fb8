/*
 * Background job that fetches a screener's result count and reports to a LoadCallback through a
 * Handler, so the callbacks run on that handler's thread. The start notice is posted before the
 * fetch, and the result notice is posted last, in the finally block.
 */
package org.drarivan.app.dataset.screener;

import android.content.Context;
import android.os.Handler;

import java.util.Vector;

class LoadTask implements Runnable
{
	final ScreenerViewModel viewModel;
    final Handler handler;
	final ScreenerViewModel.LoadCallback callback;
	final Context context;
	final ScreenerViewModel.Screener screener;

	LoadTask(ScreenerViewModel vm, Handler handler, ScreenerViewModel.LoadCallback callback, Context context, ScreenerViewModel.Screener screener) {
		this.viewModel = vm;
        this.handler = handler;
		this.callback = callback;
		this.context = context;
		this.screener = screener;
	}

	public void run() {
		long count = -1L;
		Exception e = null;
		try {
			handler.post(new NotifyStartTask(this));
			count = viewModel.screeners.fetchResultCount(context, screener, handler, callback);
		} catch (Exception ex) {
			e = ex;
			ex.printStackTrace();
			// On failure an empty list is posted, so onComplete still fires and old rows are
			// cleared. It is queued before the result notice, which then carries count -1 and the
			// exception.
			viewModel.screeners.postItems(handler, callback, new Vector());
		} finally {
			handler.post(new NotifyResultTask(this, count, e));
		}
	}
}
