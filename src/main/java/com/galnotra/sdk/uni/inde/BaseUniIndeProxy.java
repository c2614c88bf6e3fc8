/*
 * Shared base of a channel proxy: UniIndeSDK forwards lifecycle and game calls to it, and
 * subclasses supply login, pay and SKU queries. The lifecycle hooks do nothing except onGameStart,
 * which keeps the activity for getActivity. Results travel through the SDK singleton's Observable,
 * and reportPayGoogleSuccToServer posts a finished purchase to the server through WrapHttpsHelper.
 */
package com.galnotra.sdk.uni.inde;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.uni.inde.common.LLog;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.UIConfig;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.json.JSONObject;

/**
 * Base of a channel's proxy. Results go to the SDK's observers through mObservable as
 * Object[]{type, success, ...} (see UniIndeSDKObserver).
 */
public abstract class BaseUniIndeProxy {
    private static final String TAG = "BaseUniIndeProxy";

    /**
     * Taken from the singleton when the proxy is constructed, so the proxy keeps notifying that
     * instance's observers even if the singleton is later replaced.
     */
    protected final Observable mObservable = UniIndeSDK.getInstance().mObservable;
    /**
     * Null until onGameStart runs; getActivity returns null before then.
     */
    private Activity mActivity;

    public void onApplicationCreate(Application context) {
    }

    public void onGameStart(Activity activity) {
        mActivity = activity;
    }

    public void onMainActivityResume(Activity activity) {
    }

    public void onMainActivityPause(Activity activity) {
    }

    public void onMainActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public Activity getActivity() {
        return mActivity;
    }

    public abstract void login(Activity activity);

    public abstract void startPay(Activity activity, PayRequest payRequest, UIConfig uiConfig);

    public abstract void querySkus(String[] skus);

    public abstract boolean isLinkPhoneValid();

    /**
     * UniIndeSDK.querySkus checks isQuerySkuValid and calls querySkus only when it returns true.
     */
    public abstract boolean isQuerySkuValid();

    /**
     * Tells the game server of a paid and consumed purchase. The answer is only logged.
     */
    protected void reportPayGoogleSuccToServer(Activity activity, String internalItemId, String orderId, String extension) {
        Map<String, String> params = new HashMap<>();
        // plat is the SDKType name, e.g. "google" for the GOOGLE channel.
        params.put("plat", UniIndeSDK.getInstance().getSDKType().getName());
        params.put("app_id", String.valueOf(WrapHttpsHelper.getInstance().mAppId));
        params.put("android_id", Utils.getAndroidId(activity));
        params.put("internal_item_id", internalItemId);
        params.put("order_id", orderId);
        params.put("extension", extension);
        // No extras are passed, so the listener's Bundle arguments are null; neither outcome
        // reaches the observers.
        WrapHttpsHelper.getInstance().postLilithRequest("/pay/report", params, null, new LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject jsonObject, Bundle extras) {
                LLog.d(TAG, "pay report = " + jsonObject);
            }

            @Override
            protected void onFail(int errorCode, String msg, Bundle extras) {
                LLog.d(TAG, "pay report failed, code = " + errorCode + ", msg = " + msg);
            }
        });
    }

    /**
     * Answer of a request to the game's servers, delivered on the main thread.
     */
    public abstract static class LilithRequestListener {
        protected abstract void onSuccess(JSONObject jsonObject, Bundle extras);

        protected abstract void onFail(int errorCode, String msg, Bundle extras);

        /** The way in for HttpsEngine, which lives in another package. */
        public void dispatchSuccess(JSONObject jsonObject, Bundle extras) {
            onSuccess(jsonObject, extras);
        }

        public void dispatchFail(int errorCode, String msg, Bundle extras) {
            onFail(errorCode, msg, extras);
        }
    }
}
