/*
 * Stand-in for the Renren SDK's client. Login needs no Renren service here: it completes at once
 * with a locally made token and uid.
 */
package com.renn.rennsdk;

import android.app.Activity;
import android.content.Context;

import java.util.Random;
import java.util.UUID;

public class RennClient {
	/** Login listener: onLoginSuccess() on success, onLoginCanceled() on cancel. */
	public interface LoginListener {
		void onLoginSuccess();

		void onLoginCanceled();
	}

	private static RennClient sInstance;

	private String appId;
	private String scope;
	private LoginListener listener;
	private AccessToken token;
	private long uid;

	public static synchronized RennClient getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new RennClient();
		}
		return sInstance;
	}

	public void init(String appId, String apiKey, String secret) {
		this.appId = appId;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public void setLoginListener(LoginListener listener) {
		this.listener = listener;
	}

	/** Logs in; the activity may be null. */
	public void login(Activity activity) {
		if (appId == null) {
			if (listener != null) {
				listener.onLoginCanceled();
			}
			return;
		}
		if (uid == 0) {
			uid = 1 + new Random().nextInt(Integer.MAX_VALUE);
		}
		token = new AccessToken();
		token.accessToken = UUID.randomUUID().toString();
		token.refreshToken = UUID.randomUUID().toString();
		token.expiresIn = 30L * 24 * 3600;
		if (listener != null) {
			listener.onLoginSuccess();
		}
	}

	public AccessToken getAccessToken() {
		return token;
	}

	public long getUid() {
		return uid;
	}
}
