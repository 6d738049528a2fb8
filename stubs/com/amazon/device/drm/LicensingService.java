/*
 * Stand-in for the Amazon Appstore SDK's DRM service, which no public registry serves. The app only
 * logs the SDK mode; this stand-in reports that no Appstore is present and grants no licence.
 */
package com.amazon.device.drm;

public final class LicensingService {

    private LicensingService() {
    }

    public static String getAppstoreSDKMode() {
        return "NOT_LICENSED (no Appstore)";
    }
}
