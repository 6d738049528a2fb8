/*
 * Main-thread check by Looper identity; a thread without a Looper yields false.
 */
package app.util;

import android.os.Looper;

public abstract class ThreadUtils {
    public static boolean
    isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
