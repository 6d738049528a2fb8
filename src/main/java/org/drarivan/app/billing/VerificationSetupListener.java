/*
 * Starts the background stored-purchase check: once the verification client connects with OK, it
 * queries subscriptions and in-app purchases separately, each saved under its own storage key. Any
 * other setup result does nothing.
 */
package org.drarivan.app.billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Queries stored purchases for verification once the billing client is set up.
 *
 */
class VerificationSetupListener implements BillingClientStateListener {

	final Context context;
	final BillingClient client;

	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			BillingManager.queryPurchases(context, client, BillingClient.SkuType.SUBS, BillingManager.SUBSCRIPTION_KEY);
			BillingManager.queryPurchases(context, client, BillingClient.SkuType.INAPP, BillingManager.INAPP_KEY);
		}
	}

	@Override
	public void onBillingServiceDisconnected() {
		// Only logs the disconnect; no reconnect is attempted, so that check ends here.
		System.out.println(">>> Verification billing client: set up failed.");
	}

	VerificationSetupListener(Context context, BillingClient verificationClient) {
		this.context = context;
		this.client = verificationClient;
	}
}
