package ui.ids;

/**
 * Non-instantiable <code>final</code> class with a resource ID constant.
 */
public final class IdConstantsD {

    /**
     * Resource ID constant.
     */
    public static final int resourceId = 2131951907;

    // non-accessible constructor
    private IdConstantsD() {}
}
