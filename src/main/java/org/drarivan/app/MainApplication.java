/*
 * Holds process-wide objects: a dataset store, an update monitor and a service manager that
 * reports when the app moves to the foreground or background. In the background the store
 * disconnects all its connections, and in the foreground it reconnects them; reloadData does both,
 * with a two-second gap.
 */
package org.drarivan.app;

import android.app.Application;
import android.os.Handler;

import org.drarivan.app.components.ServiceManager;
import org.drarivan.app.components.UpdateMonitor;
import org.drarivan.app.dataset.DatasetManager;

/**
 * The main application class handling the data store and services
 */
public class MainApplication extends Application implements ServiceManager.ForegroundListener {

	private ServiceManager componentManager;
	private DatasetManager dataStore = new DatasetManager();
    private Handler handler = new Handler();
	private UpdateMonitor updateMonitor = new UpdateMonitor();

	@Override
	public void onBackground() {
        dataStore.disconnectAll();
	}

	@Override
	public void onForeground() {
        dataStore.connectAll();
	}

	public ServiceManager getComponentManager() {
		return componentManager;
	}

	public UpdateMonitor getUpdateMonitor() {
		return updateMonitor;
	}

	public DatasetManager getDataStore() {
		return dataStore;
	}

    public void reloadData() {
        dataStore.disconnectAll();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dataStore.connectAll();
            }
        }, 2000);
    }

    @Override
    public void onCreate() {
        // Content configuration is initialised and applied before the base onCreate and before any
        // listener is registered.
        ContentEnvironment.initialize(this);
        ContentEnvironment.applyConfig();

        super.onCreate();

        componentManager = ServiceManager.create(this);
        componentManager.addForegroundListener(this);
        // Both this object and the update monitor receive foreground and background events.
        componentManager.addForegroundListener(updateMonitor);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
