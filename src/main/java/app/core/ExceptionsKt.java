/*
 * Static helper that hands addSuppressed straight to ExceptionsBase; the private constructor
 * blocks instances.
 */
package app.core;

public final class ExceptionsKt extends ExceptionsBase {
    public static void addSuppressed(Throwable th, Throwable e) {
        ExceptionsBase.addSuppressed(th, e);
    }

    private ExceptionsKt() {
    }
}
