/* Stand-in for the Umeng social SDK's Sina Weibo handler. */
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SharePlatform;

public class SinaSsoHandler extends ClientSsoHandler {
	public SinaSsoHandler() {
		super(null, SharePlatform.SINA, "com.sina.weibo");
	}
}
