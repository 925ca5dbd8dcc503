/*
 * Exercises the home screen under Robolectric: each test builds MainActivity with setup(), acts on
 * a view, a local broadcast or an activity result, then checks the intent it started, a dialog, a
 * toast, the PreferenceStore or files on storage. setUp pauses frames, starts the server and puts
 * its address in the recite.server property, and initialises the app's services before any screen
 * is built. Work the screen finishes in the background is awaited with Ui.waitFor, which moves the
 * main looper's clock while it polls. Several tests first reset storage with
 * TestBooks.freshStorage and make local books so the screen has a known current book.
 */
package com.altatro.recite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.altatro.dict.util.JniApi;
import com.altatro.dict.LocalStorage;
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
import com.altatro.recite.support.book.WordDatabase;
import com.altatro.recite.view.guide.GuideDialog;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		// The start button's pulse repeats forever; frames then run only as the clock moves.
		ShadowChoreographer.setPaused(true);
		// The address goes into the property before services start and before any screen exists,
		// so everything built afterwards finds it.
		System.setProperty("recite.server", StandInServer.start());
		JniApi.appcontext = RuntimeEnvironment.getApplication();
		// What the splash screen's storage alert starts once confirmed.
		ReciteApplication.initServices(RuntimeEnvironment.getApplication());
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so consecutive calls see consecutive
	 * starts; the screen must have started an activity with an explicit component.
	 */
	private static String next(MainActivity main) {
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstRunGuideClosesOnTapAndIsRemembered() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog guide = null;
		// Keeps the last GuideDialog among all dialogs shown so far; other dialogs leave the
		// choice unchanged.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			guide = d instanceof GuideDialog ? d : guide;
		}
		assertTrue(guide.isShowing());
		((android.view.ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertFalse(guide.isShowing());
		// The guide's seen flag is stored under MainActivity's simple name, so the next start of
		// this screen can skip it.
		assertTrue(PreferenceStore.getInstance().getBoolean(MainActivity.class.getSimpleName()));
	}

	@Test
	public void guestControlsOpenTheirScreens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_user_icon).performClick();
		// Each check consumes its own started intent, so the three taps are checked in the order
		// they were made.
		assertEquals(UserProfileActivity.class.getName(), next(main));
		main.findViewById(R.id.main_bottom_layoutView).performClick();
		assertEquals(BookListActivity.class.getName(), next(main));
		main.findViewById(R.id.main_sign_layout).performClick();
		assertEquals(LoginActivity.class.getName(), next(main));
	}

	@Test
	public void dailyCheckInMarksTodaySigned() throws Exception {
		TestBooks.freshStorage();
		// The asserted 1 is what a successful login returns; the check-in below needs a signed-in
		// user.
		assertEquals(1, ReciteApi.login("demo", "demo1234"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_sign_layout).performClick();
		// The check-in completes in the background, so the flag is polled rather than read at
		// once.
		Ui.waitFor(() -> PreferenceStore.getInstance().hasSignedInToday());
		assertTrue(PreferenceStore.getInstance().hasSignedInToday());

		// Signed already: a tap only tells the number of days.
		main.findViewById(R.id.main_sign_layout).performClick();
		// The expected toast is built from the same format string, app name and stored day total,
		// so it holds whatever the count is.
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
		// Four days back is 4 * 24 * 3600 * 1000 = 345,600,000 ms; the L makes the product a long,
		// past the three free days a guest gets.
		PreferenceStore.getInstance().setAppInstallTime(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_bottom_layoutView).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.needlogin_msg), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// peekNextStartedActivity leaves the intent in place, so next() below can still take it.
		Ui.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), next(main));
	}

	@Test
	public void backTwiceExits() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// One back press only warns; the second press in a row finishes the screen.
		main.onBackPressed();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void currentBookStartAndSummary() throws Exception {
		// Runs another screen test's body here and reuses the storage and preferences it leaves,
		// so this home screen has a downloaded current book.
		new BookScreensTest().freeBookDownloadsThenRecites();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_book_info_layout).performClick();
		assertEquals(BookDetailActivity.class.getName(), next(main));
		main.findViewById(R.id.main_bottom_layoutView).performClick();
		// The start button launches the recite screen for a result; the recorded request is kept
		// so the result can be matched to it.
		Intent recite = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ReciteActivity.class.getName(), recite.getComponent().getClassName());

		Intent summary = new Intent().putExtra("total_recite", 5).putExtra("answer_right", 4)
				.putExtra("answer_wrong", 1).putExtra("gold_info", "+").putExtra("gold_count", 2)
				.putExtra("total_time", "01:10");
		// Delivers the summary as if ReciteActivity had finished with RESULT_OK, which makes the
		// screen show its summary dialog.
		shadowOf(main).receiveResult(recite, Activity.RESULT_OK, summary);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// Only the recited count 5 and the time 01:10 are checked, not the message's full wording.
		assertTrue(message.contains("5") && message.contains("01:10"));
	}

	@Test
	public void tapOnTheDailySentenceSpeaksIt() throws Exception {
		TestBooks.freshStorage();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Ui.waitFor(() -> !TextUtils.isEmpty(PreferenceStore.getInstance().getLastDailySentence()));
		String sentence = ((TextView) main.findViewById(R.id.main_daily_content)).getText().toString();
		// The spoken sentence is cached in the temp path under the sentence's String.hashCode with
		// an .mp3 ending.
		final File mp3 = new File(LocalStorage.getTempPath(), sentence.hashCode() + ".mp3");
		// ShadowMediaPlayer needs media info (500 ms long, no preparation delay) for a data source
		// before it can be played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(500, 0));
		main.findViewById(R.id.main_daily_layout).performClick();
		// The sentence's speech comes from the server and is kept for the next time.
		Ui.waitFor(() -> mp3.length() > 0);
		assertTrue(mp3.length() > 0);
	}

	@Test
	public void newerWordsOnTheServerArePromptedAndFetched() throws Exception {
		TestBooks.freshStorage();
		// The words of the book on the server are newer than these.
		TestBooks.makeBook("enbasics001", 1, 3);
		PreferenceStore.getInstance().setLastLearnBookId("enbasics001");
		PreferenceStore.getInstance().saveBook(WordDatabase.readBookInfo("enbasics001"));
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final AlertDialog[] prompt = new AlertDialog[1];
		// Lambdas capture only effectively final locals, so the found dialog is handed out through
		// a one-element array.
		Ui.waitFor(() -> (prompt[0] = dialogSaying(main.getString(R.string.fetch_words_msg))) != null);
		prompt[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> main.getString(R.string.download_book_success).equals(Ui.toastText()));
		assertEquals(main.getString(R.string.download_book_success), Ui.toastText());
		// After the fetch, the local words.db carries the same updated time as the server's copy.
		assertEquals(ReciteApi.getUpdatedTime("enbasics001", "words.db"), WordDatabase.getUpdatedTime("enbasics001", "words.db"));
	}

	private static AlertDialog dialogSaying(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// String.valueOf turns a dialog with no message into the text null instead of
			// throwing, so such dialogs simply don't match.
			if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	@Test
	public void loginLogoutAndBookChangeBroadcasts() throws Exception {
		TestBooks.freshStorage();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(main);
		// Login: the user's avatar takes the guest icon's place.
		assertEquals(1, ReciteApi.login("demo", "demo1234"));
		// Sent through LocalBroadcastManager, the action the screen listens on for a completed
		// login.
		broadcasts.sendBroadcast(new Intent("com.altatro.login_success"));
		Ui.waitFor(() -> main.findViewById(R.id.user_icon_default).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.user_icon_image).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.user_icon_default).getVisibility());
		// Logout: the guest's three free days start again.
		PreferenceStore.getInstance().setAppInstallTime(1000L);
		broadcasts.sendBroadcast(new Intent("com.altatro.login_out"));
		Ui.waitFor(() -> PreferenceStore.getInstance().getAppInstallTime() != 1000L);
		// Within 60,000 ms of now means the install time was reset to the moment of logout.
		assertTrue(System.currentTimeMillis() - PreferenceStore.getInstance().getAppInstallTime() < 60000);
		// Book change: the new book shows.
		TestBooks.makeBook("changebook1", 1, 3);
		PreferenceStore.getInstance().setLastLearnBookId("changebook1");
		PreferenceStore.getInstance().saveBook(WordDatabase.readBookInfo("changebook1"));
		broadcasts.sendBroadcast(new Intent("com.altatro.book.change"));
		final TextView book = (TextView) main.findViewById(R.id.main_book_name);
		// The expected title is the one the newly made book carries.
		Ui.waitFor(() -> "Test book".equals(book.getText().toString()));
		assertEquals("Test book", book.getText().toString());
	}
}
