/*
 * Turns each Object[] notification into one typed callback: args[0] picks the event, args[1] tells
 * whether it succeeded, and the remaining slots are cast to that callback's arguments. Registered
 * through UniIndeSDK.addObserver, it runs on whichever thread called notifyObservers.
 */
package com.galnotra.sdk.uni.inde.observer;

import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.SkuItem;
import com.galnotra.sdk.uni.inde.model.User;

import java.util.Observable;
import java.util.Observer;

/**
 * Receives the SDK's results as Object[]{type, success, ...}: {type, true, result...} on success,
 * {type, false, errorCode, errorMessage} on failure, and calls the callback for that type. Every
 * callback does nothing here; the game overrides the ones it uses.
 */
public class UniIndeSDKObserver implements Observer {
    @Override
    public void update(Observable observable, Object data) {
        // Any other payload type, or a null success flag, throws here before any callback runs.
        Object[] args = (Object[]) data;
        boolean success = (Boolean) args[1];
        // Types without a case, such as 12, are ignored.
        switch ((Integer) args[0]) {
            case 0: // init
                // Failures must carry an Integer code in args[2] and a String in args[3], or the
                // casts throw.
                if (success) onInitSuccess(); else onInitFailed((Integer) args[2], (String) args[3]);
                break;
            case 1: // pay
                if (success) onPaySuccess((PayRequest) args[2]); else onPayFailed((Integer) args[2], (String) args[3]);
                break;
            case 2: // login
                if (success) onLoginSuccess((User) args[2]); else onLoginFailed((Integer) args[2], (String) args[3]);
                break;
            case 3: // exit
                if (success) onExit(); else onExitFailed((Integer) args[2], (String) args[3]);
                break;
            case 4: // quit
                if (success) onQuit(); else onQuitFailed((Integer) args[2], (String) args[3]);
                break;
            case 5: // permissions
                // Permission failures carry no code or message.
                if (success) onPermissionsRequestSuccess(); else onPermissionsRequestFailed();
                break;
            case 6: // SKU query
                // Success needs a SkuItem[] in args[2] and a String[] in args[3].
                if (success) onSkusRequestSuccess((SkuItem[]) args[2], (String[]) args[3]);
                else onSkusRequestFailed((Integer) args[2], (String) args[3]);
                break;
            case 7: // privacy/terms dialog
                // The success flag itself is the answer, so no further slots are read.
                onProtocol(success);
                break;
            case 8: // phone binding
                // From here on only args[2] is read, cast as a String or String[], whatever the
                // success flag says.
                onPhoneLinked((String) args[2]);
                break;
            case 9: // gift code
                // UniIndeSDK sends the redeemed code itself.
                onGiftCodeRedeemed((String) args[2]);
                break;
            case 10: // purchases resumed
                onPurchaseResumedCallback((String[]) args[2]);
                break;
            case 11: // cloud save record
                // UniIndeSDK sends this after a successful preload, with the record as the
                // message.
                onGameRecordCallback((String) args[2]);
                break;
        }
    }

    protected void onInitSuccess() {
    }

    protected void onInitFailed(int errCode, String errMessage) {
    }

    protected void onPaySuccess(PayRequest request) {
    }

    protected void onPayFailed(int errorCode, String errorMsg) {
    }

    protected void onLoginSuccess(User user) {
    }

    protected void onLoginFailed(int errorCode, String errorMsg) {
    }

    protected void onExit() {
    }

    protected void onExitFailed(int errCode, String errMessage) {
    }

    protected void onQuit() {
    }

    protected void onQuitFailed(int errCode, String errMsg) {
    }

    protected void onPermissionsRequestSuccess() {
    }

    protected void onPermissionsRequestFailed() {
    }

    protected void onSkusRequestSuccess(SkuItem[] skus, String[] invalidSkus) {
    }

    protected void onSkusRequestFailed(int errCode, String errMsg) {
    }

    protected void onProtocol(boolean accept) {
    }

    protected void onPhoneLinked(String phone) {
    }

    protected void onGiftCodeRedeemed(String giftCode) {
    }

    protected void onPurchaseResumedCallback(String[] orderIds) {
    }

    protected void onGameRecordCallback(String message) {
    }
}
