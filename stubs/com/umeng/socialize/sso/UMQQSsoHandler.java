/* Stand-in for the Umeng social SDK's QQ handler. */
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SharePlatform;

public class UMQQSsoHandler extends ClientSsoHandler {
	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
		super(activity, SharePlatform.QQ, "com.tencent.mobileqq");
	}
}
