package ui.ids;

/**
 * Non-instantiable <code>final</code> class with a resource ID constant.
 */
public final class IdConstantsA {

    /**
     * Resource ID constant.
     */
    public static final int resourceId = 2130903235;

    // non-accessible constructor
    private IdConstantsA() {}
}
