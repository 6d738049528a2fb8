/*
 * Stand-in for the Amazon Appstore SDK (in-app purchasing), which no public registry serves. It
 * answers "unpaid": product data is empty, purchase updates carry no receipts and a purchase fails.
 */
package com.amazon.device.iap.model;

public final class Receipt {
    private final String receiptId;
    private final String termSku;
    private final ProductType productType;
    private final boolean canceled;
    private final boolean deferred;

    public Receipt(String receiptId, String termSku, ProductType productType, boolean canceled, boolean deferred) {
        this.receiptId = receiptId;
        this.termSku = termSku;
        this.productType = productType;
        this.canceled = canceled;
        this.deferred = deferred;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getTermSku() {
        return termSku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isDeferred() {
        return deferred;
    }

    @Override
    public String toString() {
        return receiptId + " " + termSku + " (" + productType + ")";
    }
}
