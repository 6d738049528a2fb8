/*
 * Stand-in for Google Play Billing (com.android.billingclient, SkuDetails-era API), which no public
 * registry serves. It answers "unpaid": setup reports BILLING_UNAVAILABLE, queries return no products
 * and no purchases, and nothing is ever purchased.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The builder requires a purchases-updated listener, which the client keeps; each asynchronous
 * call posts an unavailable result to the main looper instead of calling its callback directly.
 */
public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
    }

    public interface SkuType {
        String SUBS = "subs";
        String INAPP = "inapp";
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        /**
         * Does nothing in this stub, whereas the real library uses it to enable support for
         * pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(context, listener);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static BillingResult unavailable() {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Google Play billing is not available on this device.");
    }

    /** Setup always ends unavailable; the client never becomes ready. */
    public void startConnection(BillingClientStateListener stateListener) {
        connected = false;
        handler.post(() -> stateListener.onBillingSetupFinished(unavailable()));
    }

    public void endConnection() {
        connected = false;
    }

    public boolean isReady() {
        return connected;
    }

    /**
     * Shows no purchase screen, unlike the real client; the unavailable result is both returned
     * and posted to the purchases-updated listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = unavailable();
        handler.post(() -> listener.onPurchasesUpdated(result, null));
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(unavailable()));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        handler.post(() -> responseListener.onConsumeResponse(unavailable(), params.getPurchaseToken()));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        handler.post(() -> responseListener.onSkuDetailsResponse(unavailable(), new ArrayList<SkuDetails>()));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        handler.post(() -> responseListener.onQueryPurchasesResponse(unavailable(), new ArrayList<Purchase>()));
    }
}
