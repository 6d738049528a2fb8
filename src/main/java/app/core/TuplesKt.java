/*
 * Abstract holder of a static to method that wraps its two arguments in a new kotlin Pair.
 */
package app.core;

import kotlin.Pair;

public abstract class TuplesKt {
    public static final Pair to(Object obj, Object obj2) {
        return new Pair(obj, obj2);
    }
}
