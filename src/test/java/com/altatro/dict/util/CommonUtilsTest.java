/*
 * Robolectric tests of CommonUtils' network checks against the shadow ConnectivityManager, and of
 * substringBetween.
 */
package com.altatro.dict.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

	@Test
	public void networkChecksFollowTheConnectionState() {
		Context app = RuntimeEnvironment.getApplication();
		JniApi.appcontext = app;
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The default shadow state reports a connected network, as this first assertion requires.
		assertTrue(CommonUtils.isNetworkConnected(app) && CommonUtils.isActiveNetworkAvailable());

		// Marking Wi-Fi disconnected makes isWifiOrMobileConnected false while the active network
		// is left as it was.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(CommonUtils.isWifiOrMobileConnected(app));

		// With no active network, both remaining checks turn false.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(CommonUtils.isNetworkConnected(app) || CommonUtils.isActiveNetworkAvailable());
	}

	@Test
	public void substringBetweenLooksForTheEndAfterTheStart() {
		assertEquals("4", CommonUtils.substringBetween("width=3; height=4;", "height=", ";"));
		// The end is searched after the start, so the second ** closes the match and "**bold**
		// text" gives bold. In the first case the ; after 3 is skipped, giving 4.
		assertEquals("bold", CommonUtils.substringBetween("**bold** text", "**", "**"));
	}
}
