/*
 * Stand-in for the Amazon Appstore SDK (in-app purchasing), which no public registry serves. It
 * answers "unpaid": product data is empty, purchase updates carry no receipts and a purchase fails.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;

import java.util.Collections;
import java.util.Set;

/**
 * Keeps the last registered listener and posts a fixed reply for each request to the main looper;
 * requests made before any listener is registered are dropped.
 */
public final class PurchasingService {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    private static void deliver(Runnable callback) {
        if (listener != null) handler.post(callback);
    }

    public static void getProductData(Set<String> skus) {
        PurchasingListener l = listener;
        deliver(() -> l.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, Collections.emptyMap())));
    }

    public static void getPurchaseUpdates(boolean reset) {
        PurchasingListener l = listener;
        deliver(() -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, Collections.emptyList(), false)));
    }

    public static void purchase(String sku) {
        PurchasingListener l = listener;
        deliver(() -> l.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null)));
    }

    /**
     * Empty here, unlike the real SDK, which reports the fulfillment result to the Appstore.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }
}
