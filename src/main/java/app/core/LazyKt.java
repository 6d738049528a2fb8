/*
 * Static entry point whose lazy method delegates straight to LazyFactory.lazy with the given
 * Supplier.
 */
package app.core;

import functions.Supplier;

public final class LazyKt extends LazyJvmBase {
    public static Lazy lazy(Supplier initializer) {
        return LazyFactory.lazy(initializer);
    }

    private LazyKt() {
    }
}
