/*
 * Static device and data helpers: the system language, Android id and Wi-Fi MAC for request
 * parameters, index-keyed maps, typed reads of the app's manifest meta-data, and the MD5 used to
 * sign requests.
 */
package com.galnotra.sdk.uni.inde;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Utils {

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Returns an empty string when the Wi-Fi service is unavailable.
        return wifiManager == null ? "" : wifiManager.getConnectionInfo().getMacAddress();
    }

    /**
     * One entry per element, keyed by its position ("0", "1", ...).
     */
    public static Map<String, String> createParameterMapFromArray(String[] values) {
        Map<String, String> map = new HashMap<>();
        // Example: {"a", "b"} gives {"0"="a", "1"="b"}; an empty array gives an empty map.
        for (int i = 0; i < values.length; i++) {
            map.put(String.valueOf(i), values[i]);
        }
        return map;
    }

    /**
     * The application's meta-data value for key, or defaultValue when it is absent or of another type.
     */
    public static <T> T getMetaValue(Context context, Class<T> clazz, String key, T defaultValue) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Missing meta-data or a missing key gives null, which isInstance rejects, so the
            // default comes back.
            Object value = metaData == null ? null : metaData.get(key);
            // Example: an int stored under key but read with String.class fails isInstance and
            // returns defaultValue.
            return clazz.isInstance(value) ? clazz.cast(value) : defaultValue;
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }

    public static <T> T getMetaValue(Context context, Class<T> clazz, String key) {
        // Null default, so absent or mistyped values come back as null.
        return getMetaValue(context, clazz, key, null);
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes.
     */
    public static String md5Make(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // "%02x" writes each byte as two digits, treating negatives as unsigned, so the
                // result is always 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
