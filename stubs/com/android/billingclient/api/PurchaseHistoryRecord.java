// Play Billing library 3.x stand-in (not on Maven Central in this form): one in-memory Play Store.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
}
