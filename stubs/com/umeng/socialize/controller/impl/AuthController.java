/*
 * Stand-in for the Umeng social SDK's authorisation: signs in through the platform's registered
 * handler and stores the uid and token it returns.
 */
package com.umeng.socialize.controller.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.umeng.socialize.bean.SharePlatform;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SsoHandler;
import com.umeng.socialize.utils.AccountStore;

public class AuthController {
	public void a(final Context context, SharePlatform platform, final UMAuthListener listener) {
		SsoHandler handler = SocializeConfig.getSsoHandler(platform.getCode());
		if (handler == null) {
			listener.onError(new SocializeException("no handler for " + platform), platform);
			return;
		}
		handler.attach(context);
		handler.authorize(context instanceof Activity ? (Activity) context : null, new UMAuthListener() {
			@Override
			public void onStart(SharePlatform p) {
				listener.onStart(p);
			}

			@Override
			public void onComplete(Bundle values, SharePlatform p) {
				String uid = values.getString("uid");
				if (!TextUtils.isEmpty(uid)) {
					AccountStore.setUsid(context, p, uid);
					AccountStore.setToken(context, p, values.getString("access_token"));
				}
				listener.onComplete(values, p);
			}

			@Override
			public void onError(SocializeException e, SharePlatform p) {
				listener.onError(e, p);
			}

			@Override
			public void onCancel(SharePlatform p) {
				listener.onCancel(p);
			}
		});
	}
}
