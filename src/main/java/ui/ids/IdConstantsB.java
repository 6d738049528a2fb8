package ui.ids;

/**
 * Non-instantiable <code>final</code> class with several resource ID constants.
 */
public final class IdConstantsB {

    /**
     * Resource ID constant 1.
     */
    public static final int firstId = 2131034191;

    /**
     * Resource ID constant 2.
     */
    public static final int secondId = 2131034192;

    /**
     * Resource ID constant 3.
     */
    public static final int thirdId = 2131034193;

    /**
     * Resource ID constant 4.
     */
    public static final int fourthId = 2131034194;

    // non-accessible constructor
    private IdConstantsB() {}
}
