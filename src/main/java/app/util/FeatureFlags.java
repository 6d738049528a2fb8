/*
 * Reports a feature flag that is off: isEnabled returns false on every call.
 */
package app.util;

public class FeatureFlags {
    public static boolean
    isEnabled() {
        return false;
    }

    // Disallow instance creation
    private FeatureFlags() {
    }
}
