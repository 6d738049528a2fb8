/*
 * Untyped one-argument function; kotlin.Function is fully qualified because the names clash.
 */
package functions;


public interface Function extends kotlin.Function {
    public Object apply(Object x_wert);
}
