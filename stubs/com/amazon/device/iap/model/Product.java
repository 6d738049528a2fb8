/*
 * Stand-in for the Amazon Appstore SDK (in-app purchasing), which no public registry serves. It
 * answers "unpaid": product data is empty, purchase updates carry no receipts and a purchase fails.
 */
package com.amazon.device.iap.model;

public final class Product {
    private final String sku;
    private final ProductType productType;
    private final String title;
    private final String description;
    private final String price;

    public Product(String sku, ProductType productType, String title, String description, String price) {
        this.sku = sku;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return sku + " (" + productType + ") " + title + " " + price;
    }
}
