package app.ui.resources;

/**
 * View ID constants.
 * <p>
 * Maps view constants to {@code R.id.*} references for use in app code.
 */

public final class ViewIds {

    /**
     * Only static constants live here, so instances are never needed.
     */
    private ViewIds() {
        // prevent instantiation
    }

    /**
     * Each constant copies the generated R.id value unchanged.
     */
    public static final int layoutMain = R.id.layoutMain;

    public static final int layoutFooter = R.id.layoutFooter;

    public static final int layoutSidebar = R.id.layoutSidebar;

}
