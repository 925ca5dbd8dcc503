package com.altatro.recite.app;

import android.util.Base64;

/**
 * Text form of the auth-header JSON: Base64 on one line.
 */
public final class CryptoUtil {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
