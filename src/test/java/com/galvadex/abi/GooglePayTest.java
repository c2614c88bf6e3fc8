/*
 * Drives the Google billing path end to end. lilithPay hands a JSON request to the SDK, which buys
 * through the in-memory BillingClient store, and the result comes back as a message sent to C#.
 * Two pieces of state sit between the calls: the store's static product and owned lists, and a
 * SharedPreferences file of pending pay requests keyed by SKU. Each test seeds the store, then
 * starts the activity. It then waits on the visible effects: sent messages, the owned list, the
 * stored requests, the server's pay reports and Adjust's queued package.
 */
package com.galvadex.abi;

import android.content.SharedPreferences;

import com.adjust.sdk.ActivityPackage;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PaidPurchases;
import com.android.billingclient.api.Purchase;
import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.uni.inde.google.billing.BillingManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Pay, SKU query and purchase restore through the Google proxy as the SDK creates it. */
public class GooglePayTest extends Game {
    private static final String GEMS = "com.galvadex.gems";
    /**
     * The itemId must match the SKU added to the store. The internalItemId is the game's own id,
     * which the server report must echo back as internal_item_id (see the paid purchase test).
     */
    private static final String PAY = "{\"itemId\":\"" + GEMS + "\",\"internalItemId\":\"gems100\",\"orderId\":\"o-1\"}";

    /**
     * Pending requests are keyed by SKU, with the JSON request as the value, as the restore test
     * writes them.
     */
    private static SharedPreferences payRequests() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(BillingManager.GOOGLE_PAY_REQUEST, 0);
    }

    /**
     * A fresh client can see purchases made through the SDK's client because the owned list is
     * static and shared by every client. Only INAPP purchases are returned.
     */
    private static List<Purchase> owned() {
        return BillingClient.newBuilder(RuntimeEnvironment.getApplication()).build()
                .queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    /** The events in Adjust's package queue. */
    private static String adjustEvent(String token) throws Exception {
        // Reads Adjust's serialized package list from the files directory. It returns "revenue
        // currency" from the first package whose event_token matches, or null if none matches, so
        // await keeps polling until the event is queued.
        File queue = new File(RuntimeEnvironment.getApplication().getFilesDir(), "AdjustIoPackageQueue");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(queue))) {
            for (Object item : (List<?>) in.readObject()) {
                Map<String, String> parameters = ((ActivityPackage) item).getParameters();
                if (token.equals(parameters.get("event_token"))) {
                    return parameters.get("revenue") + " " + parameters.get("currency");
                }
            }
        } catch (java.io.IOException e) {
            return null; // not written yet
        }
        return null;
    }

    @Test
    public void paidPurchaseIsConsumedReportedAndCleared() throws Exception {
        BillingClient.addProduct(GEMS, BillingClient.SkuType.INAPP, "Gems", "100 gems", "$0.99");
        // Makes the store's next launchBillingFlow succeed with a new owned purchase, instead of
        // reporting USER_CANCELED.
        PaidPurchases.payNextPurchase();
        UnityPlayerActivity activity = start().get();
        activity.lilithPay(PAY);
        awaitSent("OnPayResult {\"code\":0}");
        // After a success the stored request is removed and the purchase is consumed, which leaves
        // nothing owned.
        await(() -> !payRequests().contains(GEMS) && owned().isEmpty());
        await(() -> server.payReports.size() > 0 && "gems100".equals(server.payReports.get(server.payReports.size() - 1).get("internal_item_id")));
        // The revenue sent to Adjust is 6.00000 CNY under token purch1, not the store's $0.99
        // price string.
        await(() -> "6.00000 CNY".equals(adjustEvent("purch1")));
    }

    @Test
    public void payBeforeBillingInitEndsFails() {
        // Only create() runs here, so billing has not connected yet. lilithPay answers -3 straight
        // away, which is why sent() is checked without waiting.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).create().get();
        activity.lilithPay(PAY);
        assertEquals("[OnPayResult {\"code\":-3}]", sent().toString());
    }

    @Test
    public void skuQuery() throws Exception {
        BillingClient.addProduct(GEMS, BillingClient.SkuType.INAPP, "Gems", "100 gems", "$0.99");
        Robolectric.buildActivity(UnityPlayerActivity.class).create();
        // Billing still sets up: its connection runs when the main looper next idles.
        UniIndeSDK.getInstance().querySkus(new String[]{GEMS, "com.galvadex.unknown"});
        await(() -> logged("UnityPlayerActivity", "sku received, product id=" + GEMS + ", title=Gems, price=$0.99"));
        assertFalse(logged("UnityPlayerActivity", "com.galvadex.unknown"));
        UniIndeSDK.getInstance().querySkus(new String[]{"com.galvadex.unknown"});
        await(() -> logged("UnityPlayerActivity", "sku request failed, errorCode=-1"));
    }

    @Test
    public void gameStartConsumesOnlyAPaidPurchaseWithAStoredRequest() throws Exception {
        // Two owned purchases, but only GEMS gets a stored request below.
        PaidPurchases.addOwnedPurchase(GEMS, BillingClient.SkuType.INAPP);
        Purchase unknown = PaidPurchases.addOwnedPurchase("com.galvadex.coins", BillingClient.SkuType.INAPP);
        // commit() writes synchronously, so the request is stored before start() runs.
        payRequests().edit().putString(GEMS, PAY).commit();
        start();
        awaitSent("OnPayResult {\"code\":0}");
        // Only GEMS is consumed. The coins purchase has no stored request and stays owned, which
        // the token check confirms.
        await(() -> owned().size() == 1);
        assertEquals(unknown.getPurchaseToken(), owned().get(0).getPurchaseToken());
        assertTrue(payRequests().getAll().isEmpty());
    }
}
