// Stand-in for Adjust's IMEI plug-in (not served by Maven Central): reading the IMEI is left to
// the device, so asking for it does nothing here.
package com.adjust.sdk.imei;

public class AdjustImei {
    public static void readImei() {
    }
}
