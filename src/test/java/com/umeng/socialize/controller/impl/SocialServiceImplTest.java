/*
 * Drives the social SDK's SocialServiceImpl and the app's ShareManager under Robolectric.
 * Listeners append each callback's argument to the events list, and await idles the main looper
 * until the expected count is reached, so tests read results by position. Sign-in checks that
 * follow fails before OAuth and succeeds after, and that OAuth and login are stored. Other tests
 * cover entity init, platform info and friends, share content and config, listener registration,
 * SSO handler dispatch and release, and the client version check in RenrenSsoHandler.
 */
package com.umeng.socialize.controller.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.altatro.recite.app.ShareManager;
import com.altatro.recite.en.wxapi.WXEntryActivity;
import com.umeng.socialize.bean.FriendInfo;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SharePlatform;
import com.umeng.socialize.bean.SocializeSession;
import com.umeng.socialize.bean.StatusResult;
import com.umeng.socialize.bean.UserProfile;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.FetchFriendsListener;
import com.umeng.socialize.controller.listener.SocializeListeners.FetchUserListener;
import com.umeng.socialize.controller.listener.SocializeListeners.MulStatusListener;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.controller.listener.SocializeListeners.SocializeClientListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMediaObject;
import com.umeng.socialize.sso.ClientSsoHandler;
import com.umeng.socialize.sso.RenrenSsoHandler;
import com.umeng.socialize.utils.AccountStore;
import com.umeng.socialize.utils.PlatformPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialServiceImplTest {
	/**
	 * Shared by all listeners in a test; the assertions index it by the order in which callbacks
	 * arrive.
	 */
	private final List<Object> events = new ArrayList<Object>();

	/** Runs the main looper until the background tasks have reported n events. */
	private void await(int n) throws InterruptedException {
		// Up to 500 passes of 10 ms (5 s). Each pass idles the main looper so callbacks posted
		// from background work can run.
		for (int i = 0; i < 500 && events.size() < n; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Requires exactly n events, so an extra callback fails the test too.
		assertEquals(n, events.size());
	}

	private final UMAuthListener auth = new UMAuthListener() {
		public void onStart(SharePlatform p) {
		}

		public void onComplete(Bundle values, SharePlatform p) {
			// Each outcome adds a different type (Bundle, SocializeException or SharePlatform),
			// which lets the tests cast the entry at a known position.
			events.add(values);
		}

		public void onError(SocializeException e, SharePlatform p) {
			events.add(e);
		}

		public void onCancel(SharePlatform p) {
			events.add(p);
		}
	};

	private final MulStatusListener follow = new MulStatusListener() {
		public void onComplete(StatusResult result) {
			// Only the status code is recorded.
			events.add(result.getStatus());
		}
	};

	@Test
	public void snsSignInStoresAccountAndSession() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// getInstance is called for its set-up of the SDK; the service is then fetched by its
		// descriptor.
		ShareManager.getInstance(activity);
		UMSocialService service = com.umeng.socialize.controller.UMServiceFactory.getUMSocialService("com.umeng.share");

		// Following needs an authorised account.
		service.follow(activity, SharePlatform.QQ, follow, "42");
		await(1);
		// −101 is the status reported when following before any account is authorised.
		assertEquals(-101, events.get(0));

		service.doOauthVerify(activity, SharePlatform.QQ, auth);
		// Read without await, so doOauthVerify reports its result before returning.
		Bundle values = (Bundle) events.get(1);
		// The uid from the OAuth bundle is what AccountStore keeps as the platform's usid.
		assertEquals(values.getString("uid"), AccountStore.getUsid(activity, SharePlatform.QQ));
		assertTrue(AccountStore.isAuthorized(activity, SharePlatform.QQ));

		service.login(activity, SharePlatform.QQ, new SocializeClientListener() {
			public void onStart() {
			}

			public void onComplete(int status, SocializeSession session) {
				// Login adds two events, status then session, which is why the wait is for 4.
				events.add(status);
				events.add(session);
			}
		});
		await(4);
		assertEquals(200, events.get(2));
		assertNotNull(events.get(3));
		assertEquals(SharePlatform.QQ, PlatformPrefs.getLoginPlatform(activity));

		service.follow(activity, SharePlatform.QQ, follow, "42");
		service.getUserInfo(activity, new FetchUserListener() {
			public void onComplete(int status, UserProfile profile) {
				events.add(profile.loginAccount.getUsid());
			}
		});
		await(6);
		// follow and getUserInfo run in the background and may finish in either order, so
		// positions 4 and 5 are checked as a pair.
		assertTrue(events.subList(4, 6).contains(200) && events.subList(4, 6).contains(values.getString("uid")));

		// Renren's handler is registered at start; without its keys it refuses.
		service.doOauthVerify(activity, SharePlatform.RENREN, auth);
		// Index 6 is read without await, so this refusal arrives synchronously.
		assertTrue(((SocializeException) events.get(6)).getMessage().contains("Secret"));
	}

	@Test
	public void entityFriendsAndPlatformDataReachTheListeners() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShareManager.getInstance(activity);
		UMSocialService service = com.umeng.socialize.controller.UMServiceFactory.getUMSocialService("com.umeng.share");
		service.initEntity(activity, new SocializeClientListener() {
			public void onStart() {
				events.add("start");
			}

			public void onComplete(int status, SocializeSession session) {
				events.add(status);
			}
		});
		await(2);
		// initEntity reports onStart before its 200 completion.
		assertEquals(Arrays.<Object>asList("start", 200), events);

		UMDataListener data = new UMDataListener() {
			public void onStart() {
			}

			public void onComplete(Map<String, Object> map) {
				// A null map is recorded as "none", so the entry at index 2 shows that no platform
				// info exists before OAuth.
				events.add(map == null ? "none" : map.get("uid"));
			}
		};
		service.getPlatformInfo(activity, SharePlatform.QQ, data);
		assertEquals("none", events.get(2));
		service.doOauthVerify(activity, SharePlatform.QQ, auth);
		String uid = ((Bundle) events.get(3)).getString("uid");
		service.getPlatformInfo(activity, SharePlatform.QQ, data);
		// After OAuth, platform info carries the same uid the OAuth bundle gave.
		assertEquals(uid, events.get(4));
		service.getFriends(activity, new FetchFriendsListener() {
			public void onComplete(int status, List<FriendInfo> friends) {
				events.add(status + " " + friends.size());
			}
		}, SharePlatform.QQ);
		await(6);
		// Recorded as "<status> <count>"; here a 200 status with an empty friend list.
		assertEquals("200 0", events.get(5));
	}

	@Test
	public void sessionContentConfigAndCallbackListeners() {
		// Built directly on a session, with no Activity or SDK set-up needed.
		UMSocialService service = new SocialServiceImpl(new SocializeSession("test"));
		assertFalse(service.hasShareImage() || service.hasShareContent());
		service.setShareContent("30 words a day");
		service.setShareImage(new UMImage(null, "http://img.example/a.png"));
		assertTrue(service.hasShareImage() && service.hasShareContent());
		// Setting null media clears the share image.
		service.setShareMedia((UMediaObject) null);
		assertFalse(service.hasShareImage());
		assertNotNull(service.getConfig());
		SocializeConfig own = new SocializeConfig();
		service.setConfig(own);
		assertSame(own, service.getConfig());

		SnsPostListener listener = new SnsPostListener() {
			public void onStart() {
			}

			public void onComplete(int status, SocializeSession session) {
			}
		};
		assertTrue(service.registerListener(listener));
		// Registering the same listener twice returns false the second time.
		assertFalse(service.registerListener(listener));
		assertTrue(service.unregisterListener(listener));
	}

	/** ShareManager.onActivityResult, the WeChat return screen, release and the default handlers. */
	@Test
	public void platformResultsReachTheirHandlerAndReleaseClearsThem() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShareManager share = ShareManager.getInstance(activity);
		final List<Integer> results = new ArrayList<Integer>();
		// An anonymous handler registered for SharePlatform.FACEBOOK that records each request
		// code it receives.
		new ClientSsoHandler(activity, SharePlatform.FACEBOOK, null) {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				results.add(requestCode);
			}
		}.addToSocialSDK();
		share.onActivityResult(SharePlatform.FACEBOOK.getCode(), Activity.RESULT_OK, null);
		share.onActivityResult(-1, Activity.RESULT_OK, null);
		// Only the FACEBOOK request code reached the handler; request code −1 matched no handler.
		assertEquals(Arrays.asList(SharePlatform.FACEBOOK.getCode()), results);
		// WXEntryActivity is already finishing right after set-up.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());

		share.release();
		// release clears the registered SSO handlers, including QQ's.
		assertNull(SocializeConfig.getSsoHandler(SharePlatform.QQ.getCode()));
		ShareManager.initSsoDefaults(activity);
		// initSsoDefaults registers the default handlers again, among them EMAIL and RENREN.
		assertNotNull(SocializeConfig.getSsoHandler(SharePlatform.EMAIL.getCode()));
		assertNotNull(SocializeConfig.getSsoHandler(SharePlatform.RENREN.getCode()));
		// Called after release and re-init only to show it runs without throwing.
		share.initPlatforms();
	}

	@Test
	public void renrenClientCountsFromVersionsAbove593() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RenrenSsoHandler renren = new RenrenSsoHandler(activity, "id", "key", "secret");
		// With no client package installed, the client is not valid.
		assertFalse(renren.isClientValid());
		PackageInfo client = new PackageInfo();
		client.packageName = "com.renren.mobile.android";
		client.versionName = "5.9.3";
		shadowOf(activity.getPackageManager()).installPackage(client);
		assertFalse(renren.isClientValid());
		// As plain text "5.10" sorts below "5.9.3", so a valid result here means the version parts
		// are compared as numbers.
		client.versionName = "5.10";
		shadowOf(activity.getPackageManager()).installPackage(client);
		assertTrue(renren.isClientValid());
	}
}
