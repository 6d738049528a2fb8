/*
 * Holds one layout resource id as a constant; not instantiable.
 */
package app.resources;

/**
 * Layout resource ids.
 */
public final class LayoutIds {
    public static final int layoutMain = 2131492990;

    private LayoutIds() {
    }
}
