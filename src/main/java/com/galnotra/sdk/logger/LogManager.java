package com.galnotra.sdk.logger;

import android.content.Context;
import android.util.Log;

public class LogManager {
    private static final String TAG = "LogManager";
    private static LogManager mInstance;

    public static LogManager getInstance() {
        if (mInstance == null) {
            mInstance = new LogManager();
        }
        return mInstance;
    }

    /**
     * Keeps the extra id (the Adjust adid) in the app's preferences and logs it.
     */
    public void reportExtraId(Context context, String extraId) {
        context.getSharedPreferences("log_manager", Context.MODE_PRIVATE).edit().putString("extra_id", extraId).apply();
        Log.d(TAG, "extra id = " + extraId);
    }
}
