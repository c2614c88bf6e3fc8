package com.galnotra.uni.inde.google;

import android.app.Activity;
import android.text.TextUtils;

import com.galnotra.sdk.uni.inde.Utils;
import com.galnotra.sdk.uni.inde.model.User;

/**
 * The Google channel's proxy. Login is a device login: the user's id is the Android id.
 */
public class GoogleProxy extends BaseGoogleProxy {

    @Override
    public void login(Activity activity) {
        String androidId = Utils.getAndroidId(activity);
        if (TextUtils.isEmpty(androidId)) {
            mObservable.notifyObservers(new Object[]{2, false, -1, "no android id"});
            return;
        }
        User.getInstance().setId(androidId);
        mObservable.notifyObservers(new Object[]{2, true, User.getInstance()});
    }
}
