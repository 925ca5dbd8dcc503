package com.altatro.recite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;
import com.altatro.recite.ReciteApplication;
import com.altatro.recite.activity.recite.BookDetailActivity;
import com.altatro.recite.activity.recite.BookListActivity;
import com.altatro.recite.activity.recite.BookScreensTest;
import com.altatro.recite.activity.recite.ReciteActivity;
import com.altatro.recite.activity.user.LoginActivity;
import com.altatro.recite.activity.user.UserProfileActivity;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.support.TestBooks;
import com.altatro.recite.view.guide.GuideDialog;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		// The start button's pulse repeats forever; frames then run only as the clock moves.
		ShadowChoreographer.setPaused(true);
		System.setProperty("recite.server", StandInServer.start());
		JniApi.appcontext = RuntimeEnvironment.getApplication();
		// What the splash screen's storage alert starts once confirmed.
		ReciteApplication.initServices(RuntimeEnvironment.getApplication());
	}

	private static String next(MainActivity main) {
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstRunGuideClosesOnTapAndIsRemembered() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog guide = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			guide = d instanceof GuideDialog ? d : guide;
		}
		assertTrue(guide.isShowing());
		((android.view.ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertFalse(guide.isShowing());
		assertTrue(PreferenceStore.getInstance().getBoolean(MainActivity.class.getSimpleName()));
	}

	@Test
	public void guestControlsOpenTheirScreens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_user_icon).performClick();
		assertEquals(UserProfileActivity.class.getName(), next(main));
		main.findViewById(R.id.main_bottom_layoutView).performClick();
		assertEquals(BookListActivity.class.getName(), next(main));
		main.findViewById(R.id.main_sign_layout).performClick();
		assertEquals(LoginActivity.class.getName(), next(main));
	}

	@Test
	public void dailyCheckInMarksTodaySigned() throws Exception {
		TestBooks.freshStorage();
		assertEquals(1, ReciteApi.login("demo", "demo1234"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_sign_layout).performClick();
		Ui.waitFor(() -> PreferenceStore.getInstance().hasSignedInToday());
		assertTrue(PreferenceStore.getInstance().hasSignedInToday());

		// Signed already: a tap only tells the number of days.
		main.findViewById(R.id.main_sign_layout).performClick();
		final String days = String.format(main.getString(R.string.main_sign_toast_format), main.getString(R.string.app_name),
				PreferenceStore.getInstance().getTotalSignDays());
		Ui.waitFor(() -> days.equals(Ui.toastText()));
		assertEquals(days, Ui.toastText());
	}

	@Test
	public void guestPastThreeDaysIsAskedToLogIn() throws Exception {
		TestBooks.freshStorage();
		TestBooks.makeBook("guestbook01", 1, 4);
		PreferenceStore.getInstance().setLastLearnBookId("guestbook01");
		PreferenceStore.getInstance().setAppInstallTime(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_bottom_layoutView).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.needlogin_msg), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), next(main));
	}

	@Test
	public void backTwiceExits() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onBackPressed();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void currentBookStartAndSummary() throws Exception {
		new BookScreensTest().freeBookDownloadsThenRecites();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_book_info_layout).performClick();
		assertEquals(BookDetailActivity.class.getName(), next(main));
		main.findViewById(R.id.main_bottom_layoutView).performClick();
		Intent recite = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ReciteActivity.class.getName(), recite.getComponent().getClassName());

		Intent summary = new Intent().putExtra("total_recite", 5).putExtra("answer_right", 4)
				.putExtra("answer_wrong", 1).putExtra("gold_info", "+").putExtra("gold_count", 2)
				.putExtra("total_time", "01:10");
		shadowOf(main).receiveResult(recite, Activity.RESULT_OK, summary);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message.contains("5") && message.contains("01:10"));
	}
}
