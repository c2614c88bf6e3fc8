/*
 * Sets up the Adjust attribution SDK from app string resources and sends game events to it, with
 * cached device identifiers added to each one. initAdjustForOnCreate has to run first. It builds
 * the config and starts Adjust, starts a one-second poll that passes the Adjust device id to
 * LogManager, and caches the Android id and MAC address that wrapEvent adds to events sent by
 * report and reportWithRevenue. reportRegister polls the isInited flag, which is set at the end of
 * initialization, before it sends a registration event. reportResume and reportPause pass activity
 * lifecycle calls on to Adjust.
 */
package com.galnotra.sdk.uni.inde.report;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.imei.AdjustImei;
import com.galnotra.sdk.logger.LogManager;
import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.sdk.uni.inde.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AdjustReporter {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static AdjustReporter adjustReporter;
    /**
     * Set to true only when the whole init path finishes. A missing resource makes init return
     * early and leaves it false, so reportRegister's poll stops after about ten seconds without
     * reporting.
     */
    private boolean isInited = false;
    private String mAndroidId;
    private String mMacAddr;
    /**
     * Adjust device id. It is filled by either the attribution listener or the polling timer,
     * whichever sees it first.
     */
    private String mAdId;
    private Timer timer;
    private Timer regTimer;
    /**
     * Names of string resources looked up through getIdentifier at init. Both must exist in the
     * app package or Adjust is never started.
     */
    private String KEY_LILITH_UNI_INDE_ADJUST_TOKEN = "lilith_sdk_report_adjust_token";
    private String KEY_LILITH_UNI_INDE_ADJUST_APP_SECRETS = "lilith_sdk_report_adjust_secrets";
    private Application mApplication;

    public static AdjustReporter getInstance() {
        if (adjustReporter == null) {
            adjustReporter = new AdjustReporter();
        }

        return adjustReporter;
    }

    public void initAdjustForOnCreate(Application application){
        if(application == null){
            return;
        }
        mApplication = application;
        
        AdjustImei.readImei();

        Resources resources = application.getResources();

        try {
            // getIdentifier returns 0 for a missing resource, and getString(0) then throws
            // Resources.NotFoundException. The catch below handles that and aborts init before
            // Adjust.onCreate runs.
            String customToken = resources.getString(
                    resources.getIdentifier(KEY_LILITH_UNI_INDE_ADJUST_TOKEN,
                            "string", application.getPackageName()));

            // The environment is fixed to production, so every event from this class goes to live
            // data.
            AdjustConfig config = new AdjustConfig(application, customToken, "production");
            config.setDelayStart(0.2);
            config.setSendInBackground(true);
            config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution attribution) {
                    mAdId = attribution.adid;
                }
            });
            config.setLogLevel(LogLevel.ERROR);

            // Looked up inside the same try block. If this resource is missing, Adjust is not
            // started even when the token was found.
            String appSecrets = resources.getString(
                    resources.getIdentifier(KEY_LILITH_UNI_INDE_ADJUST_APP_SECRETS,
                            "string", application.getPackageName()));

            // Expects at least five comma-separated longs: the secret id, then four info parts.
            // Items after the fifth are ignored. With fewer items or an unparsable number, Adjust
            // still starts, just without an app secret.
            if (!TextUtils.isEmpty(appSecrets)) {
                String[] items = appSecrets.split(",");
                if (items != null && items.length >= 5) {
                    try {
                        long secretId = Long.parseLong(items[0].trim());
                        long info1 = Long.parseLong(items[1].trim());
                        long info2 = Long.parseLong(items[2].trim());
                        long info3 = Long.parseLong(items[3].trim());
                        long info4 = Long.parseLong(items[4].trim());
                        config.setAppSecret(secretId, info1, info2, info3, info4);
                    } catch (NumberFormatException e) {
                        Log.d("adjustReport","init adjust NumberFormatException");
                        e.printStackTrace();
                    }
                }
            }


            Adjust.onCreate(config);
        } catch (Resources.NotFoundException e) {
            Log.d("adjustReport","init adjust NotFoundException");
            return;
        }

        // Runs once a second starting now. The timer is cancelled as soon as an adid is handed to
        // LogManager, or after 60 seconds.
        timer = new Timer();
        TimerTask task = new TimerTask() {
            long t0 = System.currentTimeMillis();
            public void run() {

                // Example: attribution with an adid arrives about 3 s in, so the run at that time
                // reports it and stops the timer. If no attribution arrives within 60 s, the timer
                // stops without reporting anything.
                if (Adjust.getAttribution() != null) {
                    if (mAdId == null || mAdId.isEmpty()) {
                        mAdId = Adjust.getAttribution().adid;
                    }

                    if (mAdId != null) {
                        LogManager.getInstance().reportExtraId(application.getApplicationContext(), mAdId);
                        timer.cancel();
                    } else if (System.currentTimeMillis() - t0 > 60 * 1000) {
                        timer.cancel();
                    }
                } else {
                    if (System.currentTimeMillis() - t0 > 60 * 1000) {
                        timer.cancel();
                    }
                }
            }
        };

        timer.schedule(task, 0, 1000);

        // Cached for wrapEvent. Events sent before this point carry null for both values.
        mAndroidId = Utils.getAndroidId(application);
        mMacAddr = Utils.getMacAddress(application);

        // Session callback parameters are attached to later Adjust sessions. If dap.properties is
        // missing or unreadable, getDapInfo returns null and these are skipped.
        Map<String, String> dap = getDapInfo(application);
        if (dap != null) {
            Adjust.addSessionCallbackParameter("aos_channel", dap.get("aos_channel"));
            Adjust.addSessionCallbackParameter("aos_adid", dap.get("aos_adid"));
            Adjust.addSessionCallbackParameter("game_id", dap.get("game_id"));
        }

        // getDeviceId can throw without phone-state permission. The broad catch lets init still
        // reach isInited = true.
        try {
            TelephonyManager tm = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tm == null ? null : tm.getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                Adjust.addSessionCallbackParameter("imei", deviceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("adjustReport", "init adjust successed");
        isInited = true;
    }

    /**
     * Reads three keys from assets/dap.properties. A key absent from the file maps to a null
     * value. Returns null for a null context or an IO failure, and the stream is closed in finally
     * on both paths.
     */
    public Map<String, String> getDapInfo(Context ctx) {
        if (ctx == null)
            return null;

        InputStream inputStream = null;
        try {
            inputStream = ctx.getAssets().open("dap.properties");

            Properties properties = new Properties();
            properties.load(inputStream);

            Map<String, String> map = new HashMap<String, String>();
            map.put("aos_channel", properties.getProperty("aos_channel"));
            map.put("aos_adid", properties.getProperty("aos_adid"));
            map.put("game_id", properties.getProperty("game_id"));

            return map;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns silently if the name or token is empty. The token selects the Adjust event, and the
     * game's own name travels as the callback parameter "new_event_name". Entries with an empty
     * key or value are dropped, so {"level":"5","note":""} adds only level.
     */
    public void report(String eventName, String token, Map<String, String> properties) {
        if (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(token)) {
            return;
        }

        Log.d("adjustReport","name-"+eventName+",token-"+token);

        AdjustEvent event = new AdjustEvent(token);
        event.addCallbackParameter("new_event_name", eventName);

        if (properties != null && !properties.isEmpty()) {
            Set<String> keys = properties.keySet();
            for (String key : keys) {
                String value = properties.get(key);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    event.addCallbackParameter(key, value);
                }
            }
        }

        wrapEvent(event);

        Adjust.trackEvent(event);
    }

    /**
     * Same flow as report, plus revenue, but without the debug log line.
     */
    public void reportWithRevenue(String eventName, String token, String currency,
                                  double price,
                                  Map<String, String> properties) {
        if (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(token)) {
            return;
        }

        AdjustEvent event = new AdjustEvent(token);
        event.addCallbackParameter("new_event_name", eventName);

        if (properties != null && !properties.isEmpty()) {
            Set<String> keys = properties.keySet();
            for (String key : keys) {
                String value = properties.get(key);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    event.addCallbackParameter(key, value);
                }
            }
        }

        // The currency string is passed to Adjust unchanged, together with the price.
        event.setRevenue(price, currency);

        wrapEvent(event);

        Adjust.trackEvent(event);
    }

    public void reportResume(Activity activity){
        Adjust.onResume();
    }

    public void reportPause(Activity activity){
        Adjust.onPause();
    }

    /**
     * Adds the identifiers cached at init. They are null if initAdjustForOnCreate has not run or
     * returned early.
     */
    private void wrapEvent(AdjustEvent event) {
        if (event == null) return;
        event.addCallbackParameter("android_id", mAndroidId);
        event.addCallbackParameter("mac_address", mMacAddr);
    }

    /**
     * Polls once a second for up to about ten seconds, waiting for isInited, then sends "NewReg"
     * with the current user's id. Example: if init finishes at 4 s, the run near that time reports
     * it and cancels the timer. Each call creates a new Timer and overwrites the regTimer field,
     * and each task cancels its own local copy.
     */
    public void reportRegister(final String mRegisterToken){
        final Timer regTimer = this.regTimer = new Timer();
        TimerTask regTask = new TimerTask() {
            long t0 = System.currentTimeMillis();
            public void run() {
                Log.d("adjustReport","isInited-" +isInited+",registToken-"+mRegisterToken);
                if (mRegisterToken != null && isInited) {
                    String values[] = new String[1];
                    // The id is put in a one-element array so Utils.createParameterMapFromArray
                    // can turn it into the event's parameter map.
                    values[0] = String.valueOf(UniIndeSDK.getInstance().getCurrentUser().getId());
                    AdjustReporter.this.report("NewReg", mRegisterToken, Utils.createParameterMapFromArray(values));
                    regTimer.cancel();
                }
                // After a successful report this check still runs once. Calling cancel a second
                // time is harmless.
                if (System.currentTimeMillis() - t0 > 10 * 1000) {
                    regTimer.cancel();
                }
            }
        };

        regTimer.schedule(regTask, 0, 1000);
        
    }


}
