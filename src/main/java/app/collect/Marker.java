package app.collect;

/**
 * Package-private, with no fields or behaviour; the constructor does nothing.
 */
class Marker {

    /**
     * Initializes a new instance of Marker.
     */
    public Marker()
    {
    }
}
