package res;

/**
 * Contains resource id constants.
 */

public final class ResourceIds {

    /** Resource id */
    public static final int dimenResourceId = 2131165302;

    /** Private constructor to avoid subclassing */
    private ResourceIds() {}
}
