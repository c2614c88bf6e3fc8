/*
 * Tests the methods C# calls on UnityPlayerActivity and the forwarding of lifecycle events to
 * UnityPlayer. Calls that answer through C# return "" at once, and their result is later awaited
 * as a sent message. Query calls return their answer as a string. Environment state is changed
 * through Robolectric shadows (permissions, installed packages, installer, ANDROID_ID) to reach
 * each branch.
 */
package com.galvadex.abi;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The C# calls into the activity, and its start and lifecycle. */
public class UnityPlayerActivityTest extends Game {

    @Test
    public void lifecycleReachesUnityPlayer() throws Exception {
        ActivityController<UnityPlayerActivity> controller = start().windowFocusChanged(true);
        assertTrue(logged("UnityPlayerActivity", "onInitSuccess"));
        for (String call : new String[]{"start", "resume", "windowFocusChanged true"}) {
            assertTrue(call, logged("UnityPlayer", call));
        }
        // Memory level 5 does not reach UnityPlayer as lowMemory, but level 15 does.
        controller.get().onTrimMemory(5);
        assertFalse(logged("UnityPlayer", "lowMemory"));
        controller.get().onTrimMemory(15);
        assertTrue(logged("UnityPlayer", "lowMemory"));
        controller.newIntent(new Intent("again")).pause().stop().destroy();
        // The new intent replaces the one getIntent() returns.
        assertEquals("again", controller.get().getIntent().getAction());
        for (String call : new String[]{"newIntent", "pause", "stop", "destroy"}) {
            assertTrue(call, logged("UnityPlayer", call));
        }
    }

    @Test
    @Config(application = Application.class)
    public void initFailsWithoutTheSdksApplicationCreate() {
        Robolectric.buildActivity(UnityPlayerActivity.class).create();
        assertTrue(logged("UnityPlayerActivity", "init failed, errCode = -1"));
    }

    @Test
    public void channelLogin() throws Exception {
        UnityPlayerActivity activity = start().get();
        assertEquals("", activity.channelLogin(""));
        awaitSent("OnChannelLoginResult {\"code\":0}");
        // Without an ANDROID_ID the same login fails with -1.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        activity.channelLogin("");
        awaitSent("OnChannelLoginResult {\"code\":-1}");
    }

    @Test
    public void payIsCancelledByDefault() throws Exception {
        BillingClient.addProduct("com.galvadex.gems", BillingClient.SkuType.INAPP, "Gems", "100 gems", "$0.99");
        UnityPlayerActivity activity = start().get();
        // No paid purchase is queued, so the store reports USER_CANCELED, which reaches C# as -35.
        assertEquals("", activity.lilithPay("{\"itemId\":\"com.galvadex.gems\",\"internalItemId\":\"gems100\"}"));
        awaitSent("OnPayResult {\"code\":-35}");
    }

    @Test
    public void redeemGiftCode() throws Exception {
        UnityPlayerActivity activity = start().get();
        activity.redeemGiftCode("GIFT-100");
        awaitSent("OnGiftCodeRedeemed {\"code\":0}");
        activity.redeemGiftCode("SALE-50");
        // The second code stores a 0.5 discount for the gems SKU instead of reporting the way the
        // first did, so only a second message is waited for.
        await(() -> sent().size() == 2);
        assertEquals("0.5", activity.getSharedPreferences("discount_sharePerference", 0).getString("com.galvadex.gems", null));
        // Redeeming GIFT-100 again fails: it is logged and no third message is sent.
        activity.redeemGiftCode("GIFT-100");
        await(() -> logged("UniIndeSDK", "gift code GIFT-100 failed"));
        assertEquals(2, sent().size());
    }

    @Test
    public void externalStoragePermission() throws Exception {
        UnityPlayerActivity activity = start().get();
        activity.checkExternalStoragePermission("");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denied result gives isAllowed 0. Once the permission is granted, a fresh check answers
        // 1.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        awaitSent("OnCheckExternalStoragePermissionResult {\"isAllowed\":0}");
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.checkExternalStoragePermission("");
        awaitSent("OnCheckExternalStoragePermissionResult {\"isAllowed\":1}");
    }

    @Test
    public void showToast() throws Exception {
        start().get().showToast("hello");
        await(() -> "hello".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void queries() throws Exception {
        UnityPlayerActivity activity = start().get();
        assertEquals("google", activity.getChannel(""));
        assertEquals("1", activity.getVersionCode("google"));
        // purch1 is the same token GooglePayTest expects on the Adjust revenue event.
        assertEquals("purch1", activity.getReportToken());
        long now = System.currentTimeMillis();
        // The free timestamp is in milliseconds and within five seconds of the local clock.
        assertTrue(Math.abs(Long.parseLong(activity.getFreeTimestamp("")) - now) < 5000);

        assertEquals("false", activity.checkAPP("com.android.chrome"));
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        shadowOf(activity.getPackageManager()).installPackage(chrome);
        // checkAPP turns true only once the package is installed.
        assertEquals("true", activity.checkAPP("com.android.chrome"));

        assertEquals("true", activity.checkDebug("com.android.vending"));
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        // checkDebug answers "true" until the app's installer is the given package, then "false".
        assertEquals("false", activity.checkDebug("com.android.vending"));

        activity.scanPath("/sdcard/DCIM/shot.jpg");
        // get(0) assumes the media scan is the first broadcast the application sent in this test.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.parse("file:///sdcard/DCIM/shot.jpg"), scan.getData());
    }
}
