/*
 * Singleton holder whose getCurrent builds a new kotlin.KotlinVersion from three fixed numbers on
 * every call.
 */
package app.core;

final class KotlinVersion {
    public static final KotlinVersion INSTANCE = new KotlinVersion();

    private KotlinVersion() {
    }

    public static kotlin.KotlinVersion getCurrent() {
        return new kotlin.KotlinVersion(1, 8, 22);
    }
}
