package functions;

import core.CoreType;

/**
 * Declares no methods of its own; only tags a type as CoreType.
 */
public interface Marker14 extends CoreType {
    // Marker-Interface
}
