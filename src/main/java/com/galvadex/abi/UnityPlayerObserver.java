/*
 * Receives the SDK's callbacks and turns them into log lines, toasts, app shutdown and JSON
 * messages for the game. Pay, login and gift-code results go to the game through
 * activity.callCSharp as a JSON object holding only a "code" field: 0 on success, or the SDK error
 * code on failure, and the error message is never forwarded. The init, exit, quit and sku
 * callbacks only write to the log, except that a successful exit finishes the activity and a
 * failed permission request ends the whole process, each two seconds later on the main thread.
 */
package com.galvadex.abi;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.SkuItem;
import com.galnotra.sdk.uni.inde.model.User;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;
import com.galnotra.sdk.uni.inde.report.ReportCenter;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class UnityPlayerObserver extends UniIndeSDKObserver {
    /**
     * Used as the toast context, for runOnUiThread and finish, and as the target of getReportToken
     * and callCSharp.
     */
    final UnityPlayerActivity activity;
    UnityPlayerObserver(UnityPlayerActivity act)
    {
        activity = act;
    }
    @Override
    protected void onPermissionsRequestSuccess() {

    }

    @Override
    protected void onInitSuccess() {
        Log.i("UnityPlayerActivity", "onInitSuccess");
    }

    @Override
    protected void onInitFailed(int errCode, String errMessage) {
        Log.i("UnityPlayerActivity", String.format("init failed, errCode = %d, errMsg = %s", errCode, errMessage));
    }


    @Override
    protected void onPermissionsRequestFailed() {
        Log.i("UnityPlayerActivity", "permissions request failed...");
        // Posting to the main looper runs System.exit(0) on the UI thread two seconds later,
        // whatever thread delivered the failure; this ends the entire process, not just the
        // activity.
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     System.exit(0);
                                 }
                             }, 2000);
    }

    /**
     * 退出失败，错误码，错误信息
     */
    @Override
    protected void onExitFailed(int errCode, String errMessage) {
        Log.i("UnityPlayerActivity", String.format("exit failed, errCode = %d, errMsg = %s", errCode, errMessage));
    }

    /**
     * 退出成功
     */
    @Override
    protected void onExit() {
        // Finishes the activity two seconds later on the main thread; the process is left running,
        // unlike the permission-failure path.
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     activity.finish();
                                 }
                             }, 2000);
    }

    /**
     * 退出失败
     */
    @Override
    protected void onQuitFailed(int errCode, String errMsg){
        Log.i("UnityPlayerActivity", String.format("quit failed, errCode = %d, errMsg = %s", errCode, errMsg));
    }

    @Override
    protected void onQuit() {
        Log.i("UnityPlayerActivity", "onQuit");
    }

    @Override
    protected void onSkusRequestFailed(int errCode, String errMsg) {
        Log.e("UnityPlayerActivity", String.format(Locale.ENGLISH, "sku request failed, errorCode=%d, errorMsg=%s", errCode, errMsg));
    }

    @Override
    protected void onProtocol(boolean accept){
        // Adds nothing; the base class's handling of the accept flag is all that runs.
        super.onProtocol(accept);
    }

    @Override
    protected void onSkusRequestSuccess(SkuItem[] skus, String[] invalidSkus) {
        // Null and empty arrays are both skipped, so an empty response logs nothing.
        if (skus != null && skus.length > 0) {
            for (SkuItem item : skus) {
                Log.i("UnityPlayerActivity", String.format(Locale.ENGLISH, "sku received, product id=%s, title=%s, price=%s", item.getProductId(), item.getTitle(), item.getFormatPrice()));
            }
        }
        if (invalidSkus != null && invalidSkus.length > 0) {
            for (String invalid : invalidSkus) {
                Log.i("UnityPlayerActivity", String.format(Locale.ENGLISH, "invalid product id=%s", invalid));
            }
        }
    }

    @Override
    protected void onPhoneLinked(final String phone){
        // The toast is built inside runOnUiThread so it is shown from the UI thread; phone is
        // final so the Runnable can capture it.
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "手机绑定成功"+ phone, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * 支付回调
     */
    @Override
    protected void onPaySuccess(PayRequest request) {
        // A null request sends nothing to the game, so the game receives no OnPayResult at all in
        // that case.
        if (request != null) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("code", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String token = activity.getReportToken();
            // The token is compared as "".equals(token), so only an exact empty string skips the
            // report; the reported amount is always 6.0 CNY, whatever the request holds.
            if(!"".equals(token))
            {
                // 上报充值事件
                ReportCenter.reportWithRevenue("Purchase",token,"CNY",6.0,null);
            }
            // Called on whatever thread delivered the SDK callback, unlike the gift-code path,
            // which posts to the UI thread first.
            activity.callCSharp("OnPayResult", jo.toString());
        }
    }

    @Override
    protected void onPayFailed(int errorCode, String errorMsg) {
        // Only the error code reaches the game: errorCode -1 gives {"code":-1}, and errorMsg is
        // dropped.
        JSONObject jo = new JSONObject();
        try {
            jo.put("code", errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        activity.callCSharp("OnPayResult", jo.toString());
    }
    //登录
    @Override
    protected void onLoginSuccess(User user) {
        // The User object is not forwarded; the game learns only that login succeeded, as
        // {"code":0}.
        JSONObject jo = new JSONObject();
        try {
            jo.put("code", 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        activity.callCSharp("OnChannelLoginResult", jo.toString());
    }
    @Override
    protected void onLoginFailed(int errorCode, String errorMsg) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("code", errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        activity.callCSharp("OnChannelLoginResult", jo.toString());
    }

    @Override
    protected void onGiftCodeRedeemed(final String giftCode) {
        // 处理领取礼包码的结果
        activity.runOnUiThread(
                new Runnable() {
                    // The redeemed gift code itself is not sent; the game gets only {"code":0},
                    // delivered from the UI thread.
                    @Override
                    public void run() {
                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("code", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        activity.callCSharp("OnGiftCodeRedeemed", jo.toString());
                    }
                });
    }

    @Override
    protected void onPurchaseResumedCallback(final String[] orderIds) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                    }
                });
    }

    @Override
    protected void onGameRecordCallback(final String message) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                    }
                });
    }
}
