/*
 * Holds one build id, read once from buildId at class initialization.
 */
package app.resources4;

public final class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = app.only3.R.id.buildId;
    }

    private ResourceIds() {
    }
}
