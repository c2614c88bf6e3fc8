/*
 * Holds the single SDK instance that the app and the game call into. onApplicationCreate must run
 * first: it sets up the network helper and the reporter and creates the GoogleProxy, to which
 * login, pay, SKU queries and the activity lifecycle are delegated. Results reach registered
 * UniIndeSDKObserver instances as Object[]{type, success, ...} through mObservable, which the
 * proxy shares. Gift codes and the cloud-save preload go to WrapHttpsHelper directly, and the
 * protocol dialog and toasts are posted to the activity's UI thread.
 */
package com.galnotra.sdk.uni.inde;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.galnotra.sdk.uni.inde.common.CDkeyDialogResultListener;
import com.galnotra.sdk.uni.inde.common.CommonDialogFragment;
import com.galnotra.sdk.uni.inde.common.CommonResultListener;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.common.LLog;
import com.galnotra.sdk.uni.inde.dialog.ProtocolDialog;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.UIConfig;
import com.galnotra.sdk.uni.inde.model.User;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;
import com.galnotra.sdk.uni.inde.report.AdjustReporter;
import com.galnotra.uni.inde.google.GoogleProxy;

import java.util.Observable;

/**
 * The SDK's entry point for the app and the game. Results reach the registered observers.
 */
public class UniIndeSDK {
    private static final String TAG = "UniIndeSDK";
    private static UniIndeSDK mInstance;

    // A plain Observable drops notifyObservers unless setChanged() ran first.
    final Observable mObservable = new Observable() {
        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            // super clears the changed flag again after notifying, so the next call needs its own
            // setChanged.
            super.notifyObservers(arg);
        }
    };
    private BaseUniIndeProxy mProxy;

    public static UniIndeSDK getInstance() {
        if (mInstance == null) {
            mInstance = new UniIndeSDK();
        }
        return mInstance;
    }

    public void onApplicationCreate(Application application) {
        // Helper and reporter are set up before the proxy is created, so its onApplicationCreate
        // runs with both ready.
        WrapHttpsHelper.getInstance().init(application, getSDKType());
        AdjustReporter.getInstance().initAdjustForOnCreate(application);
        // The proxy is always GoogleProxy, matching getSDKType's GOOGLE.
        mProxy = new GoogleProxy();
        mProxy.onApplicationCreate(application);
    }

    public SDKType getSDKType() {
        return SDKType.GOOGLE;
    }

    public void addObserver(UniIndeSDKObserver observer) {
        mObservable.addObserver(observer);
    }

    /**
     * Init result to the observers, then the cloud-save preload, whose record goes to
     * onGameRecordCallback.
     */
    public void onGameStart(Activity activity) {
        if (mProxy == null) {
            // Without onApplicationCreate there is no proxy, so the init failure goes out as {0,
            // false, -1, message} and no preload starts.
            mObservable.notifyObservers(new Object[]{0, false, -1, "onApplicationCreate was not called"});
            return;
        }
        mProxy.onGameStart(activity);
        // Init success is sent after the proxy has the activity and before the save preload
        // begins.
        mObservable.notifyObservers(new Object[]{0, true});
        WrapHttpsHelper.getInstance().onGameStartLoadSave(new CommonResultListener<Boolean>() {
            @Override
            public void onDataResult(Boolean result, String message) {
                // Only a successful preload notifies, as type 11 carrying the record; a false
                // result is dropped.
                if (result) {
                    mObservable.notifyObservers(new Object[]{11, true, message});
                }
            }
        });
    }

    public void onResume(Activity activity) {
        // Like the other delegating calls below, this needs mProxy, which only onApplicationCreate
        // sets.
        mProxy.onMainActivityResume(activity);
        AdjustReporter.getInstance().reportResume(activity);
    }

    public void onPause(Activity activity) {
        mProxy.onMainActivityPause(activity);
        AdjustReporter.getInstance().reportPause(activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        mProxy.onMainActivityResult(activity, requestCode, resultCode, data);
    }

    public void login(Activity activity) {
        mProxy.login(activity);
    }

    public void pay(Activity activity, PayRequest payRequest) {
        // Each payment gets a fresh, empty UIConfig.
        mProxy.startPay(activity, payRequest, new UIConfig());
    }

    public void querySkus(String[] skus) {
        // When the proxy rejects SKU queries, nothing is sent and no observer hears back.
        if (mProxy.isQuerySkuValid()) {
            mProxy.querySkus(skus);
        }
    }

    public void redeemGiftCode(final String giftCode) {
        WrapHttpsHelper.getInstance().postCDKeyCodeRequest(giftCode, new CDkeyDialogResultListener() {
            @Override
            public void itemIdCheckCallBack(boolean isSuccess, boolean isDiscount, int code, String msg) {
                if (isSuccess) {
                    // Success echoes the submitted code as type 9; failure is only logged, and
                    // isDiscount is not used here.
                    mObservable.notifyObservers(new Object[]{9, true, giftCode});
                } else {
                    LLog.d(TAG, "gift code " + giftCode + " failed, code = " + code + ", msg = " + msg);
                }
            }
        });
    }

    /**
     * Shows the privacy/terms dialog. On "agree" the observers get onProtocol(true).
     */
    public void showProtocol(final Activity activity) {
        // runOnUiThread runs this at once when already on the UI thread, or posts it there from
        // any other thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProtocolDialog.newInstance(new CommonDialogFragment.OnCallDialog() {
                    @Override
                    public Dialog getDialog(Context context) {
                        Dialog dialog = new Dialog(context);
                        dialog.setContentView(R.layout.uni_inde_protocol_dialog);
                        return dialog;
                    }
                }, new IDialogResultListener<String>() {
                    @Override
                    public void onDataResult(String result) {
                        // Only "agree" notifies, so observers receive onProtocol(true) and never
                        // onProtocol(false) from this dialog.
                        if ("agree".equals(result)) {
                            mObservable.notifyObservers(new Object[]{7, true});
                        }
                    }
                }, false, null).show(activity.getFragmentManager(), "protocol");
            }
        });
    }

    public void showToast(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public User getCurrentUser() {
        return User.getInstance();
    }

    /**
     * aos_channel of assets/dap.properties.
     */
    public String getChannelID(Context context) {
        // Map.get yields null when the properties lack aos_channel.
        return AdjustReporter.getInstance().getDapInfo(context).get("aos_channel");
    }
}
