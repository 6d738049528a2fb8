package functions;

import core.CoreType;

/**
 * Maps one untyped argument to one untyped result; null handling is left to implementers.
 */
public interface Function extends CoreType {
    public Object apply(Object x_wert);
}
