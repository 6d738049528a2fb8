package app.core;

final class KotlinVersion {
    public static final KotlinVersion INSTANCE = new KotlinVersion();

    private KotlinVersion() {
    }

    /**
     * Builds a new VersionNumber on every call from fixed components.
     */
    public static VersionNumber getCurrent() {
        return new VersionNumber(1, 8, 22);
    }
}
