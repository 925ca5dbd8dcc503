/*
 * Tests the splash screen's ways on to MainActivity: the login and register buttons followed by a
 * signed-in result, the alert shown when the storage check reports an error, and the card alert
 * that moves the library. Storage tests force LocalStorage.MAIN_PATH_TYPE only around setup() and
 * put the saved value back straight after, so the static field doesn't carry into later tests
 * while the screen still sees the forced state as it starts. Background steps are awaited with
 * Ui.waitFor and started screens read with Ui.started.
 */
package com.altatro.recite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.altatro.dict.LocalStorage;
import com.altatro.recite.R;
import com.altatro.recite.activity.user.LoginActivity;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.app.StorageConfig;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.support.TestBooks;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void loginAndRegisterThenBackToMain() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.action_login_layout).performClick();
		Intent login = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// getIntExtra falls back to 0, so this check also holds when the login intent has no mode
		// extra; register is told apart by mode 3.
		assertEquals(0, login.getIntExtra("mode", 0));
		splash.findViewById(R.id.action_register_layout).performClick();
		assertEquals(3, shadowOf(splash).getNextStartedActivity().getIntExtra("mode", 0));

		// Coming back signed in opens the main screen.
		System.setProperty("recite.server", StandInServer.start());
		assertEquals(1, ReciteApi.login("demo", "demo1234"));
		// A RESULT_OK with no data, after a successful login, sends the splash on to the main
		// screen and finishes it.
		shadowOf(splash).receiveResult(login, Activity.RESULT_OK, null);
		assertEquals(MainActivity.class.getName(), Ui.started(splash));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void storageAlertConfirmedOpensMain() throws Exception {
		int storage = LocalStorage.MAIN_PATH_TYPE;
		LocalStorage.MAIN_PATH_TYPE = LocalStorage.MAIN_PATH_TYPE_ERROR;
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		LocalStorage.MAIN_PATH_TYPE = storage;
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.alert_nosd), shadowOf(alert).getMessage().toString());
		// Confirming posts the next step to the main looper, so idle() runs it before the started
		// screen is read.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), Ui.started(splash));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void cardAlertMovesTheLibraryAndMainFindsItThere() throws Exception {
		// The library, with a book, on a card the app may no longer write to: the start's check
		// reads the saved card path, and the card refusing its write test gives the KitKat state.
		Application app = TestBooks.freshStorage();
		TestBooks.makeBook("cardbook", 1, 1);
		// commit() writes synchronously, so the storage check below reads the saved card path.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(StorageConfig.DICT_MAIN_PATH_KEY, StorageConfig.cachePath).commit();
		// Clearing the cached parent path makes the check read the saved card path again instead
		// of an earlier result.
		LocalStorage.tempLastLocalLibParentPath = null;
		LocalStorage.isMainLocalPathOnKITKAT(app);
		int storage = LocalStorage.MAIN_PATH_TYPE;
		LocalStorage.MAIN_PATH_TYPE = LocalStorage.MAIN_PATH_TYPE_KITKAT;
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		LocalStorage.MAIN_PATH_TYPE = storage;
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.alert_sd_permission), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Moving the library runs in the background, so the test waits until a screen has been
		// started.
		Ui.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), Ui.started(splash));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The main screen finds the book in the library's new place.
		assertEquals(new File(Environment.getExternalStorageDirectory(), splash.getString(R.string.dict_native_root)).getPath(),
				LocalStorage.getLibraryPath());
		assertTrue(ReciteCache.hasWordsDb("cardbook"));
	}
}
