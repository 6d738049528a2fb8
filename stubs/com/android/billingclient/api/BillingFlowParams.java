/*
 * Stand-in for Google Play Billing (com.android.billingclient, SkuDetails-era API), which no public
 * registry serves. It answers "unpaid": setup reports BILLING_UNAVAILABLE, queries return no products
 * and no purchases, and nothing is ever purchased.
 */
package com.android.billingclient.api;

public final class BillingFlowParams {
    private final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails);
        }
    }
}
