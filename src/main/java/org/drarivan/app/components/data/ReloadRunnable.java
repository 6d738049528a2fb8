/*
 * Runs on the UI thread after a ReloadTask fires. It may ask the model to reload, notifies the
 * adapter, then records the time that scheduleRefresh uses to pick its next delay.
 */
package org.drarivan.app.components.data;

class ReloadRunnable implements Runnable{
    final ReloadTask reloadTask;
    ReloadRunnable(ReloadTask reloadTask) {
        this.reloadTask = reloadTask;
    }

    @Override
    public void run() {
        if (reloadTask.panel.adapter != null){
            if (reloadTask.dataChanged) reloadTask.panel.adapter.dataSource.onDataChanged();
            reloadTask.panel.adapter.notifyDataSetChanged();
        }
        // Updated even when no adapter is set.
        reloadTask.panel.lastRefreshTime = System.currentTimeMillis();
    }
}
