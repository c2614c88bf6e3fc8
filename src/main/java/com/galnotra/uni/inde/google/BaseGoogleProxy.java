/*
 * Connects the SDK's payment proxy to Google Play Billing through GooglePayManager.
 * onApplicationCreate creates the manager and starts its asynchronous setup. The overridden
 * initAfter signals mInitReadyCondition so querySkus can wait on the manager's executor and then
 * continue on the main thread. startPay stores the request and launches the purchase flow with
 * billingUpdateListener, which consumes purchased items and reports through notifyPayFinish. The
 * listener field handles consumption of purchases found by refreshPurchases, at game start or
 * after an already-owned error. Results go to observers as Object arrays whose first element is 1
 * for payment and 6 for SKU queries.
 */
package com.galnotra.uni.inde.google;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.galnotra.sdk.common.util.LogUtils;
import com.galnotra.sdk.uni.inde.BaseUniIndeProxy;
import com.galnotra.sdk.uni.inde.common.LLog;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.SkuItem;
import com.galnotra.sdk.uni.inde.model.UIConfig;
import com.galnotra.uni.inde.google.billing.BaseBillingUpdateListener;
import com.galnotra.uni.inde.google.billing.SimpleBillingUpdateListener;
import com.galnotra.uni.inde.google.util.IabHelper;
import com.galnotra.uni.inde.google.util.IabResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class BaseGoogleProxy extends BaseUniIndeProxy {

    private String TAG = "BaseGoogleProxy";
    private GooglePayManager mGooglePayManager;
    /**
     * Last request passed to startPay. notifyPayFinish reads it on success, so a second startPay
     * before the first finishes changes which request is reported.
     */
    private PayRequest mPayRequest;
    private UIConfig localUIConfig;

    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    /**
     * The condition belongs to the write lock, so both the signalling in initAfter and the waiting
     * in querySkus must hold the write lock.
     */
    private final Condition mInitReadyCondition = mLock.writeLock().newCondition();

    @Override
    public void onApplicationCreate(Application context) {
        super.onApplicationCreate(context);
        mGooglePayManager = new GooglePayManager(context) {
            @Override
            public void initAfter(IabResult result) {
                super.initAfter(result);
                // Waiters recheck getInitStatus in a loop, so a signal releases them only once it
                // returns true. A setup that leaves it false keeps them waiting.
                mLock.writeLock().lock();
                try {
                    mInitReadyCondition.signalAll();
                } finally {
                    mLock.writeLock().unlock();
                }
            }
        };

        mGooglePayManager.initHelper();
    }

    @Override
    public void onGameStart(Activity activity) {
        super.onGameStart(activity);
        LogUtils.d(TAG, "onGameStart");
        // Purchases left unconsumed from earlier sessions are consumed here and reported through
        // the listener field.
        mGooglePayManager.refreshPurchases(listener);
    }

    @Override
    public void onMainActivityResume(Activity activity) {
        super.onMainActivityResume(activity);
        LogUtils.d(TAG, "onMainActivityResume");
    }

    /**
     * Purchase results arrive through billingUpdateListener, not through activity results.
     */
    @Override
    public void onMainActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // do nothing
    }

    @Override
    public boolean isLinkPhoneValid() {
        return false;
    }

    @Override
    public boolean isQuerySkuValid() {
        return true;
    }

    public BaseBillingUpdateListener billingUpdateListener = new SimpleBillingUpdateListener() {
        @Override
        public void onBillingClientSetupFinished(IabResult providerResult) {
            LLog.d(TAG, "onBillingClientSetupFinished success ");
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            LLog.d(TAG, "购买 >>>  success " + (purchases != null && !purchases.isEmpty() ? purchases.get(0).toString() : null));
            LLog.d(TAG, "onPurchasesUpdated, response = " + billingResult.getResponseCode() + ", message = " + billingResult.getDebugMessage());

            // Consumption runs only for an OK response with a non-null list. For every purchase
            // that is successfully consumed, the success runnable runs, so a list with two
            // purchased items notifies twice.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                Runnable notifySuccess = new Runnable() {
                    @Override
                    public void run() {
                        // Reports mPayRequest from startPay, not a request looked up by the
                        // purchase's sku.
                        BaseGoogleProxy.this.notifyPayFinish(true, 0, null);
                        LLog.d(TAG, "购买 >>> notifyPayFinish   success  ===== ");
                    }
                };
                Runnable notifyFailure = new Runnable() {
                    @Override
                    public void run() {
                        BaseGoogleProxy.this.notifyPayFinish(false, -1, null);
                        LLog.d(TAG, "购买 >>> notifyPayFinish   ERR_UNKNOWN  ===== ");
                    }
                };
                consumeAsync(purchases, notifySuccess, notifyFailure);
            } else {
                LLog.d(TAG, "购买 >>> notifyPayFinish not ok or purchase is null");
                notifyPayFinish(false, -1, null);
            }
        }

        @Override
        public void onPurchasesCancel(List<Purchase> purchases) {
            LLog.d(TAG, "onPurchasesCancel");
            // A cancel is reported with its own error code, separate from the general -1 failure.
            notifyPayFinish(false, -35, null);
        }

        @Override
        public void onPurchasesFailure(BillingResult billingResult, List<Purchase> purchases, List<SkuDetails> skuDetailsList) {
            LLog.d(TAG, "onPurchaseFailure billingResult = " + billingResult.getDebugMessage() + ", code = " + billingResult.getResponseCode());
            switch (billingResult.getResponseCode()) {
                // An already-owned item is not reported as a failure. Purchases are refreshed so
                // that listener consumes the item and, if a request is stored for its sku, reports
                // success. If no request matches, the caller gets no payment notification.
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    BaseGoogleProxy.this.mGooglePayManager.refreshPurchases(listener);
                    break;
                default:
                    BaseGoogleProxy.this.notifyPayFinish(false, billingResult.getResponseCode(), null);
                    break;
            }
        }
    };

    /**
     * Handles consumption started by refreshPurchases. It looks up the request stored under the
     * sku by startPay, reports it to the server, notifies success with code 1, and clears the
     * entry so it is not reported again. If no request is stored, nothing is reported.
     */
    private SimpleBillingUpdateListener listener = new SimpleBillingUpdateListener() {
        @Override
        public void onConsumeFinished(String sku, String purchaseToken, BillingResult result) {
            if (result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                PayRequest payRequest = mGooglePayManager.getPayRequest(sku);
                if (payRequest != null) {
                    reportPayGoogleSuccToServer(getActivity(), payRequest.getInternalItemId(), payRequest.getOrderId(),
                            payRequest.getExtension());
                    BaseGoogleProxy.this.mObservable.notifyObservers(new Object[]{1, true, payRequest});
                    mGooglePayManager.clearPayRequest(sku);
                }
            } else if (result != null) {
                LogUtils.d(TAG, "confirmHistoryPurchase result = " + result.getDebugMessage());
            }
        }
    };

    /**
     * Consumes only purchases in the PURCHASED state. Others are skipped without running either
     * runnable, so a list with no purchased item produces no notification. An exception while
     * iterating runs the failure runnable once.
     */
    private void consumeAsync(final List<Purchase> purchases, final Runnable executeAfterSuccess, final Runnable executeAfterFail) {
        try {
            for (final Purchase purchase : purchases) {
                LogUtils.d(TAG, "consumeAsync purchase = " + purchase);
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    mGooglePayManager.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            if (result != null && result.isSuccess()) {
                                if (executeAfterSuccess != null) {
                                    executeAfterSuccess.run();
                                }
                                // Removes the stored request so a later refresh does not report
                                // the same sku through listener again.
                                mGooglePayManager.clearPayRequest(purchase.getSku());
                                LogUtils.d(TAG, "onConsumeFinished success = " + result.isSuccess() + ", purchase = " + purchase);
                            } else {
                                if (executeAfterFail != null) {
                                    executeAfterFail.run();
                                }
                                LogUtils.d(TAG, "result == null");
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (executeAfterFail != null) {
                executeAfterFail.run();
            }
        }
    }

    @Override
    public void startPay(Activity activity, final PayRequest payRequest, UIConfig uiConfig) {
        this.mPayRequest = payRequest;
        this.localUIConfig = uiConfig;

        // Checked before locking. Unlike querySkus, a payment attempted before setup ends fails
        // right away with -3 instead of waiting.
        if (!mGooglePayManager.getInitStatus()) {
            notifyPayFinish(false, -3, null);
            return;
        }
        // The read lock can be taken while a querySkus task waits, because await releases the
        // write lock.
        mLock.readLock().lock();
        try {
            // Stored by item id so the consume callbacks can find the request again by sku.
            mGooglePayManager.putPayRequest(payRequest.getItemId(), mPayRequest);
            mGooglePayManager.launchPurchaseFlow(activity, payRequest.getItemId(), BillingClient.SkuType.INAPP, billingUpdateListener, null);
        } catch (Exception e) {
            // A launch failure is only printed, and no pay-finish notification is sent for it.
            e.printStackTrace();
        } finally {
            mLock.readLock().unlock();
        }
    }


    @Override
    public void querySkus(final String[] skus) {
        // A null or empty array produces no notification at all.
        if (skus != null && skus.length > 0) {
            boolean hasNotInitFinished;
            mLock.readLock().lock();
            try {
                hasNotInitFinished = !mGooglePayManager.getInitStatus();
            } finally {
                mLock.readLock().unlock();
            }
            if (hasNotInitFinished) {
                LogUtils.d(TAG, "hasNotInitFinished");
                // Waits on the manager's executor instead of the caller's thread, then posts the
                // query back to the main looper. If the wait is interrupted, querySkusImpl still
                // runs, finds setup unfinished and reports failure.
                mGooglePayManager.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        mLock.writeLock().lock();
                        try {
                            while (!mGooglePayManager.getInitStatus()) {
                                mInitReadyCondition.await();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            mLock.writeLock().unlock();
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                querySkusImpl(skus);
                            }
                        });
                    }
                });
            } else {
                querySkusImpl(skus);
            }

        }
    }

    /**
     * Rechecks setup. It notifies {6, false, -1, null} when setup is unfinished or the query
     * throws. A query that starts returns early and reports from its callbacks instead.
     */
    private void querySkusImpl(final String[] skus) {
        for (String sku : skus) {
            LogUtils.d(TAG, "querySkusImpl " + sku);
        }
        boolean hasNotInitFinished;
        mLock.readLock().lock();
        try {
            hasNotInitFinished = !mGooglePayManager.getInitStatus();
        } finally {
            mLock.readLock().unlock();
        }
        if (!hasNotInitFinished) {
            try {
                final ArrayList<SkuItem> skuItems = new ArrayList<>();
                mGooglePayManager.queryItems(BillingClient.SkuType.INAPP, skus, new SimpleBillingUpdateListener() {
                    @Override
                    public void onQuerySkuDetailSuccess(List<SkuDetails> skuDetails) {
                        LogUtils.d(TAG, "onQuerySkuDetailSuccess = " + skuDetails);
                        // A null details list produces no notification.
                        if (skuDetails != null) {
                            for (SkuDetails details : skuDetails) {
                                if (details != null) {
                                    SkuItem skuItem = new SkuItem();
                                    skuItem.setTitle(details.getTitle());
                                    skuItem.setDescription(details.getDescription());
                                    skuItem.setFormatPrice(details.getPrice());
                                    skuItem.setProductId(details.getSku());
                                    // Maps the billing type to the SDK code: 0 for in-app, 1 for
                                    // subscription, -1 for anything else.
                                    switch (details.getType()) {
                                        case BillingClient.SkuType.INAPP:
                                            skuItem.setItemType(0);
                                            break;
                                        case BillingClient.SkuType.SUBS:
                                            skuItem.setItemType(1);
                                            break;
                                        default:
                                            skuItem.setItemType(-1);
                                            break;
                                    }
                                    skuItems.add(skuItem);
                                }
                            }
                            LogUtils.d(TAG, "skuItems = " + skuItems);
                            // If the list is empty or every entry is null, the result is reported
                            // as a failure rather than as an empty success.
                            if (skuItems.isEmpty()) {
                                BaseGoogleProxy.this.mObservable.notifyObservers(new Object[]{6, false, -1, null});
                            } else {
                                BaseGoogleProxy.this.mObservable.notifyObservers(new Object[]{6, true, skuItems.toArray(new SkuItem[0]), null});
                            }
                        }
                    }

                    @Override
                    public void onQuerySkuDetailFailure(int code, String msg) {
                        BaseGoogleProxy.this.mObservable.notifyObservers(new Object[]{6, false, -1, null});
                    }
                });
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mObservable.notifyObservers(new Object[]{6, false, -1, null});
    }

    /**
     * The success branch needs mPayRequest to have been set by startPay. On failure, observers get
     * {1, false, errorCode, ""}.
     */
    protected void notifyPayFinish(boolean isSucc, int errorCode, Map<String, String> sourceInfo) {
        if (isSucc) {
            LogUtils.d(TAG, "payrequest = " + mPayRequest.toJSON());
            reportPayGoogleSuccToServer(getActivity(), mPayRequest.getInternalItemId(), mPayRequest.getOrderId(),
                    mPayRequest.getExtension());
            mObservable.notifyObservers(new Object[]{1, true, mPayRequest});
        } else {
            mObservable.notifyObservers(new Object[]{1, false, errorCode, ""});
        }
    }
}
