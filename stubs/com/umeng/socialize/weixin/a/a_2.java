/* Stand-in for the Umeng social SDK's WeChat handler (WeChat, or Moments after d(true)). */
package com.umeng.socialize.weixin.a;

import android.app.Activity;

import com.umeng.socialize.bean.SharePlatform;
import com.umeng.socialize.sso.ClientSsoHandler;

public class a_2 extends ClientSsoHandler {
	public a_2(Activity activity, String appId, String appSecret) {
		super(activity, SharePlatform.WEIXIN, "com.tencent.mm");
	}

	public void d(boolean toCircle) {
		platform = toCircle ? SharePlatform.WEIXIN_CIRCLE : SharePlatform.WEIXIN;
	}
}
