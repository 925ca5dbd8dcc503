/*
 * Stand-in for the Umeng social SDK's WeChat callback screen: hands WeChat's intent to the
 * registered WeChat handler and closes.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

import com.umeng.socialize.bean.SharePlatform;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.sso.SsoHandler;

public class WXCallbackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SsoHandler handler = SocializeConfig.getSsoHandler(SharePlatform.WEIXIN.getCode());
		if (handler != null) {
			handler.onActivityResult(handler.getPlatformCode(), RESULT_OK, getIntent());
		}
		finish();
	}
}
