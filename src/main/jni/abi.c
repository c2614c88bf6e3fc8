/*
 * Bodies of UnityPlayerActivity's native methods, bound by JNI by their names. EntryPoint.stub
 * loads this library when the activity's class loads. Work that must run on the UI thread goes
 * through the SDK's Java methods.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <sys/time.h>

#define ACTIVITY "com/galvadex/abi/UnityPlayerActivity"
#define SDK "com/galnotra/sdk/uni/inde/UniIndeSDK"
#define PLAYER "com/unity3d/player/UnityPlayer"
#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_galvadex_abi_UnityPlayerActivity_##name

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static void void_call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, obj, method(env, obj, name, sig), args);
    va_end(args);
}

static jobject obj_call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jobject result = (*env)->CallObjectMethodV(env, obj, method(env, obj, name, sig), args);
    va_end(args);
    return result;
}

static jint int_call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jint result = (*env)->CallIntMethodV(env, obj, method(env, obj, name, sig), args);
    va_end(args);
    return result;
}

/* Calls android.app.Activity's own implementation, as super.name(...) does. */
static void call_super(JNIEnv *env, jobject self, const char *name, const char *sig, ...) {
    jclass activity = (*env)->FindClass(env, "android/app/Activity");
    va_list args;
    va_start(args, sig);
    (*env)->CallNonvirtualVoidMethodV(env, self, activity, (*env)->GetMethodID(env, activity, name, sig), args);
    va_end(args);
}

static jfieldID field(JNIEnv *env, const char *name, const char *sig) {
    return (*env)->GetFieldID(env, (*env)->FindClass(env, ACTIVITY), name, sig);
}

static jobject player(JNIEnv *env, jobject self) {
    return (*env)->GetObjectField(env, self, field(env, "mUnityPlayer", "L" PLAYER ";"));
}

static jobject sdk(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, SDK);
    return (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "getInstance", "()L" SDK ";"));
}

static jobject package_manager(JNIEnv *env, jobject self) {
    return obj_call(env, self, "getPackageManager", "()Landroid/content/pm/PackageManager;");
}

static jobject package_name(JNIEnv *env, jobject self) {
    return obj_call(env, self, "getPackageName", "()Ljava/lang/String;");
}

static jboolean inject(JNIEnv *env, jobject self, jobject event) {
    jobject p = player(env, self);
    return (*env)->CallBooleanMethod(env, p, method(env, p, "injectEvent", "(Landroid/view/InputEvent;)Z"), event);
}

static jstring empty(JNIEnv *env) {
    return (*env)->NewStringUTF(env, "");
}

NATIVE(void, initPhotoError)(JNIEnv *env, jobject self) {
    jclass builder = (*env)->FindClass(env, "android/os/StrictMode$VmPolicy$Builder");
    jobject b = (*env)->NewObject(env, builder, (*env)->GetMethodID(env, builder, "<init>", "()V"));
    jobject policy = obj_call(env, b, "build", "()Landroid/os/StrictMode$VmPolicy;");
    jclass strict = (*env)->FindClass(env, "android/os/StrictMode");
    (*env)->CallStaticVoidMethod(env, strict,
            (*env)->GetStaticMethodID(env, strict, "setVmPolicy", "(Landroid/os/StrictMode$VmPolicy;)V"), policy);
}

NATIVE(void, initUniIndeSDKObserver)(JNIEnv *env, jobject self) {
    jclass cls = (*env)->FindClass(env, "com/galvadex/abi/UnityPlayerObserver");
    jobject observer = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(L" ACTIVITY ";)V"), self);
    (*env)->SetObjectField(env, self, field(env, "mObserver", "Lcom/galnotra/sdk/uni/inde/observer/UniIndeSDKObserver;"), observer);
    void_call(env, sdk(env), "addObserver", "(Lcom/galnotra/sdk/uni/inde/observer/UniIndeSDKObserver;)V", observer);
}

NATIVE(void, onCreate)(JNIEnv *env, jobject self, jobject savedInstanceState) {
    call_super(env, self, "onCreate", "(Landroid/os/Bundle;)V", savedInstanceState);
    Java_com_galvadex_abi_UnityPlayerActivity_initPhotoError(env, self);
    jclass cls = (*env)->FindClass(env, PLAYER);
    jobject p = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Landroid/content/Context;)V"), self);
    (*env)->SetObjectField(env, self, field(env, "mUnityPlayer", "L" PLAYER ";"), p);
    void_call(env, self, "setContentView", "(Landroid/view/View;)V", p);
    (*env)->CallBooleanMethod(env, p, method(env, p, "requestFocus", "()Z"));
    (*env)->SetObjectField(env, self, field(env, "sdkType", "Lcom/galnotra/sdk/uni/inde/SDKType;"),
            obj_call(env, sdk(env), "getSDKType", "()Lcom/galnotra/sdk/uni/inde/SDKType;"));
    Java_com_galvadex_abi_UnityPlayerActivity_initUniIndeSDKObserver(env, self);
    void_call(env, sdk(env), "onGameStart", "(Landroid/app/Activity;)V", self);
}

NATIVE(void, onNewIntent)(JNIEnv *env, jobject self, jobject intent) {
    call_super(env, self, "onNewIntent", "(Landroid/content/Intent;)V", intent);
    void_call(env, self, "setIntent", "(Landroid/content/Intent;)V", intent);
    void_call(env, player(env, self), "newIntent", "(Landroid/content/Intent;)V", intent);
}

/* Lifecycle calls that go to super, then to the UnityPlayer member of the given name. */
#define LIFECYCLE(name, member) \
    NATIVE(void, name)(JNIEnv *env, jobject self) { \
        call_super(env, self, #name, "()V"); \
        void_call(env, player(env, self), member, "()V"); \
    }

LIFECYCLE(onDestroy, "destroy")
LIFECYCLE(onStart, "start")
LIFECYCLE(onStop, "stop")
LIFECYCLE(onLowMemory, "lowMemory")

NATIVE(void, onRestart)(JNIEnv *env, jobject self) {
    call_super(env, self, "onRestart", "()V");
}

NATIVE(void, onPause)(JNIEnv *env, jobject self) {
    call_super(env, self, "onPause", "()V");
    void_call(env, player(env, self), "pause", "()V");
    void_call(env, sdk(env), "onPause", "(Landroid/app/Activity;)V", self);
}

NATIVE(void, onResume)(JNIEnv *env, jobject self) {
    call_super(env, self, "onResume", "()V");
    void_call(env, player(env, self), "resume", "()V");
    void_call(env, sdk(env), "onResume", "(Landroid/app/Activity;)V", self);
}

NATIVE(void, onActivityResult)(JNIEnv *env, jobject self, jint requestCode, jint resultCode, jobject data) {
    call_super(env, self, "onActivityResult", "(IILandroid/content/Intent;)V", requestCode, resultCode, data);
    void_call(env, sdk(env), "onActivityResult", "(Landroid/app/Activity;IILandroid/content/Intent;)V",
            self, requestCode, resultCode, data);
}

NATIVE(void, onConfigurationChanged)(JNIEnv *env, jobject self, jobject newConfig) {
    call_super(env, self, "onConfigurationChanged", "(Landroid/content/res/Configuration;)V", newConfig);
    void_call(env, player(env, self), "configurationChanged", "(Landroid/content/res/Configuration;)V", newConfig);
}

NATIVE(void, onTrimMemory)(JNIEnv *env, jobject self, jint level) {
    call_super(env, self, "onTrimMemory", "(I)V", level);
    if (level == 15) { /* ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL */
        void_call(env, player(env, self), "lowMemory", "()V");
    }
}

NATIVE(void, onWindowFocusChanged)(JNIEnv *env, jobject self, jboolean hasFocus) {
    call_super(env, self, "onWindowFocusChanged", "(Z)V", hasFocus);
    void_call(env, player(env, self), "windowFocusChanged", "(Z)V", hasFocus);
}

NATIVE(jboolean, dispatchKeyEvent)(JNIEnv *env, jobject self, jobject event) {
    if (int_call(env, event, "getAction", "()I") == 2) { /* KeyEvent.ACTION_MULTIPLE */
        return inject(env, self, event);
    }
    jclass activity = (*env)->FindClass(env, "android/app/Activity");
    return (*env)->CallNonvirtualBooleanMethod(env, self, activity,
            (*env)->GetMethodID(env, activity, "dispatchKeyEvent", "(Landroid/view/KeyEvent;)Z"), event);
}

NATIVE(jboolean, onKeyDown)(JNIEnv *env, jobject self, jint keyCode, jobject event) {
    return inject(env, self, event);
}

NATIVE(jboolean, onKeyUp)(JNIEnv *env, jobject self, jint keyCode, jobject event) {
    return inject(env, self, event);
}

NATIVE(jboolean, onTouchEvent)(JNIEnv *env, jobject self, jobject event) {
    return inject(env, self, event);
}

NATIVE(jboolean, onGenericMotionEvent)(JNIEnv *env, jobject self, jobject event) {
    return inject(env, self, event);
}

NATIVE(void, callCSharp)(JNIEnv *env, jobject self, jstring method, jstring jsonParams) {
    jclass cls = (*env)->FindClass(env, PLAYER);
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "UnitySendMessage",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, "SDKManager"), method, jsonParams);
}

NATIVE(void, onCheckExternalStoragePermissionResult)(JNIEnv *env, jobject self, jint isAllowed) {
    char json[32];
    snprintf(json, sizeof json, "{\"isAllowed\":%d}", (int) isAllowed);
    Java_com_galvadex_abi_UnityPlayerActivity_callCSharp(env, self,
            (*env)->NewStringUTF(env, "OnCheckExternalStoragePermissionResult"), (*env)->NewStringUTF(env, json));
}

NATIVE(void, onRequestPermissionsResult)(JNIEnv *env, jobject self, jint requestCode, jobjectArray permissions, jintArray grantResults) {
    call_super(env, self, "onRequestPermissionsResult", "(I[Ljava/lang/String;[I)V", requestCode, permissions, grantResults);
    if (requestCode == (*env)->GetIntField(env, self, field(env, "CODE_FOR_WRITE_PERMISSION", "I"))) {
        jint result = -1; /* PackageManager.PERMISSION_DENIED */
        if ((*env)->GetArrayLength(env, grantResults) > 0) {
            (*env)->GetIntArrayRegion(env, grantResults, 0, 1, &result);
        }
        Java_com_galvadex_abi_UnityPlayerActivity_onCheckExternalStoragePermissionResult(env, self, result == 0 ? 1 : 0);
    }
}

NATIVE(jstring, channelLogin)(JNIEnv *env, jobject self, jstring params) {
    void_call(env, sdk(env), "login", "(Landroid/app/Activity;)V", self);
    return empty(env);
}

NATIVE(jstring, lilithPay)(JNIEnv *env, jobject self, jstring params) {
    jclass cls = (*env)->FindClass(env, "com/galnotra/sdk/uni/inde/model/PayRequest");
    jobject request = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "fromJSON",
            "(Ljava/lang/String;)Lcom/galnotra/sdk/uni/inde/model/PayRequest;"), params);
    void_call(env, sdk(env), "pay", "(Landroid/app/Activity;Lcom/galnotra/sdk/uni/inde/model/PayRequest;)V", self, request);
    return empty(env);
}

NATIVE(jstring, redeemGiftCode)(JNIEnv *env, jobject self, jstring params) {
    void_call(env, sdk(env), "redeemGiftCode", "(Ljava/lang/String;)V", params);
    return empty(env);
}

NATIVE(jstring, ShowPrivacy)(JNIEnv *env, jobject self, jstring params) {
    void_call(env, sdk(env), "showProtocol", "(Landroid/app/Activity;)V", self);
    return empty(env);
}

NATIVE(jstring, showToast)(JNIEnv *env, jobject self, jstring text) {
    void_call(env, sdk(env), "showToast", "(Landroid/app/Activity;Ljava/lang/String;)V", self, text);
    return empty(env);
}

NATIVE(jstring, checkExternalStoragePermission)(JNIEnv *env, jobject self, jstring params) {
    jstring permission = (*env)->NewStringUTF(env, "android.permission.WRITE_EXTERNAL_STORAGE");
    if (int_call(env, self, "checkSelfPermission", "(Ljava/lang/String;)I", permission) == 0) {
        Java_com_galvadex_abi_UnityPlayerActivity_onCheckExternalStoragePermissionResult(env, self, 1);
    } else {
        jobjectArray permissions = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), permission);
        void_call(env, self, "requestPermissions", "([Ljava/lang/String;I)V", permissions,
                (*env)->GetIntField(env, self, field(env, "CODE_FOR_WRITE_PERMISSION", "I")));
    }
    return empty(env);
}

NATIVE(jstring, checkAPP)(JNIEnv *env, jobject self, jstring params) {
    obj_call(env, package_manager(env, self), "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;", params, 0);
    if ((*env)->ExceptionCheck(env)) { /* NameNotFoundException: not installed */
        (*env)->ExceptionClear(env);
        return (*env)->NewStringUTF(env, "false");
    }
    return (*env)->NewStringUTF(env, "true");
}

NATIVE(jstring, getChannel)(JNIEnv *env, jobject self, jstring params) {
    return obj_call(env, sdk(env), "getChannelID", "(Landroid/content/Context;)Ljava/lang/String;", self);
}

NATIVE(jstring, getVersionCode)(JNIEnv *env, jobject self, jstring channel) {
    jobject info = obj_call(env, package_manager(env, self), "getPackageInfo",
            "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;", package_name(env, self), 0);
    char text[16];
    snprintf(text, sizeof text, "%d", (int) (*env)->GetIntField(env, info,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "versionCode", "I")));
    return (*env)->NewStringUTF(env, text);
}

NATIVE(jstring, checkDebug)(JNIEnv *env, jobject self, jstring install_name) {
    jobject installer = obj_call(env, package_manager(env, self), "getInstallerPackageName",
            "(Ljava/lang/String;)Ljava/lang/String;", package_name(env, self));
    jboolean same = (*env)->CallBooleanMethod(env, install_name, method(env, install_name, "equals", "(Ljava/lang/Object;)Z"), installer);
    return (*env)->NewStringUTF(env, same ? "false" : "true");
}

NATIVE(jstring, getFreeTimestamp)(JNIEnv *env, jobject self, jstring params) {
    struct timeval now;
    char text[24];
    gettimeofday(&now, NULL);
    snprintf(text, sizeof text, "%lld", (long long) now.tv_sec * 1000 + now.tv_usec / 1000);
    return (*env)->NewStringUTF(env, text);
}

NATIVE(jstring, scanPath)(JNIEnv *env, jobject self, jstring extension) {
    jclass fileClass = (*env)->FindClass(env, "java/io/File");
    jobject file = (*env)->NewObject(env, fileClass, (*env)->GetMethodID(env, fileClass, "<init>", "(Ljava/lang/String;)V"), extension);
    jclass uriClass = (*env)->FindClass(env, "android/net/Uri");
    jobject uri = (*env)->CallStaticObjectMethod(env, uriClass,
            (*env)->GetStaticMethodID(env, uriClass, "fromFile", "(Ljava/io/File;)Landroid/net/Uri;"), file);
    jclass intentClass = (*env)->FindClass(env, "android/content/Intent");
    jobject intent = (*env)->NewObject(env, intentClass,
            (*env)->GetMethodID(env, intentClass, "<init>", "(Ljava/lang/String;Landroid/net/Uri;)V"),
            (*env)->NewStringUTF(env, "android.intent.action.MEDIA_SCANNER_SCAN_FILE"), uri);
    void_call(env, self, "sendBroadcast", "(Landroid/content/Intent;)V", intent);
    return empty(env);
}

NATIVE(jstring, getReportToken)(JNIEnv *env, jobject self) {
    jobject resources = obj_call(env, self, "getResources", "()Landroid/content/res/Resources;");
    jint id = int_call(env, resources, "getIdentifier", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I",
            (*env)->NewStringUTF(env, "sdk_report_purchase_token"), (*env)->NewStringUTF(env, "string"), package_name(env, self));
    return id == 0 ? empty(env) : obj_call(env, resources, "getString", "(I)Ljava/lang/String;", id);
}
