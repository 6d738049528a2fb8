/*
 * Stand-in for Google Play Billing (com.android.billingclient, SkuDetails-era API), which no public
 * registry serves. It answers "unpaid": setup reports BILLING_UNAVAILABLE, queries return no products
 * and no purchases, and nothing is ever purchased.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Product details read from their JSON form; the stand-in client never returns any. */
public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        originalJson = jsonSkuDetails;
        json = new JSONObject(jsonSkuDetails);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public String getSubscriptionPeriod() {
        return json.optString("subscriptionPeriod");
    }

    public String getFreeTrialPeriod() {
        return json.optString("freeTrialPeriod");
    }
}
