/* Stand-in for the Umeng social SDK's logger. */
package com.umeng.socialize.utils;

import android.util.Log;

public class SocializeLog {
	public static void e(String tag, String msg, Exception e) {
		Log.e(tag, msg, e);
	}
}
