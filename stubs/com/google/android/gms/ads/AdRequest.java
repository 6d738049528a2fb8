/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no public registry serves.
 * No ad is ever served: initialization completes, and every interstitial load fails with "no fill".
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
