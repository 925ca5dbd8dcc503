/* Stand-in for the Umeng social SDK's store of the login platform, on SharedPreferences. */
package com.umeng.socialize.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.socialize.bean.SharePlatform;

public class PlatformPrefs {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("umeng_socialize_platform", Context.MODE_PRIVATE);
	}

	public static boolean hasLoginPlatform(Context context) {
		return prefs(context).contains("login_platform");
	}

	public static SharePlatform getLoginPlatform(Context context) {
		return SharePlatform.fromName(prefs(context).getString("login_platform", null));
	}

	public static void setLoginPlatform(Context context, String name) {
		prefs(context).edit().putString("login_platform", name).commit();
	}
}
