/*
 * Handles the shown interstitial's full-screen events. It clears AdManager.interstitialAd when the
 * ad closes or fails to show, so showInterstitialAd does not reuse it, and it stores the show time
 * from which loadInterstitialAd measures its ten-minute gap.
 */
package org.drarivan.app.billing;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import org.drarivan.app.AppSettings;

/**
 * Reaches the AdManager and Context through the load callback that created it.
 */
class InterstitialCallback extends FullScreenContentCallback {
    final InterstitialLoadCallback loadCallback;

    InterstitialCallback(InterstitialLoadCallback loadCallbackIn) {
        loadCallback = loadCallbackIn;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // Called when ad is dismissed.
        loadCallback.adManager.interstitialAd = null;
        System.out.println(">>> MobileAds: Ad dismissed");
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        // Called when ad fails to show.
        loadCallback.adManager.interstitialAd = null;
        System.out.println(">>> MobileAds: Ad failed to show: " + adError);
    }

    @Override
    public void onAdShowedFullScreenContent() {
        System.out.println(">>> MobileAds: Ad showed");
        // The time is stamped when the ad appears, not when it is dismissed, so the gap runs from
        // the start of display.
        AppSettings.putLong(loadCallback.context, "ADMOB_LAST_INTERSTITIAL_AD_TIME", System.currentTimeMillis());
    }
}
