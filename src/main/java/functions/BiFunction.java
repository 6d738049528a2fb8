package functions;

import core.CoreType;

/**
 * Merges two untyped arguments into one result; the argument order is up to each implementer.
 */
public interface BiFunction extends CoreType {
    public Object combine(Object x_wert, Object y_wert);
}
