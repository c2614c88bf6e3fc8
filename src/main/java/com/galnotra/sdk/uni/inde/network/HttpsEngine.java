/*
 * Sends form-encoded POSTs and hands each answer back through a LilithRequestListener. The
 * caller's params are copied into a key-sorted map, optionally signed, and posted from a new
 * thread per request. The status, body and parsed JSON are then posted to the main looper, where
 * dispatchSuccess gets a parsed 200 body and dispatchFail gets everything else. Requests share no
 * state besides the main-thread Handler.
 */
package com.galnotra.sdk.uni.inde.network;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galnotra.sdk.uni.inde.BaseUniIndeProxy;
import com.galnotra.sdk.uni.inde.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts form requests to the game's servers on a background thread and answers on the main
 * thread. The system property SERVER_PROPERTY, when set, replaces scheme://host:port of every
 * request (e.g. http://127.0.0.1:8080).
 */
public class HttpsEngine {
    public static final String SERVER_PROPERTY = "uni.inde.server";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public void onCreate(Application application) {
        // Nothing to set up: each request opens its own connection.
    }

    public void postHttpRequestAsync(String scheme, String host, int port, String path, Map<String, String> params,
                                     Bundle extras, BaseUniIndeProxy.LilithRequestListener listener) {
        // The short form always signs.
        postHttpRequestAsync(scheme, host, port, path, params, extras, listener, true);
    }

    /**
     * With isSign, a "sign" parameter is added: the MD5 of the params sorted by key as k=v joined with &.
     */
    public void postHttpRequestAsync(String scheme, String host, int port, final String path, Map<String, String> params,
                                     final Bundle extras, final BaseUniIndeProxy.LilithRequestListener listener, boolean isSign) {
        // TreeMap orders the keys, so the signed text and the posted body list parameters in the
        // same key order; a null key throws here.
        final TreeMap<String, String> form = new TreeMap<>(params);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            // The signed text uses raw, unencoded values, and a null value appears as "null".
            // Example: {b=2, a=1} gives "a=1&b=2".
            body.append(body.length() == 0 ? "" : "&").append(entry.getKey()).append("=").append(entry.getValue());
        }
        if (isSign) {
            // sign is added after the text is built, so it never signs itself, and it is posted
            // along with the other parameters.
            form.put("sign", Utils.md5Make(body.toString()));
        }
        final String base = System.getProperty(SERVER_PROPERTY, scheme + "://" + host + (port == 0 ? "" : ":" + port));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the request fails before a response code is read.
                int status = -1;
                String message;
                JSONObject json = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(encode(form).getBytes("UTF-8"));
                    }
                    status = conn.getResponseCode();
                    // Codes of 400 and up read the error stream, which read treats as empty when
                    // it is null.
                    message = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
                    // Only a 200 body is parsed; other codes leave json null and end in
                    // dispatchFail with the code and the raw body.
                    if (status == 200) {
                        json = new JSONObject(message);
                    }
                } catch (IOException | JSONException e) {
                    // A connection or parse failure reports the exception text, so a malformed 200
                    // body fails with code 200.
                    message = e.toString();
                }
                final int code = status;
                final String msg = message;
                final JSONObject result = json;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            listener.dispatchSuccess(result, extras);
                        } else {
                            listener.dispatchFail(code, msg, extras);
                        }
                    }
                });
            }
        }).start();
    }

    private static String encode(Map<String, String> form) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        return out.toString("UTF-8");
    }
}
