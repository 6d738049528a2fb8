/*
 * Declares an interface adding no methods to the Kotlin Function type.
 */
package functions;

import kotlin.Function;

public interface Marker10 extends Function {
    // Marker-Interface
}
