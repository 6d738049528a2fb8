/*
 * Receives the result of one interstitial load started by AdManager. On success it stores the ad
 * in AdManager, passes it to the caller's AdLoadCallback and attaches an InterstitialCallback. On
 * failure it clears the stored ad and records the failure time.
 */
package org.drarivan.app.billing;

import android.content.Context;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.drarivan.app.AppSettings;

class InterstitialLoadCallback extends InterstitialAdLoadCallback {
    final AdManager adManager;
    final AdManager.AdLoadCallback callback;
    final Context context;

    InterstitialLoadCallback(final AdManager adManager, final AdManager.AdLoadCallback callback, final Context context) {
        this.adManager = adManager;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onAdLoaded(InterstitialAd loadedAd) {
        // The ad is stored before the caller is notified, so showInterstitialAd finds it even when
        // called from inside onAdLoaded.
        adManager.interstitialAd = loadedAd;
        callback.onAdLoaded(loadedAd);
        System.out.println(">>> MobileAds: Ad loaded");
        loadedAd.setFullScreenContentCallback(new InterstitialCallback(this));
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        // The caller's AdLoadCallback is not invoked on failure.
        adManager.interstitialAd = null;
        String error =
                String.format(
                        "domain: %s, code: %d, message: %s",
                        adError.getDomain(), adError.getCode(), adError.getMessage());
        System.out.println(">>> MobileAds: Ad failed to load: " + error);
        // The failure time goes under the same key as a shown ad, so the next loadInterstitialAd
        // waits a full interval before retrying; after a failure at 12:00, the next load may
        // proceed from 12:10.
        AppSettings.putLong(context, "ADMOB_LAST_INTERSTITIAL_AD_TIME", System.currentTimeMillis());
    }
}
