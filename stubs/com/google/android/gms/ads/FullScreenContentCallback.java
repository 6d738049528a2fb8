/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no public registry serves.
 * No ad is ever served: initialization completes, and every interstitial load fails with "no fill".
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
