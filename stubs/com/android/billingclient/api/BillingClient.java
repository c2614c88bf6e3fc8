// Play Billing library 3.x stand-in (not on Maven Central in this form): one in-memory Play Store.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // The store, shared by every client; guarded by BillingClient.class.
    private static final List<SkuDetails> products = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    // Paid only through the tests' own PaidPurchases (same package).
    static boolean nextPurchasePaid;

    public static synchronized void addProduct(String sku, String type, String title, String description, String price) {
        products.add(new SkuDetails(sku, type, title, description, price));
    }

    static synchronized Purchase addOwnedPurchase(String sku, String type) {
        Purchase purchase = new Purchase(sku, type, UUID.randomUUID().toString());
        owned.add(purchase);
        return purchase;
    }

    public static synchronized void clearStore() {
        products.clear();
        owned.clear();
        nextPurchasePaid = false;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private final BillingClient client = new BillingClient();

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            client.listener = listener;
            return this;
        }

        public BillingClient build() {
            return client;
        }
    }

    private PurchasesUpdatedListener listener;
    private boolean ready;

    /**
     * The library binds to the Play Store service and reports setup later. Here the client is
     * marked ready and the listener gets OK at once, on the caller's thread.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (SkuDetails details : products) {
                if (details.getType().equals(params.getType()) && params.getSkusList().contains(details.getSku())) {
                    found.add(details);
                }
            }
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
    }

    /**
     * No purchase screen is shown: the listener hears the outcome before this returns, and the
     * return value is always OK. An owned SKU gives ITEM_ALREADY_OWNED; otherwise the result is
     * USER_CANCELED with null purchases unless a paid purchase was queued.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.getSkuDetails();
        int code = BillingResponseCode.USER_CANCELED;
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (purchase.getSku().equals(details.getSku())) {
                    code = BillingResponseCode.ITEM_ALREADY_OWNED;
                }
            }
            if (code != BillingResponseCode.ITEM_ALREADY_OWNED && nextPurchasePaid) {
                nextPurchasePaid = false;
                purchases = new ArrayList<>();
                purchases.add(addOwnedPurchase(details.getSku(), details.getType()));
                code = BillingResponseCode.OK;
            }
        }
        if (listener != null) {
            listener.onPurchasesUpdated(result(code), purchases);
        }
        return result(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (purchase.getType().equals(skuType)) {
                    found.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(found);
    }

    /**
     * Consumes synchronously: the purchase is removed from the shared list before the listener
     * runs.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (int i = 0; i < owned.size(); i++) {
                if (owned.get(i).getPurchaseToken().equals(token)) {
                    owned.remove(i);
                    code = BillingResponseCode.OK;
                    break;
                }
            }
        }
        responseListener.onConsumeResponse(result(code), token);
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }
}
