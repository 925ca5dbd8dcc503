/* Stand-in for the Umeng social SDK's SSO handler base: sign-in and share of one platform. */
package com.umeng.socialize.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.ShareContent;
import com.umeng.socialize.bean.SharePlatform;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeSession;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.utils.AccountStore;

import java.util.HashMap;
import java.util.Map;

public abstract class SsoHandler {
	protected Context appContext;

	protected SsoHandler() {
	}

	protected abstract ShareContent getShareContent();

	public abstract void authorize(Activity activity, UMAuthListener listener);

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	protected abstract void postShare(ShareContent content, SocializeSession session, SnsPostListener listener);

	public abstract boolean isClientValid();

	public abstract boolean isWebAuthSupported();

	protected abstract void setSsoEnabled(boolean enabled);

	public abstract int getPlatformCode();

	/** Points the handler at the caller's application (it may have been made without one). */
	public final void attach(Context context) {
		if (context != null) {
			appContext = context.getApplicationContext();
		}
	}

	/** Shares the content (or the session's text) to this handler's platform. */
	public final void share(Context context, ShareContent content, SocializeSession session, SnsPostListener listener) {
		attach(context);
		postShare(content, session, listener);
	}

	/** The stored account of this platform: onStart(), then onComplete(map) or onComplete(null). */
	public void getPlatformInfo(UMDataListener listener) {
		listener.onStart();
		SharePlatform platform = SharePlatform.fromCode(getPlatformCode());
		String uid = appContext == null ? null : AccountStore.getUsid(appContext, platform);
		if (uid == null) {
			listener.onComplete(null);
			return;
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("uid", uid);
		data.put("platform", platform.toString());
		listener.onComplete(data);
	}

	/** Registers this handler under its request code. */
	public final void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().setSsoHandler(this);
	}
}
