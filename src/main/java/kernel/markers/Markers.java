/*
 * Three distinct named Symbol instances from kotlinx coroutines, shared as sentinel values and
 * compared by reference.
 */
package kernel.markers;

import kotlinx.coroutines.internal.Symbol;

public abstract class Markers {
    public static final Symbol nullMarker = new Symbol("NULL");
    public static final Symbol uninitializedMarker = new Symbol("UNINITIALIZED");
    public static final Symbol doneMarker = new Symbol("DONE");
}
