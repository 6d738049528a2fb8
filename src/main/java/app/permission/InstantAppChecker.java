package app.permission;

import app.util.StringUtils;

import android.content.Context;

/**
 * Cache static access to the instant app method
 */
public class InstantAppChecker {

    private static Context appContext;
    private static Boolean instantAppCache;

    /**
     Check whether this app is running as an instant app.  There are two implementations, and
     we cache the result per application context.
     @param context any context of the app
     @return whether the app runs as an instant app
     */
    public static synchronized boolean isInstantApp2(Context context) {

        // Reuse the cached result only while the application context is unchanged.
        Context applicationContext = context.getApplicationContext();

        // The cache is reused only when the same application context object is passed again; a
        // different one recomputes the result.
        if (appContext != null && instantAppCache != null && appContext == applicationContext)
            return instantAppCache;

        instantAppCache = null;
        if (StringUtils.isAtLeastO()) {
            instantAppCache = applicationContext.getPackageManager().isInstantApp();
        } else {
            try {
                // Before Android O there is no platform query, so the presence of this runtime
                // class in the class loader counts as running as an instant app.
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                instantAppCache = true;
            } catch (ClassNotFoundException e) {
                instantAppCache = false;
            }
        }

        // The context is stored only after the result is set, so the cached pair always belongs
        // together.
        appContext = applicationContext;
        return instantAppCache;
    }

}
