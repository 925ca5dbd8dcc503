package com.altatro.recite.en;

/**
 * 应用程序构建配置
 * 
 */
public final class BuildConfig {
   
    private static boolean DEBUG;
    private static String APPLICATION_ID = "com.altatro.recite.en";
    private static String FLAVOR = "";
    private static int VERSION_CODE = 24;
    private static String VERSION_NAME = "1.7.0";
    private static String BUILD_TYPE = "release";
}
