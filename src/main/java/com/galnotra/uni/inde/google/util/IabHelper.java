package com.galnotra.uni.inde.google.util;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Holds only constants and listener types. The two type strings equal the Play Billing library's
 * own "inapp" and "subs" values, so they stay interchangeable with it.
 */
public class IabHelper {
    // Item type: in-app item
    public static final String ITEM_TYPE_INAPP = "inapp";

    // Item type: subscription
    public static final String ITEM_TYPE_SUBS = "subs";

    // Callback that notifies when a consumption operation finishes.
    public interface OnConsumeFinishedListener {
        /**
         * Called to notify that a consumption has finished.
         *
         * @param purchase The purchase that was (or was to be) consumed.
         * @param result The result of the consumption operation.
         */
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // Callback that notifies when a multi-item consumption operation finishes.
    public interface OnConsumeMultiFinishedListener {
        /**
         * Called to notify that a consumption of multiple items has finished.
         *
         * @param purchases The purchases that were (or were to be) consumed.
         * @param results The results of each consumption operation, corresponding to each
         * element of purchases.
         */
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }
}
