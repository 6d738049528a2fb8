package app.ui.resources;

/**
 * String ID constants.
 * <p>
 * Maps string constants to {@code R.string.*} references for use in app code.
 */

public final class StringIds {

    /**
     * Only static constants live here, so instances are never needed.
     */
    private StringIds() {
        // prevent instantiation
    }

    /**
     * Copies the generated R.string value unchanged.
     */
    public static final int labelText = R.string.labelText;

}
