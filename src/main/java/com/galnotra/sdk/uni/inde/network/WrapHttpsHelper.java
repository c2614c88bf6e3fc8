/*
 * Sends the SDK's HTTPS requests and turns their replies into listener callbacks: phone binding
 * and code checks, CD-key redemption with discount storage, cloud save upload and download, and an
 * image download to a file. A lazily created singleton holds the application, SDK type, debug
 * flag, app id and an HttpsEngine, all set by init, which must run before any request method. Each
 * request builds a parameter map and hands it to the engine's asynchronous post; the debug flag
 * switches host and port. Save data travels as gzip then Base64. Compression, decompression and
 * the image download run on their own threads, so callbacks can arrive off the main thread.
 */
package com.galnotra.sdk.uni.inde.network;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import com.galnotra.sdk.uni.inde.BaseUniIndeProxy;
import com.galnotra.sdk.uni.inde.SDKType;
import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.sdk.uni.inde.Utils;
import com.galnotra.sdk.uni.inde.common.CDkeyDialogResultListener;
import com.galnotra.sdk.uni.inde.common.CommonResultListener;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.model.User;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class WrapHttpsHelper {
    /**
     * Created on the first getInstance call. init writes the application and SDK type through this
     * static field, so the instance must already exist when init runs.
     */
    private static WrapHttpsHelper mWrapHttpsHelper;
    private Application mApplication;
    private SDKType sdkType;
    /**
     * Read from application metadata in init. When true, requests go to the test host on port
     * 9443.
     */
    public Boolean mIsDebug;
    public Integer mAppId;

    public static WrapHttpsHelper getInstance() {
        if (mWrapHttpsHelper == null) {
            mWrapHttpsHelper = new WrapHttpsHelper();
        }
        return mWrapHttpsHelper;
    }

    // 初始化
    public void init(Application application, SDKType type){
        mHttpsEngine = new HttpsEngine();
        mHttpsEngine.onCreate(application);


        mIsDebug = Utils.getMetaValue(application, Boolean.class, "lilith_uni_inde_debug", true);
        mAppId = Utils.getMetaValue(application, Integer.class, "lilith_uni_inde_app_id", 0);

        WrapHttpsHelper.mWrapHttpsHelper.mApplication = application;
        WrapHttpsHelper.mWrapHttpsHelper.sdkType = type;
    }


    /**
     * Returns null until init has created the engine.
     */
    public HttpsEngine getHttpEngine() {
        if (mHttpsEngine != null) {
            return mHttpsEngine;
        }
        return null;
    }


    private HttpsEngine mHttpsEngine;

    // 普通 post 请求 返回异步回调。
    public void postLilithRequest(String path,
                                   Map<String, String> params,
                                   Bundle extras, final BaseUniIndeProxy.LilithRequestListener listener) {
        // In debug mode this goes to the test host on port 9443. Otherwise the other host is used
        // with port 0, whose handling is left to the engine.
        mHttpsEngine.postHttpRequestAsync("https", mIsDebug ? "apptest.gameserver.example" : "single.gameserver.example",
                mIsDebug ? 9443 : 0,
                path, params, extras, listener);
    }

    /**
     * Private overload that passes the isSign flag to the engine. The cloud save upload calls it
     * with false.
     */
    private void postLilithRequest(String path,
                                   Map<String, String> params,
                                   Bundle extras, final BaseUniIndeProxy.LilithRequestListener listener, boolean isSign) {
        mHttpsEngine.postHttpRequestAsync("https", mIsDebug ? "apptest.gameserver.example" : "single.gameserver.example",
                mIsDebug ? 9443 : 0,
                path, params, extras, listener, isSign);
    }

    /**
     * CD-key requests always use their own host on port 0, whatever the debug flag. They carry a
     * sig parameter built by getSign.
     */
    private void postCdkeyLilithRequest(String path,Map<String, String> params,
                                   Bundle extras, final BaseUniIndeProxy.LilithRequestListener listener) {
        mHttpsEngine.postHttpRequestAsync("https", "cdkey.gameserver.example",0,
                path, params, extras, listener);
    }
    /**
     * 手机号绑定 验证码发送
     * **/
    public void postPhoneNumRequest(String phoneNum, final IDialogResultListener<String> mIDialogResultListener){

        Map<String, String> params = new HashMap<>();
        params.put("plat", sdkType.getName());
        params.put("app_id", String.valueOf(mAppId));
        // plat_uid falls back to the Android id while the user has no id.
        params.put("plat_uid", User.getInstance().getId() == null ? Utils.getAndroidId(mApplication) : User.getInstance().getId());
        params.put("android_id", Utils.getAndroidId(mApplication));
        params.put("phone", phoneNum);
        params.put("os_type", "1");

        postLilithRequest("/bind/send_code", params, null,
                new BaseUniIndeProxy.LilithRequestListener() {
                    @Override
                    protected void onSuccess(JSONObject jsonObject, Bundle extras) {
                        mIDialogResultListener.onDataResult(jsonObject.optString("result"));
                    }

                    @Override
                    protected void onFail(int errorCode, String msg, Bundle extras) {
                        // Failures arrive through the same callback as successes, as the error
                        // code in string form. The listener has to tell a result from a code by
                        // its value.
                        mIDialogResultListener.onDataResult(""+errorCode);
                    }
                }
        );
    }

    /**
     * 验证码校验
     * **/
    public void postVerificationCodeRequest(String phoneNumber, String code,final IDialogResultListener<String> mIDialogResultListener){
        Map<String, String> params = new HashMap<>();
        params.put("plat", sdkType.getName());
        params.put("plat_uid", User.getInstance().getId() == null ? Utils.getAndroidId(mApplication) : User.getInstance().getId());
        params.put("app_id", String.valueOf(mAppId));
        params.put("phone", phoneNumber);
        params.put("code", code);
        params.put("os_type", "1");
        params.put("android_id", Utils.getAndroidId(mApplication));

        postLilithRequest("/bind/verify_code", params, null,
                new BaseUniIndeProxy.LilithRequestListener() {
                    @Override
                    protected void onSuccess(JSONObject jsonObject, Bundle extras) {
                        String result = jsonObject.optString("result");
                        // When the result field is missing, optString yields an empty string, and
                        // that is forwarded unchanged.
                        if(result.equals("success")){
                            mIDialogResultListener.onDataResult("success");
                        }else {
                            mIDialogResultListener.onDataResult(result);
                        }
                    }

                    @Override
                    protected void onFail(int errorCode, String msg, Bundle extras) {
                        mIDialogResultListener.onDataResult(""+errorCode);
                    }
                }
        );
    }



    /**
     * cdkey请求
     */
    public void postCDKeyCodeRequest(String cdkey, final CDkeyDialogResultListener cDkeyDialogResultListener){
        String player_uuid = User.getInstance().getId() == null ? Utils.getAndroidId(mApplication) : User.getInstance().getId();
        // For example, app id 123 and user id abc give the player_uuid 123*1*1*abc.
        player_uuid = mAppId+"*1*1*" + player_uuid;
        Map<String, String> params = new HashMap<>();
        params.put("os_type", "1");
        params.put("channel_id", UniIndeSDK.getInstance().getChannelID(mApplication));
        params.put("player_uuid", player_uuid);
        params.put("app_id", String.valueOf(mAppId));
        params.put("openid_create_time", "" + System.currentTimeMillis());
        params.put("roleid_create_time", "" + System.currentTimeMillis());
        params.put("cdkey", cdkey);
        String token = Utils.getMetaValue(mApplication, String.class, "lilith_uni_inde_sdk_cdkey_token");
        // The signature covers every parameter above plus the token from metadata. sig is added
        // after signing, so it is not part of the signed string.
        String sign = getSign(params, token);
        params.put("sig", sign);

        postCdkeyLilithRequest("/cdkey/cp/consume", params, null, new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject jsonObject, Bundle extras) {
                if(jsonObject != null && jsonObject.optString("result").equals("success")){
                    String  rewards = jsonObject.optString("reward");

                    // A discount reward has the form discount:N;productId:…. For example,
                    // discount:80;item42:1 gives discount 80 and product item42, stored as 0.8
                    // under the key item42. Any other reward is passed to the callback as text.
                    if(rewards.startsWith("discount")){
                        String[] parts = rewards.split(";");
                        String discount = parts[0].split(":")[1];
                        String productId = parts[1].split(":")[0];
                        int discountInt = Integer.valueOf(discount);
                        // The cast comes before the division, so 80 becomes 0.8 rather than
                        // integer 0.
                        double discountValue = (double) discountInt/100;
                        SharedPreferences discountPreferences = mApplication.getSharedPreferences(
                                "discount_sharePerference",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = discountPreferences.edit();
                        editor.putString(productId, ""+ discountValue);
                        editor.apply();
                        // A stored discount reports (true, true, 0, ""). A non-discount success
                        // instead reports (true, false, 0, reward).
                        cDkeyDialogResultListener.itemIdCheckCallBack(true,true,0,"");
                    }
                    else {
                        cDkeyDialogResultListener.itemIdCheckCallBack(true,false,0,rewards);
                    }

                }else {
                    // A null body or a non-success result reports code -1 with an empty message.
                    cDkeyDialogResultListener.itemIdCheckCallBack(false,false,-1,"");
                }

            }

            @Override
            protected void onFail(int errorCode, String msg, Bundle extras) {
                // A transport failure passes the engine's error code and message.
                cDkeyDialogResultListener.itemIdCheckCallBack(false,false,errorCode,msg);

            }
        });
    }


    /**
     * 手机号绑定，查询手机号请求
     *
     * */
    public void isPhoneLinkedRequest(final IDialogResultListener<Boolean> iDialogResultListener){

        Map<String, String> params = new HashMap<>();
        // Unlike the bind and verify calls, this query sends no plat_uid or phone. The lookup uses
        // only the platform, app id and Android id.
        params.put("plat", sdkType.getName());


        params.put("app_id", String.valueOf(mAppId));
        params.put("android_id", Utils.getAndroidId(mApplication));
        params.put("os_type", "1");

        postLilithRequest("/bind/query_phone", params, null,
                new BaseUniIndeProxy.LilithRequestListener() {
                    @Override
                    protected void onSuccess(JSONObject jsonObject, Bundle extras) {
                        String result = jsonObject.optString("result");
                        if(result.equals("success")){
                            iDialogResultListener.onDataResult(true);
                        }else {
                            iDialogResultListener.onDataResult(false);
                        }

                    }

                    @Override
                    protected void onFail(int errorCode, String msg, Bundle extras) {
                        // A failed request reports false, the same value as a phone that is not
                        // linked.
                        iDialogResultListener.onDataResult(false);
                    }
                }
        );
    }



    /**
     * 预先加载云存档
     */
    public void onGameStartLoadSave(final CommonResultListener<Boolean> commonResultListener){
        Map<String, String> params = new HashMap<>();
        params.put("plat", sdkType.getName());
        params.put("app_id", String.valueOf(mAppId));
        params.put("android_id", Utils.getAndroidId(mApplication));
        params.put("os_type", "1");
        postLilithRequest("/record/download", params, null, new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject jsonObject, Bundle extras) {
                String result = jsonObject.optString("result");
                if(result.equals("success")){
                    // The record is Base64 text of gzip data, the reverse of saveGameInfoToServer.
                    // uncompress reports an empty string for a missing record or a decode error,
                    // and that is passed on as false with no save.
                    String record = jsonObject.optString("record");
                    //解压数据
                    uncompress(record, new IDialogResultListener<String>() {

                        @Override
                        public void onDataResult(String result) {
                            if (result.isEmpty()){
                                commonResultListener.onDataResult(false,"");
                            }else {
                                commonResultListener.onDataResult(true,result);
                            }
                        }
                    });
                }else {
                    commonResultListener.onDataResult(false,"");
                }
            }

            @Override
            protected void onFail(int errorCode, String msg, Bundle extras) {

                // A transport failure reports false with the text "false", not the empty string
                // used when there is no save.
                commonResultListener.onDataResult(false,"false");
            }
        });
    }


    /**
     * 存储游戏数据到云端
     * */
    public void saveGameInfoToServer(String gameInfo,final IDialogResultListener<Boolean> iDialogResultListener) {

        Map<String, String> params = new HashMap<>();
        // A one-element array lets both threads share the compressed string. An empty value means
        // compression has not finished.
        final String[] outStr = {""};
        new Thread(new Runnable(){
            @Override
            public void run() {
                synchronized (WrapHttpsHelper.class){
                    try {
                        // The loop re-checks the string after each wake-up. If the notify comes
                        // before this thread waits, the string is already set and no wait happens.
                        // After a spurious wake-up, the thread goes back to waiting.
                        while (outStr[0].isEmpty()) {
                            WrapHttpsHelper.class.wait();//等待压缩线程完成后唤醒
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Parameters are filled only once the compressed record exists, and the upload is
                // then posted with signing turned off.
                params.put("plat", sdkType.getName());
                params.put("app_id", String.valueOf(mAppId));
                params.put("android_id", Utils.getAndroidId(mApplication));
                params.put("os_type", "1");
                params.put("record",outStr[0]);
                postLilithRequest("/record/upload", params, null, new BaseUniIndeProxy.LilithRequestListener(){
                    @Override
                    protected void onSuccess(JSONObject jsonObject, Bundle extras) {
                        String result = jsonObject.optString("result");
                        if(result.equals("success")){
                            iDialogResultListener.onDataResult(true);
                        }else {
                            iDialogResultListener.onDataResult(false);
                        }
                    }

                    @Override
                    protected void onFail(int errorCode, String msg, Bundle extras) {
                        iDialogResultListener.onDataResult(false);
                    }
                }, false);

            }
        }).start();

        //启动压缩数据线程
        new Thread(new Runnable(){
            @Override
            public void run() {
                //压缩数据
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // getBytes uses the platform default charset. Closing the gzip stream writes its
                // trailer, so the byte array is complete only after the finally block.
                GZIPOutputStream gzip = null;
                try {
                    gzip = new GZIPOutputStream(byteArrayOutputStream);
                    gzip.write(gameInfo.getBytes());
                }catch (IOException e) {
                    e.printStackTrace();
                }finally {
                   if(gzip!=null){
                       try {
                           gzip.close();
                       } catch (IOException e) {
                           e.printStackTrace();
                       }
                   }
                }
                // The string is set under the same class lock the upload thread waits on.
                // notifyAll sits in finally, so waiting threads are woken even if encoding throws.
                synchronized (WrapHttpsHelper.class){//压缩完成后唤醒上传线程
                        try {
                            //转换base64
                            outStr[0] = new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }finally {
                            WrapHttpsHelper.class.notifyAll();
                        }

                }
            }
        }).start();

    }


    /**
     * 从cdn加载图片
     * **/
    public void loadImageFromCDN(String imageUrl, String path, final CommonResultListener<Boolean> commonResultListener){
        // Runs on a new thread. Where the callback is invoked, it runs on that thread and receives
        // true or false with the target path.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //取得图片的URL
                            URL url = new URL(imageUrl);
                            //打开连接 建立与服务器端之间的网络连接（这里我用的就是HttpURLConnection）
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            //请求方式为GET(默认为GET，一般还有post,put之类的)
                            conn.setRequestMethod("GET");
                            //连接超时时间为5秒
                            conn.setConnectTimeout(5000);
                            //获得数据的字节输入流
                            InputStream is = conn.getInputStream();
                            //服务器返回的状态码为200时就是成功
                            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                                //创建字节输出流对象（用来输出数据）
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                //创建字节(数组)  用来存储每次读取到的图片数据
                                byte[] buff = new byte[1024];
                                //每次读取的字节的长度，若为-1 则读取完毕
                                int len = 0;
                                //开始读取数据
                                while((len = is.read(buff)) != -1){
                                    //根据读取的长度写入到bos对象中
                                    bos.write(buff, 0, len);
                                }
                                //数据读取完毕后，关闭相关的流
                                bos.close();
                                is.close();
                                //返回一个字节数组（这个数组中保存的就是图片数据了）
                                byte[] b = bos.toByteArray();
                                // 存储文件
                                Bitmap bitmap = BitmapFactory.decodeByteArray(b,0,b.length);
                                // The file is opened, and so created or emptied, before the bitmap
                                // is checked. A failed decode therefore still leaves a file at the
                                // path.
                                File bmpFile = new File(path);
                                FileOutputStream fos = new FileOutputStream(bmpFile);
                                BufferedOutputStream bos1 = new BufferedOutputStream(fos);
                                if(bitmap == null){
                                    bos1.close();
                                    commonResultListener.onDataResult(false,path);
                                    return;
                                }
                                // The image is re-encoded as JPEG at quality 100, whatever format
                                // was downloaded.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos1);
                                bos1.flush();
                                bos1.close();
                                commonResultListener.onDataResult(true,path);
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            // A malformed URL reports false.
                            commonResultListener.onDataResult(false,path);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // I/O errors, including a connect that exceeds the 5 second timeout,
                            // report false.
                            commonResultListener.onDataResult(false,path);
                        }
                    }
                }).start();

    }


    /**
     * The TreeMap sorts the keys, which are joined as key=value with & and the trailing & removed.
     * The token is appended with no separator before hashing with Utils.md5Make. For example,
     * {b=2, a=1} with token T gives the string a=1&b=2T.
     */
    private String getSign(Map<String, String> params, String accessToken) {



        TreeMap<String, String> paramsTreemap = new TreeMap<String, String>();

        paramsTreemap.putAll(params);

        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<String, String>> entries = paramsTreemap.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key).append("=").append(value).append("&");
        }
        // This guard matters because, for an empty map, deleteCharAt(-1) on the empty builder
        // would throw.
        if(!paramsTreemap.isEmpty()) {
            sb.deleteCharAt(sb.length() - 1);
        }

        sb.append(accessToken);
        return Utils.md5Make(sb.toString());
    }


    /**
     * Null or empty input calls back at once on the caller's thread with an empty string. Any
     * other input is Base64-decoded and gunzipped on a new thread, which calls back with the UTF-8
     * text, or with an empty string after an I/O error.
     */
    public static void uncompress(String str, final IDialogResultListener<String> iDialogResultListener) {
        if (str == null || str.length() == 0) {
            iDialogResultListener.onDataResult("");
            return;
        }

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        byte[] compressed = Base64.decode(str,Base64.DEFAULT);

                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        ByteArrayInputStream in = new ByteArrayInputStream(compressed);
                        GZIPInputStream ginzip = null;
                        try {
                            ginzip = new GZIPInputStream(in);
                            byte[] buffer = new byte[256];
                            int offset = -1;
                            // read returns -1 at the end of the stream; a return of 0 writes
                            // nothing and the loop continues.
                            while ((offset = ginzip.read(buffer)) >= 0) {
                                out.write(buffer, 0, offset);
                            }
                            String decompressed = out.toString("UTF-8");

                            iDialogResultListener.onDataResult(decompressed);
                        } catch (IOException e) {
                            e.printStackTrace();
                            iDialogResultListener.onDataResult("");
                        }

                    }
                }).start();

    }



}
