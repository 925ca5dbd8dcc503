/*
 * Reports whether the device has a smart bar. It reflectively calls a static hasSmartBar on
 * android.os.Build, and when that call is absent or fails, it falls back to Build.DEVICE checks.
 */
package com.altatro.dict.util;

import android.os.Build;

import java.lang.reflect.Method;

public final class DeviceUtils {

    private static int defaultDpi = 96;

    public static boolean hasSmartBar() {
        try {
            Method method = Class.forName("android.os.Build").getMethod("hasSmartBar");
            return ((Boolean) method.invoke(null)).booleanValue();
        } catch (Exception e) {
        }

        if (Build.DEVICE.equals("")) {
            return true;
        } else if (Build.DEVICE.equals("") || Build.DEVICE.equals("")) {
            return false;
        }
        return false;
    }

}
