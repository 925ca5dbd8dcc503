/* Stand-in for the Umeng social SDK's package helpers. */
package com.umeng.socialize.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {
	/** The installed versionName, or null when not installed. */
	public static String getAppVersion(String pkg, Context context) {
		try {
			return context.getPackageManager().getPackageInfo(pkg, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isAppInstalled(String pkg, Context context) {
		try {
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
