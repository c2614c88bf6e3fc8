/*
 * The app's Application, starting the SDK in onCreate before any activity runs.
 */
package com.galvadex.abi;

import android.app.Application;

import com.galnotra.sdk.uni.inde.UniIndeSDK;

public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        UniIndeSDK.getInstance().onApplicationCreate(this);
    }
}
