/*
 * I0 takes a context and a throwable and passes the throwable, with the current thread, to the
 * handler that Thread's pre-handler getter returns. The getter is found by reflection on first use
 * and the result is cached. Exceptions thrown by the reflective invoke are not caught here.
 */
package concurrency.handler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.a_2;
import kotlin.coroutines.g_2;

import kotlinx.coroutines.z_2;

/**
 * Passes exceptions to the thread's uncaught-exception pre-handler, looked up by reflection,
 * on API levels 26 and 27.
 */
public final class ThreadExceptionHandler extends a_2 implements z_2 {
    /**
     * Holds this object as a "not looked up yet" marker. After the first lookup it holds the
     * Method or null, so a failed lookup is cached too and not retried.
     */
    private volatile Object _preHandler = this;

    public ThreadExceptionHandler() {
        super(z_2.T);
    }

    private Method getPreHandler() {
        Object candidate = _preHandler;
        // Any value other than this means the lookup has already run.
        if (candidate != this) return (Method) candidate;
        Method result = null;
        try {
            Method m = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            if (Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers()))
                result = m;
        } catch (Throwable ignored) {
        }
        _preHandler = result;
        return result;
    }

    @Override
    public void I0(g_2 context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        if (android.os.Build.VERSION.SDK_INT >= 26 && android.os.Build.VERSION.SDK_INT < 28) {
            // Only a public static pre-handler getter is used; anything else is ignored.
            Object handler = null;
            Method m = getPreHandler();
            if (m != null) handler = m.invoke(null);
            // A missing getter and a return value that is not a handler both end as null, so
            // nothing is called.
            if (!(handler instanceof Thread.UncaughtExceptionHandler)) handler = null;

            Thread.UncaughtExceptionHandler h = (Thread.UncaughtExceptionHandler) handler;
            if (h != null) {
                Thread currentThread = Thread.currentThread();
                h.uncaughtException(currentThread, exception);
            }
        }
    }
}
