/*
 * Rejects world-readable preferences: rejectWorldReadable always throws IllegalStateException
 * whatever its arguments, so no caller continues past it.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsGuard {
    public static void
    rejectWorldReadable(final Context context, final SharedPreferences.Editor editor,
            final String file) {
        throw new IllegalStateException("world-readable shared preferences should only be used by apk");
    }

    // Disallow instance creation
    private SharedPrefsGuard() {
    }
}
