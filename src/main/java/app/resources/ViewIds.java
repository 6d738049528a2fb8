/*
 * Holds two consecutive view resource ids as constants; not instantiable.
 */
package app.resources;

/**
 * View resource ids.
 */
public final class ViewIds {
    public static final int viewFirst = 2131296737;

    public static final int viewSecond = 2131296738;

    private ViewIds() {
    }
}
