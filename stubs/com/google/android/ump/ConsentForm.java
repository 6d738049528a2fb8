/*
 * Stand-in for Google User Messaging Platform (com.google.android.ump), which no public registry
 * serves. Consent is never required here: the info update succeeds, no form is available, and a
 * form load fails.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener onConsentFormDismissedListener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
