package ui.ids;

/**
 * Non-instantiable <code>final</code> class with a resource ID constant.
 */
public final class IdConstantsC {

    /**
     * Resource ID constant.
     */
    public static final int resourceId = 2131099740;

    // non-accessible constructor
    private IdConstantsC() {}
}
