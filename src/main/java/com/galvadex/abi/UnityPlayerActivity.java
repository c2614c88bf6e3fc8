/*
 * Hosts the Unity player for the game and declares its Android lifecycle, input and window
 * callbacks and its game-facing bridge calls (login, pay, gift codes, permissions, toasts, channel
 * and version queries) as native methods, so the Java class holds no method bodies. The static
 * block runs once, when the class loads, before any of these methods can be called.
 * UnityPlayerObserver keeps a reference to this activity and calls back into getReportToken,
 * callCSharp and finish.
 */
package com.galvadex.abi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galnotra.sdk.uni.inde.SDKType;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;
import com.unity3d.player.UnityPlayer;

import np.dcc.protect.EntryPoint;

public class UnityPlayerActivity extends Activity
{
    // Registers the native implementations of this class
    static {
        EntryPoint.stub(20);
    }

    /**
     * No Java code here assigns this, so its value comes from the native methods or from a
     * subclass.
     */
    protected UnityPlayer mUnityPlayer;
    SDKType sdkType;
    @Override protected native void onCreate (Bundle savedInstanceState);

    @Override
    protected native void onNewIntent(Intent intent);

    @Override protected native void onDestroy ();

    @Override public native void onConfigurationChanged(Configuration newConfig);

    @Override public native void onLowMemory();

    public native String channelLogin(String params);
    @Override protected native void onPause();


    @Override
    protected native void onActivityResult(int requestCode, int resultCode, Intent data);
    @Override protected native void onResume();

    @Override protected native void onStop();

    @Override protected native void onStart();

    @Override
    public native void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    @Override protected native void onRestart();

    @Override public native boolean dispatchKeyEvent(KeyEvent event);

    @Override public native void onTrimMemory(int level);

    @Override public native void onWindowFocusChanged(boolean hasFocus);

    public native String lilithPay(String params);

    
    public native String checkAPP(String params);

    public native String redeemGiftCode(String params);

    public native String checkExternalStoragePermission(String params);


    public native String showToast(String text);

    public native String ShowPrivacy(String params);


    public native String scanPath(String extension);


    public native String getFreeTimestamp(String params);

    public native String getChannel(String params);

    native String getVersionCode(String channel);

    native String checkDebug(String install_name);

    private native void initPhotoError();


    /**
     * Not assigned in Java; the native methods, such as initUniIndeSDKObserver, are the only code
     * in this class that could set it.
     */
    private UniIndeSDKObserver mObserver;
    private final static String TAG = "UnityPlayerActivity";
    private final static int UnitPrice = 600;
    /**
     * Not final and never assigned in Java, so it stays 0 unless native code sets it.
     */
    private  int CODE_FOR_WRITE_PERMISSION;//权限申请回调Id


    private native void initUniIndeSDKObserver();



    /**
     * UnityPlayerObserver skips the revenue report only when this returns the empty string.
     */
    native String getReportToken();

    // Callback C# 
    public native void callCSharp(String method, String jsonParams);


    @Override public native boolean onGenericMotionEvent(MotionEvent ev);


    @Override public native boolean onTouchEvent(MotionEvent event);

    @Override public native boolean onKeyDown(int keyCode, KeyEvent event);

    @Override public native boolean onKeyUp(int keyCode, KeyEvent event);

    /**
     * Takes the permission outcome as an int flag rather than a boolean.
     */
    private native void onCheckExternalStoragePermissionResult(int isAllowed);
}
