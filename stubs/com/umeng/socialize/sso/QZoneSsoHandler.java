/* Stand-in for the Umeng social SDK's QZone handler. */
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SharePlatform;

public class QZoneSsoHandler extends ClientSsoHandler {
	public QZoneSsoHandler(Activity activity, String appId, String appKey) {
		super(activity, SharePlatform.QZONE, "com.qzone");
	}
}
