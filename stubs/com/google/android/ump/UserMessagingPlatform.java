/*
 * Stand-in for Google User Messaging Platform (com.google.android.ump), which no public registry
 * serves. Consent is never required here: the info update succeeds, no form is available, and a
 * form load fails.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Returns one shared consent object whose update always succeeds and reports consent not required,
 * unlike the real platform, which asks its server; form loads always fail with error code 3.
 */
public final class UserMessagingPlatform {

    private UserMessagingPlatform() {
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** Consent information after an update: not required, no form. */
    private static final class NoConsentRequired implements ConsentInformation {
        private int status = ConsentStatus.UNKNOWN;

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            status = ConsentStatus.NOT_REQUIRED;
            handler.post(onSuccess::onConsentInfoUpdateSuccess);
        }

        @Override
        public boolean isConsentFormAvailable() {
            return false;
        }

        @Override
        public int getConsentStatus() {
            return status;
        }
    }

    private static ConsentInformation consentInformation;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) consentInformation = new NoConsentRequired();
        return consentInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        FormError error = new FormError(3, "No available form can be built.");
        handler.post(() -> onFailure.onConsentFormLoadFailure(error));
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}
