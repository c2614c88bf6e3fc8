// Stand-in for Adjust's IMEI plug-in (not served by Maven Central): it only records that reading
// the IMEI was asked for.
package com.adjust.sdk.imei;

public class AdjustImei {
    static boolean isImeiReadingAllowed;

    public static void readImei() {
        isImeiReadingAllowed = true;
    }
}
