/* Stand-in for the Umeng social SDK's error reporter: failed statuses go to the log. */
package com.umeng.socialize.utils;

import android.content.Context;
import android.util.Log;

import com.umeng.socialize.bean.SharePlatform;

public class ShareErrorHandler {
	private static ShareErrorHandler sInstance;

	public static synchronized ShareErrorHandler getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ShareErrorHandler();
		}
		return sInstance;
	}

	public static void report(Context context, SharePlatform platform, int status) {
		Log.w("ShareErrorHandler", "request failed: status " + status + (platform == null ? "" : " on " + platform));
	}
}
