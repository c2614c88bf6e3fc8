/*
 * Tests WrapHttpsHelper's requests to the game's test server and to a local image host, using the
 * helper instance the SDK set up in start(). Both listener kinds append to one results list in
 * callback order. awaitResults compares the list's whole string form, so each step expects the
 * full history so far. The last test repoints HttpsEngine.SERVER_PROPERTY to force failures and
 * restores it afterwards.
 */
package com.galvadex.abi;

import android.graphics.Bitmap;

import com.galnotra.sdk.uni.inde.common.CommonResultListener;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.network.HttpsEngine;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The SDK's calls to the game's servers, through WrapHttpsHelper as the SDK initialises it. */
public class WrapHttpsHelperTest extends Game {
    private static final String PHONE = "13800000000";
    /**
     * Shared by both listener kinds. Its toString gives "[a, b]", which is the string awaitResults
     * compares.
     */
    private final List<Object> results = new ArrayList<>();

    private <T> IDialogResultListener<T> result() {
        return new IDialogResultListener<T>() {
            @Override
            public void onDataResult(T result) {
                results.add(result);
            }
        };
    }

    private <T> CommonResultListener<T> commonResult() {
        return new CommonResultListener<T>() {
            @Override
            public void onDataResult(T result, String message) {
                // Records "result message", so an empty message leaves a trailing space, e.g.
                // "false ".
                results.add(result + " " + message);
            }
        };
    }

    private void awaitResults(String expected) throws Exception {
        await(() -> results.toString().equals(expected));
    }

    @Test
    public void phoneBinding() throws Exception {
        start();
        WrapHttpsHelper helper = WrapHttpsHelper.getInstance();
        helper.postPhoneNumRequest(PHONE, result());
        awaitResults("[success]");
        // A wrong code fails and leaves the phone unlinked, as the next check shows with false.
        helper.postVerificationCodeRequest(PHONE, "wrong", result());
        awaitResults("[success, fail]");
        helper.isPhoneLinkedRequest(result());
        awaitResults("[success, fail, false]");
        // server.codes holds the code the server issued for this phone, so this check succeeds and
        // links it.
        helper.postVerificationCodeRequest(PHONE, server.codes.get(PHONE), result());
        awaitResults("[success, fail, false, success]");
        helper.isPhoneLinkedRequest(result());
        awaitResults("[success, fail, false, success, true]");
    }

    @Test
    public void cloudSaveRoundTrip() throws Exception {
        start();
        String save = "{\"level\":12,\"name\":\"勇者\"}";
        WrapHttpsHelper.getInstance().onGameStartLoadSave(commonResult());
        // With no save on the server yet, loading gives false and an empty message.
        awaitResults("[false ]");
        WrapHttpsHelper.getInstance().saveGameInfoToServer(save, result());
        awaitResults("[false , true]");
        WrapHttpsHelper.getInstance().onGameStartLoadSave(commonResult());
        // The second load returns the exact JSON saved, including the non-ASCII name.
        awaitResults("[false , true, true " + save + "]");
    }

    @Test
    public void loadImageFromCDNSavesAJpeg() throws Exception {
        start();
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 takes a free port; getAddress().getPort() below gives the one actually bound.
        HttpServer cdn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cdn.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        cdn.start();
        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.jpg");
        try {
            WrapHttpsHelper.getInstance().loadImageFromCDN("http://127.0.0.1:" + cdn.getAddress().getPort() + "/logo.png",
                    saved.getPath(), commonResult());
            awaitResults("[true " + saved.getPath() + "]");
        } finally {
            // Stopped in finally so the server is closed even when the wait fails.
            cdn.stop(0);
        }
        try (FileInputStream in = new FileInputStream(saved)) {
            // The served image is a PNG but the saved file starts with FF D8, the JPEG
            // start-of-image marker, so the helper re-encodes it.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void failedRequestsReachTheFailureCallbacks() throws Exception {
        start();
        String base = System.getProperty(HttpsEngine.SERVER_PROPERTY);
        try {
            // Changing the property between calls changes the target, so the base URL is read per
            // request. This path gives 404, and the status code reaches the listener.
            System.setProperty(HttpsEngine.SERVER_PROPERTY, base + "/missing");
            WrapHttpsHelper.getInstance().postPhoneNumRequest(PHONE, result());
            awaitResults("[404]");
            // Port 1 refuses the connection, and the failure reaches each listener as false.
            System.setProperty(HttpsEngine.SERVER_PROPERTY, "http://127.0.0.1:1");
            WrapHttpsHelper.getInstance().isPhoneLinkedRequest(result());
            awaitResults("[404, false]");
            WrapHttpsHelper.getInstance().onGameStartLoadSave(commonResult());
            awaitResults("[404, false, false false]");
            WrapHttpsHelper.getInstance().loadImageFromCDN(base + "/logo.png", "logo.jpg", commonResult());
            awaitResults("[404, false, false false, false logo.jpg]");
        } finally {
            // Restored so later tests reach the real test server.
            System.setProperty(HttpsEngine.SERVER_PROPERTY, base);
        }
    }
}
