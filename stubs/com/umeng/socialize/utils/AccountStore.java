/* Stand-in for the Umeng social SDK's account store: usid and token per platform, on SharedPreferences. */
package com.umeng.socialize.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.socialize.bean.SharePlatform;

import java.util.HashMap;
import java.util.Map;

public class AccountStore {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("umeng_socialize_accounts", Context.MODE_PRIVATE);
	}

	/** A fresh copy: platform to usid. */
	public static Map<SharePlatform, String> getAccounts(Context context) {
		Map<SharePlatform, String> accounts = new HashMap<SharePlatform, String>();
		for (SharePlatform p : SharePlatform.values()) {
			String usid = getUsid(context, p);
			if (usid != null) {
				accounts.put(p, usid);
			}
		}
		return accounts;
	}

	/** A usid is stored. */
	public static boolean hasUsid(Context context, SharePlatform p) {
		return getUsid(context, p) != null;
	}

	/** A token is stored (the platform is authorised). */
	public static boolean isAuthorized(Context context, SharePlatform p) {
		return getToken(context, p) != null;
	}

	public static void setUsid(Context context, SharePlatform p, String usid) {
		prefs(context).edit().putString(p + "_usid", usid).commit();
	}

	public static String getUsid(Context context, SharePlatform p) {
		return prefs(context).getString(p + "_usid", null);
	}

	public static void setToken(Context context, SharePlatform p, String token) {
		prefs(context).edit().putString(p + "_token", token).commit();
	}

	public static String getToken(Context context, SharePlatform p) {
		return prefs(context).getString(p + "_token", null);
	}

	/** Removes the token. */
	public static void removeToken(Context context, SharePlatform p) {
		prefs(context).edit().remove(p + "_token").commit();
	}

	/** Removes the usid. */
	public static void removeUsid(Context context, SharePlatform p) {
		prefs(context).edit().remove(p + "_usid").commit();
	}
}
