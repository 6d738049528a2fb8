/*
 * Untyped source of objects taking no arguments, extending kotlin.Function.
 */
package functions;

import kotlin.Function;

public interface Supplier extends Function {
    public Object supply();
}
