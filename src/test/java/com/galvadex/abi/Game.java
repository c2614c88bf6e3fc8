package com.galvadex.abi;

import android.Manifest;
import android.os.Looper;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.android.billingclient.api.BillingClient;
import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.sdk.uni.inde.network.HttpsEngine;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests and the launcher: the host's part (the device, the game-server stand-in,
 * the start through the manifest's Application) and what reached C# through UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Game {
    static GameServer server;

    /**
     * The manifest's Application on a device that installed the game (robolectric.properties):
     * the manifest's normal permissions granted and the Android id set before onCreate.
     */
    public static class Installed extends GameApplication {
        @Override
        public void onCreate() {
            shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
            super.onCreate();
        }
    }

    /** Points the server setting at the stand-in, then starts the game as Android does. */
    static ActivityController<UnityPlayerActivity> start() throws Exception {
        if (server == null) {
            Map<String, String> cdkeys = new HashMap<>();
            cdkeys.put("GIFT-100", "gold:100");
            cdkeys.put("SALE-50", "discount:50;com.galvadex.gems:1");
            server = new GameServer("cdkey-token", cdkeys);
            System.setProperty(HttpsEngine.SERVER_PROPERTY, server.start());
        }
        // Android runs what the Application's onCreate queued before it launches the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        for (shadowOf(Looper.getMainLooper()).idle(); !condition.call(); shadowOf(Looper.getMainLooper()).idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Every message sent to C# so far, as "Method {json}". */
    static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            if (item.msg.startsWith("UnitySendMessage SDKManager.")) {
                messages.add(item.msg.substring("UnitySendMessage SDKManager.".length()));
            }
        }
        return messages;
    }

    /** Waits for the message and checks that it is the last one sent. */
    static void awaitSent(final String message) throws Exception {
        await(() -> sent().contains(message));
        List<String> messages = sent();
        assertTrue(messages.toString(), messages.get(messages.size() - 1).equals(message));
    }

    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @After
    public void resetSingletons() throws Exception {
        Field sdk = UniIndeSDK.class.getDeclaredField("mInstance");
        sdk.setAccessible(true);
        sdk.set(null, null);
        BillingClient.clearStore();
        Adjust.getDefaultInstance().teardown();
        AdjustFactory.teardown(RuntimeEnvironment.getApplication());
    }
}
