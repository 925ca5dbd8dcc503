/*
 * Stand-in for the Renren SDK's client. Login needs no Renren service here: it completes at once
 * with a locally made token and uid.
 */
package com.renn.rennsdk;

import android.app.Activity;
import android.content.Context;

import java.util.Random;
import java.util.UUID;

public class b_2 {
	/** Login listener: a() on success, b() on cancel. */
	public interface a_2 {
		void a();

		void b();
	}

	private static b_2 sInstance;

	private String appId;
	private String scope;
	private a_2 listener;
	private com.renn.rennsdk.a_2 token;
	private long uid;

	public static synchronized b_2 a(Context context) {
		if (sInstance == null) {
			sInstance = new b_2();
		}
		return sInstance;
	}

	public void a(String appId, String apiKey, String secret) {
		this.appId = appId;
	}

	public void a(String scope) {
		this.scope = scope;
	}

	public void a(a_2 listener) {
		this.listener = listener;
	}

	/** Logs in; the activity may be null. */
	public void a(Activity activity) {
		if (appId == null) {
			if (listener != null) {
				listener.b();
			}
			return;
		}
		if (uid == 0) {
			uid = 1 + new Random().nextInt(Integer.MAX_VALUE);
		}
		token = new com.renn.rennsdk.a_2();
		token.b = UUID.randomUUID().toString();
		token.c = UUID.randomUUID().toString();
		token.g = 30L * 24 * 3600;
		if (listener != null) {
			listener.a();
		}
	}

	public com.renn.rennsdk.a_2 a() {
		return token;
	}

	public long c() {
		return uid;
	}
}
