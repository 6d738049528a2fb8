package functions;

import core.CoreType;

/**
 * Takes no argument; the result is an untyped Object chosen by the implementer.
 */
public interface Supplier extends CoreType {
    public Object supply();
}
