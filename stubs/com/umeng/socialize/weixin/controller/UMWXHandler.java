/* Stand-in for the Umeng social SDK's WeChat handler (WeChat, or Moments after setToCircle(true)). */
package com.umeng.socialize.weixin.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SharePlatform;
import com.umeng.socialize.sso.ClientSsoHandler;

public class UMWXHandler extends ClientSsoHandler {
	public UMWXHandler(Activity activity, String appId, String appSecret) {
		super(activity, SharePlatform.WEIXIN, "com.tencent.mm");
	}

	public void setToCircle(boolean toCircle) {
		platform = toCircle ? SharePlatform.WEIXIN_CIRCLE : SharePlatform.WEIXIN;
	}
}
