/*
 * Defines the callback contract through which BillingManager and GooglePayManager report
 * connection setup, product detail queries, purchase flow outcomes and consume results. Each
 * method matches one asynchronous path, so callers implement only the paths they trigger, usually
 * through the no-op SimpleBillingUpdateListener.
 */
package com.galnotra.uni.inde.google.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.galnotra.uni.inde.google.util.IabResult;

import java.util.List;

public abstract class BaseBillingUpdateListener {

    /**
     * Receives an IabResult holding BillingResponseCode.OK, or the failing response code from the
     * setup attempt.
     */
    public abstract void  onBillingClientSetupFinished(IabResult  result);

    /**
     * confirmHistoryPurchase passes three nulls.
     */
    public abstract void onConsumeFinished(final String sku, final String purchaseToken,BillingResult result);

    public abstract void  onPurchasesUpdated(BillingResult iabResult,  List<Purchase> purchases);

    /**
     * skuDetailList is null when the failure comes from the purchase update; it holds the query
     * result when the product lookup for a purchase fails.
     */
    public abstract void  onPurchasesFailure(BillingResult iabResult,  List<Purchase> purchases,
                                             List<SkuDetails> skuDetailList);

    /**
     * Called for a USER_CANCELED purchase update; the purchases list may be null.
     */
    public abstract void onPurchasesCancel(List<Purchase> purchases);


    public abstract void onQuerySkuDetailFailure(int errorCode,String debugMessage);


    public abstract void onQuerySkuDetailSuccess(List<SkuDetails> skuDetailsList);

    public abstract void onQueryPurchaseFinish(int code, List<Purchase> inAppPurchaseList, List<Purchase> subPurchaseList) ;

    public abstract void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);

    public abstract void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
