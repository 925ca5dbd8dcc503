package com.altatro.dict.util;

import android.content.Context;

import com.altatro.dict.LocalStorage;

public class JniApi {

    static {
        try {
            System.loadLibrary("_jni_recite");
        } catch (Exception e) {
        }
    }

    public static Context appcontext;
    private static long _ptr_sqldb = 0;

    public static void init(Context appcontext) {
        if (JniApi.appcontext == null) {
            JniApi.appcontext = appcontext;
        }

        if (LocalStorage.storageAvailable()) {
            LocalStorage.sharedInstance();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        dealloc(_ptr_sqldb);
        _ptr_sqldb = 0;
        super.finalize();
    }

    public static long ptr_SqlDb() {
        if (_ptr_sqldb == 0)
            _ptr_sqldb = initSqlDb(appcontext);
        return _ptr_sqldb;
    }

    public static boolean setAppSetting(String AppKey, String AppValue) {
        return setAppSetting(ptr_SqlDb(), AppKey, AppValue);
    }

    public static String getAppSetting(String AppKey) {
        return getAppSetting(ptr_SqlDb(), AppKey);
    }

    private static native String getAppSetting(long _ptr_sqldb, String AppKey);

    private static native boolean setAppSetting(long _ptr_sqldb, String AppKey, String AppValue);

    public static native boolean unZipFile(String zipPathString, String folderPath,
                                           boolean remove, String crc);

    public static native byte[] getData(String fileName);

    private static native long dealloc(long nativeptr);

    public static native long initSqlDb(Context androidContext);

    public static native String sendData(byte[] loginData);

    public static native String webApiTimeStamp();

    public static native String h(String api);

    public static native String getApiKey(String appkey, String appname);

    public static native String getApiSecret(String appkey, String appname);

}
