/*
 * Supplies an empty body for every callback in BaseBillingUpdateListener, so a caller overrides
 * only the ones its request can trigger, the way GooglePayManager overrides only setup in
 * initHelper and only the consume result in consumeAsync. Any callback that is not overridden is
 * silently ignored.
 */
package com.galnotra.uni.inde.google.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.galnotra.uni.inde.google.util.IabResult;

import java.util.List;

public abstract class SimpleBillingUpdateListener extends BaseBillingUpdateListener {

    @Override
    public void onBillingClientSetupFinished(IabResult result) {

    }

    @Override
    public void onConsumeFinished(String sku, String purchaseToken, BillingResult result) {

    }

    @Override
    public void onPurchasesUpdated(BillingResult iabResult, List<Purchase> purchases) {

    }

    @Override
    public void onPurchasesFailure(BillingResult iabResult, List<Purchase> purchases, List<SkuDetails> skuDetailList) {

    }

    @Override
    public void onPurchasesCancel(List<Purchase> purchases) {

    }

    @Override
    public void onQuerySkuDetailFailure(int errorCode, String debugMessage) {

    }

    @Override
    public void onQuerySkuDetailSuccess(List<SkuDetails> skuDetailsList) {

    }

    @Override
    public void onQueryPurchaseFinish(int code, List<Purchase> inAppPurchaseList, List<Purchase> subPurchaseList) {

    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {

    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

    }
}
