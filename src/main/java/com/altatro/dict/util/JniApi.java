/*
 * Keeps the application Context for the rest of the app and offers static services: string
 * settings, zip extraction with an optional CRC32 check, UTF-8 conversions, a request timestamp
 * and an MD5 hex digest. init must run before anything that touches appcontext, including the
 * settings methods and other classes that read this field. The settings calls go through
 * ptr_SqlDb, which obtains a handle from initSqlDb on first use and caches it in a static field.
 */
package com.altatro.dict.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.altatro.dict.LocalStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The native library is not shipped: what it did is done here in Java. Settings live in a private
 * SharedPreferences file, word blobs are UTF-8 text, the request signature is the MD5 hex of the
 * path and query, and the timestamp is Unix seconds.
 */
public class JniApi {

    static {
        // UnsatisfiedLinkError is an Error, not an Exception, so it is caught explicitly; a
        // missing library still leaves the class usable.
        try {
            System.loadLibrary("_jni_recite");
        } catch (Exception | UnsatisfiedLinkError e) {
        }
    }

    public static Context appcontext;
    private static long _ptr_sqldb = 0;

    public static void init(Context appcontext) {
        // Only the first non-null context is stored; later calls keep the original one.
        if (JniApi.appcontext == null) {
            JniApi.appcontext = appcontext;
        }

        // The LocalStorage singleton is created only when storage is available.
        if (LocalStorage.storageAvailable()) {
            LocalStorage.sharedInstance();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Resets the shared static handle, so the next ptr_SqlDb call obtains a new one from
        // initSqlDb.
        dealloc(_ptr_sqldb);
        _ptr_sqldb = 0;
        super.finalize();
    }

    /**
     * Synchronized so that concurrent first calls create the handle only once; 0 means not yet
     * created.
     */
    public static synchronized long ptr_SqlDb() {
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

    private static SharedPreferences settings() {
        // Throws NullPointerException if init has not set appcontext.
        return appcontext.getSharedPreferences("jni_app_settings", Context.MODE_PRIVATE);
    }

    private static String getAppSetting(long _ptr_sqldb, String AppKey) {
        // A missing key yields "" rather than null.
        return settings().getString(AppKey, "");
    }

    private static boolean setAppSetting(long _ptr_sqldb, String AppKey, String AppValue) {
        // commit writes to disk synchronously on the calling thread and returns whether the write
        // succeeded.
        return settings().edit().putString(AppKey, AppValue).commit();
    }

    public static boolean unZipFile(String zipPathString, String folderPath,
                                    boolean remove, String crc) {
        File zip = new File(zipPathString);
        try {
            if (crc != null && crc.length() > 0) {
                CRC32 crc32 = new CRC32();
                InputStream in = new FileInputStream(zip);
                try {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        crc32.update(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Compares against Long.toHexString, which has no leading zeros, ignoring case: a
                // checksum of 0x0ABCDEF0 matches "abcdef0" but not "0abcdef0". A mismatch returns
                // false before anything is extracted.
                if (!Long.toHexString(crc32.getValue()).equalsIgnoreCase(crc)) {
                    return false;
                }
            }
            File folder = new File(folderPath);
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
            try {
                byte[] buf = new byte[8192];
                ZipEntry entry = zin.getNextEntry();
                for (; entry != null; entry = zin.getNextEntry()) {
                    File out = new File(folder, entry.getName());
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    // Parent directories are created for each file, so entries that arrive before,
                    // or without, their directory entry still extract.
                    out.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(out);
                    try {
                        for (int n; (n = zin.read(buf)) > 0; ) {
                            os.write(buf, 0, n);
                        }
                    } finally {
                        os.close();
                    }
                }
            } finally {
                zin.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // The archive is deleted only after full success; a failure or a CRC mismatch keeps it.
        if (remove) {
            zip.delete();
        }
        return true;
    }

    public static byte[] getData(String fileName) {
        // Encodes the given string itself as UTF-8; no file is opened.
        return fileName.getBytes(StandardCharsets.UTF_8);
    }

    private static long dealloc(long nativeptr) {
        return 0;
    }

    public static long initSqlDb(Context androidContext) {
        return 1;
    }

    public static String sendData(byte[] loginData) {
        // Reverses getData: sendData(getData("abc")) returns "abc", and null gives "".
        return loginData == null ? "" : new String(loginData, StandardCharsets.UTF_8);
    }

    public static String webApiTimeStamp() {
        // Whole seconds, truncated: 12345 ms gives "12".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public static String h(String api) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(api.getBytes(StandardCharsets.UTF_8))) {
                // Formats each byte as two lowercase hex digits, keeping the leading zero and
                // treating negative bytes as unsigned (0x0A gives "0a", -1 gives "ff"), so the
                // result is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The keys stay hidden: none is decoded here, and the sign-in stand-ins accept "".
    public static String getApiKey(String appkey, String appname) {
        return "";
    }

    public static String getApiSecret(String appkey, String appname) {
        return "";
    }

}
