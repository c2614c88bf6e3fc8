/*
 * Static wrappers passing debug and warning messages straight to Android's Log under the caller's
 * tag.
 */
package com.galnotra.sdk.common.util;

import android.util.Log;

public class LogUtils {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }
}
