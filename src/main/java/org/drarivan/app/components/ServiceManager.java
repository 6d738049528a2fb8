/*
 * Counts started activities through the lifecycle callbacks that create registers on the
 * application, firing onForeground on the first start and onBackground when the count drops back
 * to zero; the other callbacks do nothing.
 */
package org.drarivan.app.components;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks the app's visibility: counts its started activities and tells the listeners when the
 * first one starts (foreground) and when the last one stops (background).
 */
public class ServiceManager implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundListener {
        void onBackground();

        void onForeground();
    }

    /**
     * Copy-on-write, so listeners can be added while callbacks iterate.
     */
    private final List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    private int startedActivities = 0;

    public static ServiceManager create(Application application) {
        ServiceManager manager = new ServiceManager();
        application.registerActivityLifecycleCallbacks(manager);
        return manager;
    }

    public void addForegroundListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment: only the step from 0 to 1 notifies, e.g. a second activity starting
        // raises the count to 2 silently.
        if (startedActivities++ == 0) {
            for (ForegroundListener listener : listeners) listener.onForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going negative when a stop arrives with no recorded
        // start; only the step from 1 to 0 notifies.
        if (startedActivities > 0 && --startedActivities == 0) {
            for (ForegroundListener listener : listeners) listener.onBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
