package org.drarivan.app.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells views that show live data when the app goes to the background (pause their updates) and
 * when it comes back (refresh in the background).
 */
public class UpdateMonitor implements ServiceManager.ForegroundListener {

    public interface Listener {
        void onPause();

        void refreshInBackground();
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onBackground() {
        for (Listener l : listeners) {
            l.onPause();
        }
    }

    @Override
    public void onForeground() {
        for (Listener l : listeners) {
            l.refreshInBackground();
        }
    }
}
