/*
 * Stand-in for Google Play Billing (com.android.billingclient, SkuDetails-era API), which no public
 * registry serves. It answers "unpaid": setup reports BILLING_UNAVAILABLE, queries return no products
 * and no purchases, and nothing is ever purchased.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
