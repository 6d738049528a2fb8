/*
 * A timer task that posts a ReloadRunnable from the Timer's thread to the panel's UI thread,
 * carrying whether the model must reload first.
 */
package org.drarivan.app.components.data;

import java.util.TimerTask;

class ReloadTask extends TimerTask {
    final ExpandableListPanel panel;
    final boolean dataChanged;
    ReloadTask(ExpandableListPanel panel, boolean dataChanged) {
        this.panel = panel;
        this.dataChanged = dataChanged;
    }

    @Override
    public void run() {
        panel.post( new ReloadRunnable(this));
    }
}
