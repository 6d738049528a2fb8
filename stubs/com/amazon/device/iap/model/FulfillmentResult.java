/*
 * Stand-in for the Amazon Appstore SDK (in-app purchasing), which no public registry serves. It
 * answers "unpaid": product data is empty, purchase updates carry no receipts and a purchase fails.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
