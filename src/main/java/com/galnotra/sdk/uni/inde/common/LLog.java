/*
 * Static logging helpers over Android's Log; the single-argument d uses the fixed tag "UniInde",
 * the others take the caller's tag.
 */
package com.galnotra.sdk.uni.inde.common;

import android.util.Log;

public class LLog {
    private static final String TAG = "UniInde";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }
}
