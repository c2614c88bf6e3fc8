/*
 * Owns the Play Billing client: it builds and connects the client, runs product queries, purchase
 * launches and consumes once the client is ready, and routes Play's purchase updates to a
 * listener. Every request goes through executeServiceRequest, which posts the work to the main
 * looper when the client is ready and otherwise reconnects and runs it only after a successful
 * setup. The client is held in a static field, so each new connection replaces it for every
 * instance. Purchase results do not return to the caller of quicknessPurchase directly; they
 * arrive in onPurchasesUpdated and go to the listener that the latest quicknessPurchase call
 * stored. PayRequest records are kept in a private SharedPreferences file keyed by the given
 * string.
 */
package com.galnotra.uni.inde.google.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galnotra.sdk.common.util.LogUtils;
import com.galnotra.sdk.uni.inde.common.LLog;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.uni.inde.google.util.IabResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener{
    private static final String TAG = "BillingManager";

    private Context context;

    private static BillingClient.Builder builder;

    /**
     * Static, so the client built by the latest startServiceConnection call is the one used by
     * every instance and by isReady.
     */
    private static BillingClient mBillingClient;

    private boolean mDebugLog = true;

    private String mDebugTag = TAG;

    /**
     * Set by each quicknessPurchase call; onPurchasesUpdated reports to whichever listener was
     * stored last.
     */
    private BaseBillingUpdateListener billingUpdatesListener;

    private Handler mainHandler;

    public BillingManager(Context context) {
        mainHandler = new Handler(Looper.getMainLooper());
        this.context = context;
    }

    /**
     * Builds a new client that sends purchase updates to this object and connects it.
     * executeOnSuccess runs only after an OK setup; on any other code it is dropped, and only the
     * state listener, if given, hears the failure code.
     */
    public void startServiceConnection(final Runnable executeOnSuccess, final BaseBillingUpdateListener billingClientStateListener) {

        mBillingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                boolean success = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (success) {

                    if(billingClientStateListener != null){
                        // The setup listener is told before executeOnSuccess runs.
                        billingClientStateListener.onBillingClientSetupFinished(new IabResult(BillingClient.BillingResponseCode.OK));
                    }

                    logDebug("Google Play connect success!");
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    if(billingClientStateListener != null){
                        billingClientStateListener.onBillingClientSetupFinished(new IabResult(billingResult.getResponseCode()));
                    }
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; the next executeServiceRequest sees the client not ready and
                // reconnects.
                logDebug("Google Play connect fail!");
            }
        });
    }

    public static boolean isReady() {
        return mBillingClient != null && mBillingClient.isReady();
    }

    /**
     * Queries details for the given SKUs and type once the client is ready, then reports a success
     * with the list or a failure with the response code and debug message.
     */
    public void querySkuDetailAsync(final List<String>  skusList, final String skuType, final BaseBillingUpdateListener billingUpdatesListener) {
        LogUtils.d(TAG, "querySkuDetailAsync");
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                LogUtils.d(TAG, "querySkuDetailAsync run");
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skusList).setType(skuType);
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        LogUtils.d(TAG, "mBillingClient.querySkuDetailsAsync");
                        // A null list counts as a failure even when the code is OK; an OK empty
                        // list is still passed on as a success.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {

                            if(billingUpdatesListener != null){
                                billingUpdatesListener.onQuerySkuDetailSuccess(skuDetailsList);
                            }

                            if(!skuDetailsList.isEmpty()){
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    logDebug("异步查询商品详情成功--->[skuDetails:" + skuDetails.toString() + "]");
                                }
                            }
                        }else{
                            if(billingUpdatesListener != null) {
                                billingUpdatesListener.onQuerySkuDetailFailure(billingResult.getResponseCode(), billingResult.getDebugMessage());
                            }
                        }
                    }
                });

            }
        });

    }

    /**
     * Reads the purchases Play already holds for skuType and consumes the first PURCHASED in-app
     * one that has a stored PayRequest. Other outcomes end with onConsumeFinished(null, null,
     * null), which is the case the listener's own comment describes.
     */
    public void confirmHistoryPurchase(final String skuType, final BaseBillingUpdateListener billingUpdatesListener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult historyResult = mBillingClient.queryPurchases(skuType);
                if(historyResult!= null && historyResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    List<Purchase> purchasesList = historyResult.getPurchasesList();
                    LogUtils.d(TAG, "queryPurchases = " + purchasesList);

                    if(purchasesList != null && !purchasesList.isEmpty()){
                        for (Purchase purchase : purchasesList) {
                            if(BillingClient.SkuType.INAPP.equals(skuType)){
                                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                                    // The PayRequest store is looked up here with the purchase's
                                    // SKU as the key.
                                    PayRequest payRequest = getPayRequest(purchase.getSku());
                                    if(payRequest != null) {
                                        consumeAsync(purchase.getPurchaseToken(), purchase.getSku(), billingUpdatesListener);
                                    }
                                    // The loop stops at the first PURCHASED in-app purchase; when
                                    // that purchase has no stored PayRequest, nothing is consumed
                                    // and the listener is not called.
                                    return;
                                }
                            }
                        }
                    }



                }
                billingUpdatesListener.onConsumeFinished(null, null, null);
            }
        });
    }

    /**
     * Looks up the single SKU and launches the Play purchase screen for it. A failed, null or
     * empty lookup is reported through onPurchasesFailure. The purchase outcome itself arrives
     * later in onPurchasesUpdated.
     */
    public void quicknessPurchase(final Activity activity, final String skuId, final String skuType, String orderId, final BaseBillingUpdateListener billingUpdatesListener) {
        // Stored before the request runs, so the update from this flow reaches this listener
        // unless a later call replaces it.
        this.billingUpdatesListener = billingUpdatesListener;
        logDebug("异步查询商品详情 in parms -->[" + skuId + ",type:" + skuType + "]");
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                List<String> skuList = new ArrayList<>();
                skuList.add(skuId);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(skuType);
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        logDebug("querySkuDetailsAsync result = " + billingResult.getDebugMessage() + ", code = " + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {

                            logDebug("skuDetailList = " + skuDetailsList);

                            if(!skuDetailsList.isEmpty()){
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    purchase(activity, skuDetails, orderId);
                                }

                                // Returning here skips the failure report below, which is
                                // otherwise reached both for a bad response and for an OK response
                                // with an empty list.
                                return;
                            }
                        }
                        if(billingUpdatesListener != null) {
                            billingUpdatesListener.onPurchasesFailure(billingResult, null, skuDetailsList);
                        }
                    }
                });
            }
        });
    }

    /**
     * Launches the Play purchase screen for one product; the returned code is only logged, and the
     * result of the purchase arrives through onPurchasesUpdated.
     */
    private void purchase(Activity activity, SkuDetails skuDetails, String orderId) {
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

        int responseCode = mBillingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
        logDebug("支付响应码::--->[responseCode:" + responseCode +"]");
    }

    /**
     * Consumes a purchase by its token once the client is ready; the listener receives the SKU
     * passed in, the token Play returns and the BillingResult. The listener must check the
     * response code itself, as failures come through the same callback.
     */
    public void consumeAsync(final String purchaseToken, final String sku, final BaseBillingUpdateListener billingUpdatesListener) {

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                final ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {
                        if(billingUpdatesListener != null){
                            billingUpdatesListener.onConsumeFinished(sku, outToken, billingResult);
                            Log.e(TAG, "对消耗型商品进行确认购买处理 >>> " + billingResult.getDebugMessage() + ", code = " + billingResult.getResponseCode());
                        }


                    }
                });
            }
        });
    }

    /**
     * Gatekeeper for every request: a ready client gets the runnable posted to the main looper;
     * otherwise a new connection is made with the runnable as its success action.
     */
    private void executeServiceRequest(final Runnable runnable) {
        logDebug("billingClient isReady = " + mBillingClient.isReady());
        if(mBillingClient != null && mBillingClient.isReady()) {
            mainHandler.post(runnable);
        }else {
            // No setup listener is passed here, so if reconnecting fails the request is dropped
            // and its caller's listener is never called.
            startServiceConnection(runnable, null);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            if(billingUpdatesListener != null){
                billingUpdatesListener.onPurchasesUpdated(billingResult, purchases);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if(billingUpdatesListener != null) {
                billingUpdatesListener.onPurchasesCancel(purchases);
            }
        } else {
            if(billingUpdatesListener != null){
                billingUpdatesListener.onPurchasesFailure(billingResult, purchases, null);
            }
        }

    }

    void logDebug(String msg) {
        if (mDebugLog) LLog.d(mDebugTag, msg);
    }

    /**
     * Name of the private SharedPreferences file that holds the PayRequest JSON records.
     */
    public static final String GOOGLE_PAY_REQUEST = "google_pay_request";

    /**
     * Stores the request as JSON under orderNo; apply writes to disk in the background, so the
     * call returns before the write finishes.
     */
    public void putPayRequest(String orderNo, PayRequest payRequest) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(GOOGLE_PAY_REQUEST, Context.MODE_PRIVATE);
            sp.edit().putString(orderNo, payRequest.toJSON().toString()).apply();
            LogUtils.d(TAG, "put payrequest = " + payRequest.toJSON().toString());
        }
    }

    /**
     * Rebuilds the PayRequest stored under orderNo; any exception while reading or parsing gives
     * null, as does a null context.
     */
    public PayRequest getPayRequest(String orderNo) {
        try {
            if (context != null) {
                SharedPreferences sp = context.getSharedPreferences(GOOGLE_PAY_REQUEST, Context.MODE_PRIVATE);
                String payRequestStr = sp.getString(orderNo, "");
                LogUtils.d(TAG, "get payrequest = " + PayRequest.fromJSON(payRequestStr));
                return PayRequest.fromJSON(payRequestStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes null under orderNo, which SharedPreferences treats as removing the key.
     */
    public void clearPayRequest(String orderNo) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(GOOGLE_PAY_REQUEST, Context.MODE_PRIVATE);
            sp.edit().putString(orderNo, null).apply();
        }
    }
}
