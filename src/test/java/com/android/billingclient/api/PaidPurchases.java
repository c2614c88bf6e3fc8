// The tests' only way to pay: the billing stand-in answers unpaid to everything else.
package com.android.billingclient.api;

public class PaidPurchases {
    public static void payNextPurchase() {
        synchronized (BillingClient.class) { BillingClient.nextPurchasePaid = true; }
    }

    public static Purchase addOwnedPurchase(String sku, String type) {
        return BillingClient.addOwnedPurchase(sku, type);
    }
}
