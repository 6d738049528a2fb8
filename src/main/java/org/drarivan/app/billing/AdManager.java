/*
 * Shows full-screen interstitial ads, and the consent form that must come before them, to users
 * without the paid entitlement. initAds starts the ads SDK and asks the consent service for an
 * update. When a form is available, it is loaded on the main thread and shown while consent stays
 * required, and it is requested again after each dismissal. loadInterstitialAd throttles requests
 * through a stored timestamp, and InterstitialLoadCallback puts the loaded ad in interstitialAd,
 * where showInterstitialAd picks it up. InterstitialCallback clears that field after the ad closes
 * or fails to show.
 */
package org.drarivan.app.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import org.drarivan.app.AppSettings;

/**
 Display ads for users who do not have purchased the pro version.

 */
public class AdManager {

    public AdManager() {
    }

    /**
     * Minimum gap between interstitials: 10 × 60 × 1000 = 600,000 ms, ten minutes, compared in
     * loadInterstitialAd against the stored time of the last shown or failed ad.
     */
    private long adIntervalMillis = 10 * 60 * 1000;
    /**
     * Set only from the SDK initialization callback, so it stays false until MobileAds finishes,
     * and in any run where initAds returned early.
     */
    private boolean initialized = false;

    /**
     * Lets the caller learn when a requested ad is ready; InterstitialLoadCallback invokes it
     * after storing the ad in interstitialAd.
     */
    public interface AdLoadCallback{
        void onAdLoaded(InterstitialAd ad);
    }

    public void initAds(Activity activity, OnInitializationCompleteListener initalizationListener) {
        try {
            // Everything below runs only when the feature is unlocked, with the trial period
            // counted; otherwise neither the SDK nor the consent state is set up, and
            // consentInformation stays null.
            boolean featureUnlocked = BillingEntitlements.isFeatureUnlocked(activity, BillingEntitlements.Feature.PortfolioAnalytics);
            if (!featureUnlocked) return;
            MobileAds.initialize(activity, initializationStatus -> notifyInitialized(initalizationListener, initializationStatus));
            // GDPR: Set tag for under age of consent. false means
            // users are not under age of consent.
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
            // Kept in a field because the consent callbacks read it later to check form
            // availability and consent status.
            consentInformation = UserMessagingPlatform.getConsentInformation(activity);
            consentInformation.requestConsentInfoUpdate(
                    activity,
                    params,
                    () -> showConsentFormIfRequired(activity),
                    formError -> logConsentUpdateError(formError));
        } catch (Exception ex) {
            // Failures are only printed; nothing is rethrown to the caller.
            ex.printStackTrace();
        }
    }

    private void notifyInitialized(OnInitializationCompleteListener initalizationListener, InitializationStatus initializationStatus) {
        // The flag is set before forwarding, so the listener already sees isInitialized() as true.
        initialized = true;
        initalizationListener.onInitializationComplete(initializationStatus);
    }

    private void showConsentFormIfRequired(Activity activity) {
        // Reached only from the consent-update success callback, after initAds has assigned
        // consentInformation.
        if (consentInformation.isConsentFormAvailable()) {
            requestConsent(activity);
        }
    }

    private ConsentInformation consentInformation;

    private static void logConsentUpdateError(FormError formError) {
        System.out.println(">>> MobileAds: Consent Info Update Error: " + formError.getMessage());
    }

    public boolean isInitialized() {
        return initialized;
    }


    /**
     Request ad for display
     */
    public void loadInterstitialAd(Context context, AdLoadCallback callback) {
        try {
            System.out.println(">>> MobileAds: load Ad...");
            // -1 means no ad time has been stored yet.
            long lastInterstitialAdTime = -1;
            lastInterstitialAdTime = AppSettings.getLong(context, "ADMOB_LAST_INTERSTITIAL_AD_TIME", lastInterstitialAdTime);
            // no ads for entitled users
            if (shouldSkipAds(context)) {
                System.out.println(">>> MobileAds: Ad skipped.");
                return;
            }
            // The very first call only stores the current time and shows nothing, so the first ad
            // can come no earlier than one interval later.
            if (lastInterstitialAdTime == -1) {
                AppSettings.putLong(context, "ADMOB_LAST_INTERSTITIAL_AD_TIME", System.currentTimeMillis());
                System.out.println(">>> MobileAds: Ad skipped.");
                return;
            } else if (lastInterstitialAdTime != -1 && System.currentTimeMillis() - lastInterstitialAdTime < adIntervalMillis) {
                System.out.println(">>> MobileAds: Ad skipped.");
                return;
            }

            Toast.makeText(context, "Loading Ad...", Toast.LENGTH_SHORT).show();
            // Loads after a 500 ms delay so the toast appears first; the no-argument Handler binds
            // to the calling thread's Looper, so this must be called from a thread that has one,
            // such as the main thread.
            new Handler().postDelayed(() -> loadInterstitial(context, callback), 500);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadConsentForm(Activity activity) {
        UserMessagingPlatform.loadConsentForm(
                activity,
                consentForm -> onConsentFormLoaded(activity, consentForm),
                loadError -> logConsentFormError(loadError));
    }

    private void requestConsent(Activity activity) {
        // Checked again on every round, so the form stops appearing once the user becomes
        // entitled.
        if (shouldSkipAds(activity))
            return;
        // Make sure form is loaded from the UI thread.
        new Handler(activity.getMainLooper()).post(() -> loadConsentForm(activity));
    }

    private ConsentForm consentForm;

    /**
     Display ad fullscreen
     */
    public void showInterstitialAd(Activity activity) {
        // Null until InterstitialLoadCallback stores a loaded ad, and null again after that ad is
        // dismissed or fails to show.
        if (interstitialAd != null) {
            interstitialAd.show(activity);
        } else {
            System.out.println(">>> MobileAds: Ad did not load");
        }
    }

    /**
     * Package-private so that InterstitialLoadCallback and InterstitialCallback can set and clear
     * it.
     */
    InterstitialAd interstitialAd;

    public boolean shouldSkipAds(Context context) {
        // The trial is excluded (includeTrial false), so users still in their trial see ads unless
        // they hold a grant or a store subscription.
        return BillingEntitlements.isFeatureEntitled(context, false, BillingEntitlements.Feature.PortfolioAnalytics);
    }


    private static void logConsentFormError(FormError formError) {
        System.out.println(">>> MobileAds: load consent form: " + formError.getMessage());
    }

    private void onConsentFormLoaded(Activity activity, ConsentForm consentForm) {
        // Only the latest loaded form is kept; each consent round replaces it.
        this.consentForm = consentForm;
        // 2: consent is required
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            consentForm.show(
                    activity,
                    formError -> onConsentFormDismissed(activity, formError));
        }
    }

    private void onConsentFormDismissed(Activity activity, FormError formError) {
        // Running requestConsent again reloads the form and shows it only while the status is
        // still REQUIRED, so the loop ends once consent is no longer required or the user becomes
        // entitled.
        requestConsent(activity);
    }


    /**
     * The result arrives asynchronously in InterstitialLoadCallback, which stores the ad in
     * interstitialAd and notifies the caller's callback.
     */
    private void loadInterstitial(Context context, AdLoadCallback callback) {
        // Request an ad.
        InterstitialAd.load(
                context,
                "ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build(),
                new InterstitialLoadCallback(this, callback, context));
    }

}
