/*
 * Untyped two-argument function that merges two objects into one result.
 */
package functions;

import kotlin.Function;

public interface BiFunction extends Function {
    public Object combine(Object x_wert, Object y_wert);
}
