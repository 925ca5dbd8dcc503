package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SharePlatform;

/** Stand-in for the Umeng social SDK's QZone handler. */
public class c extends ClientSsoHandler {
	public c(Activity activity, String appId, String appKey) {
		super(activity, SharePlatform.QZONE, "com.qzone");
	}
}
