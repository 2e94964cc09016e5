/*
 * Stand-in for the com.teldarel M-Pesa payment library's Subscription, written for this app
 * from its callers (DepositCashActivity), not from the library's code. The real library is
 * a billing service and cannot be had here.
 */
package com.teldarel.data;

/** A product subscription. The stand-in never hands out a valid one. */
public class Subscription {

    private final String productId;
    private final boolean subscriptionValid;

    public Subscription(String productId, boolean subscriptionValid) {
        this.productId = productId;
        this.subscriptionValid = subscriptionValid;
    }

    public String getProductId() {
        return productId;
    }

    public boolean isSubscriptionValid() {
        return subscriptionValid;
    }
}
