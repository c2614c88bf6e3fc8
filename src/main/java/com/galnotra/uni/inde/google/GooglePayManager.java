/*
 * Wraps a BillingManager behind a small facade that SDK code calls to set up Google Play Billing,
 * query products, start purchases, consume purchases and keep per-order PayRequest records.
 * initHelper must run first: it builds the BillingManager on the main looper, and the connection
 * callback then calls initAfter, which marks setup finished and drops the manager if setup failed.
 * Later calls forward to the current manager. The multi-purchase consume runs on a cached thread
 * pool and waits on a latch until every consume callback has come back, then reports once. The
 * read-write lock only guards the writes to the init flag and the manager.
 */
package com.galnotra.uni.inde.google;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.galnotra.sdk.common.util.LogUtils;
import com.galnotra.sdk.uni.inde.common.LLog;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.uni.inde.google.billing.BaseBillingUpdateListener;
import com.galnotra.uni.inde.google.billing.BillingManager;
import com.galnotra.uni.inde.google.billing.SimpleBillingUpdateListener;
import com.galnotra.uni.inde.google.util.IabHelper;
import com.galnotra.uni.inde.google.util.IabResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GooglePayManager {
    private static final String TAG = "GooglePayManager";
    /**
     * Handed to each new BillingManager; initHelper does nothing when it is null.
     */
    private Context context;

    public GooglePayManager(Context context) {
        this.context = context;
    }

    /**
     * Replaced by each initHelper run and set back to null by initAfter on a failed setup;
     * refreshPurchases and the PayRequest methods skip their call while it is null.
     */
    private BillingManager billingManager;

    private String appUid = "";
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    private final Object flagLock = new Object();

    /**
     * Runs the blocking consume loop, so the latch wait in consumeAsync never occupies the main
     * looper that BillingManager posts its requests to.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * True once a setup attempt has finished, whether it succeeded or not; getInitStatus returns
     * it.
     */
    private boolean bInited = false; //是否已经调用了Init

    /**
     * Write-locked around each change of bInited and billingManager made by initHelper and
     * initAfter.
     */
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    private Map<String, Purchase> mUnHandledTransactions = new ConcurrentHashMap<>();

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Starts a fresh connection; the outcome arrives later through initAfter, so callers poll
     * getInitStatus rather than using the manager right after this returns.
     */
    public void initHelper() {
        LLog.d("initHelper");
        if (context == null) {
            LLog.e(TAG, "context is null");
            return;
        }
        // Posted to the main looper so the BillingClient is built and connected from that thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLock.writeLock().lock();
                LLog.d(TAG, "write locked...");
                try {
                    // Cleared until the connection callback reaches initAfter.
                    bInited = false;
                    billingManager = new BillingManager(context);
                    billingManager.startServiceConnection(null, new SimpleBillingUpdateListener() {
                        @Override
                        public void onBillingClientSetupFinished(IabResult result) {
                            initAfter(result);
                        }
                    });
                } catch (Exception e) {
                    LLog.w(TAG, "initHelper:", e);
                    // Setup threw before any callback could arrive, so initialisation is marked
                    // finished with no manager, which is the same state initAfter leaves after a
                    // failed result.
                    bInited = true;
                    billingManager = null;
                } finally {
                    mLock.writeLock().unlock();
                    LLog.d(TAG, "write unlocked...");
                }
            }
        });
    }

    /**
     * Adapts the single-purchase listener to the list version by wrapping the purchase in a
     * one-item list and unwrapping the first entry of the result.
     */
    public void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        consumeAsync(purchases, new IabHelper.OnConsumeMultiFinishedListener() {
            @Override
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                // The list version only returns successful consumes, so an empty results list
                // means this purchase failed or was not in PURCHASED state; e.g. a PENDING
                // purchase gives empty lists and the listener receives (null, null).
                if(results == null || results.isEmpty() || !results.get(0).isSuccess() || purchases == null){
                    if(listener != null) {
                        listener.onConsumeFinished(null, null);
                    }
                }else{
                    if(listener != null) {
                        listener.onConsumeFinished(purchases.get(0), results.get(0));
                    }
                }
            }
        });
    }

    /**
     * Consumes each purchase in PURCHASED state on the executor and waits for every callback. It
     * then reports only the successful purchases, with one result per purchase. A null list is
     * reported as (null, null) on the caller's thread. With no billingManager the listener is not
     * called.
     */
    public void consumeAsync(final List<Purchase> purchasesList, IabHelper.OnConsumeMultiFinishedListener listener) {
        if (purchasesList == null){
            Log.d(TAG, "consumeAsync  purchasesList isnull");
            listener.onConsumeMultiFinished(null,null);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (billingManager != null) {
                        // The latch size must equal the number of consume calls made below, so
                        // both use the same PURCHASED test; e.g. three purchases with one PENDING
                        // give a count of two, and with none purchased the count is zero and await
                        // returns at once with empty lists.
                        int count = getCount(purchasesList);

                        final CountDownLatch countDownLatch = new CountDownLatch(count);

                        //服务端确认 消耗成功了
                        final List<Purchase> consumedPurchasesList = new ArrayList<>();
                        //消耗结果
                        final List<IabResult> results = new ArrayList<>();

                        for (final Purchase purchase : purchasesList) {
                            Log.d(TAG, "purchase 消耗>>> " + purchase.toString());
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                billingManager.consumeAsync(purchase.getPurchaseToken(), purchase.getSku(), new SimpleBillingUpdateListener() {
                                    @Override
                                    public void onConsumeFinished(String sku, String purchaseToken, BillingResult result) {
                                        LogUtils.d(TAG, "onConsumeFinished 消耗 end " + result.getDebugMessage() + ", code = " + result.getResponseCode());

                                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            consumedPurchasesList.add(purchase);
                                            // A failed consume adds nothing to either list, so the
                                            // two lists stay the same length and index-aligned.
                                            results.add(new IabResult(BillingClient.BillingResponseCode.OK));
                                        }

                                        // Counted down on every outcome, not only on success, so
                                        // await does not stay blocked after a failed consume.
                                        countDownLatch.countDown();
                                    }
                                });
                            }
                        }

                        // Blocks only this executor thread while the consume callbacks arrive
                        // through requests that BillingManager posts to the main looper.
                        countDownLatch.await();//等待消耗完毕
                        if (listener != null) {
                            LogUtils.d(TAG, "onConsumeMultiFinished list = " + consumedPurchasesList + ", results = " + results);

                            listener.onConsumeMultiFinished(consumedPurchasesList, results);
                        }

                    }
                } catch (Exception e) {
                    // Any exception here, including an interrupted await, is reported to the
                    // listener as (null, null).
                    Log.w(TAG, "consumeAsync:" + e.toString());
                    e.printStackTrace();
                    if(listener != null){
                        listener.onConsumeMultiFinished(null, null);
                    }
                }
            }
        });
    }

    /**
     * Counts purchases in PURCHASED state; consumeAsync sizes its latch from this count.
     */
    private int getCount(List<Purchase> purchasesList){
        int count = 0;
        for (Purchase purchase : purchasesList) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                count ++;
            }
        }

        LogUtils.d(TAG, "count = " + count);

        return count;
    }

    /**
     * Starts the purchase flow for one SKU; showContent is passed on as BillingManager's orderId
     * argument. Any exception, including the one thrown while billingManager is null, is reported
     * as onPurchasesFailure with an empty BillingResult.
     */
    void launchPurchaseFlow(Activity activity, String skuId, String skutype, BaseBillingUpdateListener listener, String showContent) {
        try {
            billingManager.quicknessPurchase(activity, skuId, skutype, showContent, listener);
        } catch (Exception e) {
            listener.onPurchasesFailure(new BillingResult(), null, null);
            LogUtils.w(TAG, "launchPurchaseFlow:", e);
        }
    }

    private static Map<String, Map<String, SkuDetails>> mSkuMaps = Collections.synchronizedMap(new HashMap<String, Map<String, SkuDetails>>());
    /**
     * Forwards the SKU array as a list; the outcome comes back through the listener's
     * onQuerySkuDetailSuccess or onQuerySkuDetailFailure.
     */
    public void queryItems(String itemType, final String[] skuNames , BaseBillingUpdateListener listener) {
        Log.d(TAG, ">>> queryItems >>> " + itemType);

        billingManager.querySkuDetailAsync(Arrays.asList(skuNames), itemType,listener);
    }

    private static List<Purchase> subPurchasesList = Collections.synchronizedList(new ArrayList<Purchase>());

    /**
     * Connection callback from initHelper: marks setup finished and keeps the manager only when
     * the result is a success, so a null or failed result leaves billingManager null.
     */
    public void initAfter(IabResult result) {
        mLock.writeLock().lock();
        Log.d(TAG, "write locked...");
        try {
            bInited = true;
            if(result == null || !result.isSuccess()){
                billingManager = null;
            }
        } finally {
            mLock.writeLock().unlock();
            Log.d(TAG, "write unlocked...");
        }

        if(result != null && result.isSuccess()){
            LogUtils.d(TAG, "initAfter");
        }
    }

    /**
     * Asks the manager to re-check owned in-app purchases; the call is skipped, and the listener
     * is not called, while no manager exists.
     */
    public void refreshPurchases(BaseBillingUpdateListener listener) {
        if(billingManager == null){
            return;
        }

        billingManager.confirmHistoryPurchase(BillingClient.SkuType.INAPP, listener);
    }

    public boolean getInitStatus(){
        return bInited;
    }

    /**
     * These three methods forward to the manager's SharedPreferences store and do nothing, or
     * return null, while no manager exists.
     */
    public void putPayRequest(String orderNo, PayRequest payRequest) {
        if (billingManager != null) {
            billingManager.putPayRequest(orderNo, payRequest);
        }
    }

    public PayRequest getPayRequest(String orderNo) {
        if (billingManager != null) {
            return billingManager.getPayRequest(orderNo);
        }
        return null;
    }

    public void clearPayRequest(String orderNo) {
        if (billingManager != null) {
            billingManager.clearPayRequest(orderNo);
        }
    }
}
