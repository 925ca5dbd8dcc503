/*
 * Common part of the stand-ins for the Umeng social SDK's platform handlers. A share hands the
 * text on with ACTION_SEND (to the platform's client when it has one) and reports 200 when an
 * activity took it; sign-in completes with a locally made token.
 */
package com.umeng.socialize.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.umeng.socialize.bean.ShareContent;
import com.umeng.socialize.bean.SharePlatform;
import com.umeng.socialize.bean.SocializeSession;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.utils.AccountStore;
import com.umeng.socialize.utils.PackageUtils;

import java.util.Random;
import java.util.UUID;

public abstract class ClientSsoHandler extends SsoHandler {
	/** Status of a share that no installed activity can take. */
	public static final int NO_CLIENT = -104;

	protected SharePlatform platform;
	private final String clientPackage;

	protected ClientSsoHandler(Activity activity, SharePlatform platform, String clientPackage) {
		this.appContext = activity == null ? null : activity.getApplicationContext();
		this.platform = platform;
		this.clientPackage = clientPackage;
	}

	@Override
	protected ShareContent getShareContent() {
		return null;
	}

	/**
	 * Reports success at once with the stored or a random uid, a random token and a 30-day expiry,
	 * opening no platform client; the SDK's handlers sign in through the platform's app or web
	 * page.
	 */
	@Override
	public void authorize(Activity activity, UMAuthListener listener) {
		attach(activity);
		listener.onStart(platform);
		String uid = appContext == null ? null : AccountStore.getUsid(appContext, platform);
		Bundle values = new Bundle();
		values.putString("uid", uid != null ? uid : String.valueOf(new Random().nextInt(Integer.MAX_VALUE)));
		values.putString("access_token", UUID.randomUUID().toString());
		values.putString("expires_in", String.valueOf(30L * 24 * 3600));
		listener.onComplete(values, platform);
	}

	/**
	 * Does nothing here, whereas the SDK's handler passes the returned intent on to finish a
	 * pending sign-in.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void postShare(ShareContent content, SocializeSession session, SnsPostListener listener) {
		listener.onStart();
		String text = content != null && content.text != null ? content.text : session.d();
		String url = content != null && content.targetUrl != null ? content.targetUrl : session.url;
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(url) ? text : text + " " + url)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (content != null && content.title != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, content.title);
		}
		if (clientPackage != null) {
			intent.setPackage(clientPackage);
		}
		int status = NO_CLIENT;
		if (appContext != null && intent.resolveActivity(appContext.getPackageManager()) != null) {
			appContext.startActivity(intent);
			status = 200;
		}
		listener.onComplete(status, session);
	}

	@Override
	public boolean isClientValid() {
		return clientPackage == null || PackageUtils.isAppInstalled(clientPackage, appContext);
	}

	@Override
	public boolean isWebAuthSupported() {
		return false;
	}

	@Override
	protected void setSsoEnabled(boolean enabled) {
	}

	@Override
	public int getPlatformCode() {
		return platform.getCode();
	}
}
