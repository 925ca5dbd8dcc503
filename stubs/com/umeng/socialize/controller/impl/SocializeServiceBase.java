/*
 * Stand-in for the Umeng social SDK's service base. The requests that went to the Umeng server are
 * answered from the local account and platform stores; nothing goes over the network.
 */
package com.umeng.socialize.controller.impl;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.socialize.bean.FriendInfo;
import com.umeng.socialize.bean.PlatformAuthInfo;
import com.umeng.socialize.bean.SharePlatform;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeSession;
import com.umeng.socialize.bean.StatusResult;
import com.umeng.socialize.bean.UMComment;
import com.umeng.socialize.bean.UserAccount;
import com.umeng.socialize.bean.UserFetchParams;
import com.umeng.socialize.bean.UserProfile;
import com.umeng.socialize.common.SocializeTask;
import com.umeng.socialize.controller.listener.SocializeListeners.FetchCommetsListener;
import com.umeng.socialize.controller.listener.SocializeListeners.MulStatusListener;
import com.umeng.socialize.controller.listener.SocializeListeners.SocializeClientListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.net.DataResult;
import com.umeng.socialize.net.FriendsResult;
import com.umeng.socialize.net.UserProfileResult;
import com.umeng.socialize.utils.AccountStore;
import com.umeng.socialize.utils.PlatformPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public abstract class SocializeServiceBase {
	/** Status when the platform has no stored (or authorised) account. */
	public static final int NO_ACCOUNT = -101;

	protected SocializeSession session;
	protected ShareActions shareActions;
	protected AccountController accountController;
	protected AuthController authController;

	protected SocializeServiceBase(SocializeSession session) {
		this.session = session;
		shareActions = new ShareActions(this);
		accountController = new AccountController();
		authController = new AuthController();
	}

	public abstract SocializeConfig getConfig();

	public void a(Context context, SocializeClientListener listener) {
		request(context, listener, () -> d(context));
	}

	public void b(Context context, SocializeClientListener listener) {
		request(context, listener, () -> d(context));
	}

	public void c(Context context, SocializeClientListener listener) {
		request(context, listener, () -> d(context));
	}

	public void f(Context context, SocializeClientListener listener) {
		request(context, listener, () -> d(context));
	}

	public void b(Context context, UserFetchParams params, SocializeClientListener listener) {
		request(context, listener, () -> d(context));
	}

	/** Logs in with a known SNS account: stores it and makes its platform the login platform. */
	public void b(Context context, UserAccount account, SocializeClientListener listener) {
		request(context, listener, () -> {
			SharePlatform platform = account == null ? null : SharePlatform.fromName(account.getPlatformName());
			if (platform == null || TextUtils.isEmpty(account.getUsid())) {
				return NO_ACCOUNT;
			}
			AccountStore.setUsid(context, platform, account.getUsid());
			PlatformPrefs.setLoginPlatform(context, platform.toString());
			return 200;
		});
	}

	/** Comments live on the remote service; there are none here. */
	public void a(Context context, long limit, FetchCommetsListener listener) {
	}

	public void a(Context context, UMDataListener listener) {
		a(context, SharePlatform.values(), listener);
	}

	/** Logs in with the platform's stored account. */
	public void c(Context context, SharePlatform platform, SocializeClientListener listener) {
		request(context, listener, () -> {
			if (!AccountStore.hasUsid(context, platform)) {
				return NO_ACCOUNT;
			}
			PlatformPrefs.setLoginPlatform(context, platform.toString());
			return 200;
		});
	}

	/** Removes the platform's authorisation and account. */
	public void a(Context context, SharePlatform platform, SocializeClientListener listener) {
		request(context, listener, () -> {
			if (!AccountStore.hasUsid(context, platform)) {
				return NO_ACCOUNT;
			}
			AccountStore.removeToken(context, platform);
			AccountStore.removeUsid(context, platform);
			return 200;
		});
	}

	/** A comment can be posted to authorised platforms only. */
	public void a(final Context context, UMComment comment, final MulStatusListener listener,
			final SharePlatform... platforms) {
		new SocializeTask<StatusResult>() {
			@Override
			protected StatusResult doInBackground() {
				for (SharePlatform platform : platforms) {
					if (!AccountStore.isAuthorized(context, platform)) {
						return new StatusResult(NO_ACCOUNT);
					}
				}
				return new StatusResult(200);
			}

			@Override
			protected void onPostExecute(StatusResult result) {
				if (listener != null) {
					listener.onComplete(result);
				}
			}
		}.execute();
	}

	/** The account centre's OAuth check belongs to the remote service; nothing to do here. */
	public void a(Context context, boolean needOauth) {
	}

	/** onStart(), then onComplete(map of platform name to usid) for the given platforms. */
	public void a(final Context context, final SharePlatform[] platforms, final UMDataListener listener) {
		new SocializeTask<Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				listener.onStart();
			}

			@Override
			protected Map<String, Object> doInBackground() {
				Map<String, Object> data = new HashMap<String, Object>();
				for (SharePlatform platform : platforms) {
					String usid = AccountStore.getUsid(context, platform);
					if (usid != null) {
						data.put(platform.toString(), usid);
					}
				}
				return data;
			}

			@Override
			protected void onPostExecute(Map<String, Object> data) {
				listener.onComplete(data);
			}
		}.execute();
	}

	/** Initialises the session; a local session has nothing that can fail. */
	protected int d(Context context) {
		return session != null ? 200 : NO_ACCOUNT;
	}

	/** The profile of the stored accounts, with the login platform's account as current. */
	protected UserProfileResult e(Context context) throws SocializeException {
		UserProfile profile = new UserProfile();
		profile.accounts = new ArrayList<UserAccount>();
		for (Map.Entry<SharePlatform, String> account : AccountStore.getAccounts(context).entrySet()) {
			UserAccount userAccount = new UserAccount(account.getKey().toString(), account.getValue());
			profile.accounts.add(userAccount);
			if (account.getKey() == PlatformPrefs.getLoginPlatform(context)) {
				profile.loginAccount = userAccount;
			}
		}
		return new UserProfileResult(200, profile);
	}

	/** Friends live on the platform; the list here is empty. */
	protected FriendsResult a(Context context, SharePlatform platform, String uid) throws SocializeException {
		if (TextUtils.isEmpty(uid)) {
			throw new SocializeException("no account for " + platform);
		}
		return new FriendsResult(200, new ArrayList<FriendInfo>());
	}

	/** Following needs an authorised account. */
	protected StatusResult a(Context context, PlatformAuthInfo authInfo, String... ids) {
		return new StatusResult(TextUtils.isEmpty(authInfo.uid) ? NO_ACCOUNT : 200);
	}

	/** The stored account of the platform, or null without one. */
	protected DataResult a(Context context, PlatformAuthInfo authInfo) {
		if (TextUtils.isEmpty(authInfo.uid)) {
			return null;
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("uid", authInfo.uid);
		data.put("platform", authInfo.platformName);
		return new DataResult(200, data);
	}

	private void request(final Context context, final SocializeClientListener listener, final Callable<Integer> op) {
		new SocializeTask<Integer>() {
			@Override
			protected void onPreExecute() {
				if (listener != null) {
					listener.onStart();
				}
			}

			@Override
			protected Integer doInBackground() {
				try {
					return op.call();
				} catch (Exception e) {
					return NO_ACCOUNT;
				}
			}

			@Override
			protected void onPostExecute(Integer status) {
				if (listener != null) {
					listener.onComplete(status, session);
				}
			}
		}.execute();
	}
}
