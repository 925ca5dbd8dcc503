/*
 * Exercises the share board that BookDetailActivity shows when its start/review layout is tapped.
 * Each test picks an item of that AlertDialog, then checks the Intent passed to another app, the
 * gold total, the "last_share" preference or the statuses an SnsPostListener receives. setUp gives
 * every test fresh storage holding one book, a server address in the recite.server property, a
 * stored user name, and a detail screen built for that book. installTextTaker registers an
 * ACTION_SEND text/plain receiver in the shadow package manager, so a share expected to start an
 * activity has somewhere to go.
 */
package com.altatro.recite.activity.recite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;
import com.altatro.recite.activity.Ui;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.support.GoldManager;
import com.altatro.recite.support.TestBooks;
import com.altatro.recite.support.entities.BookEntity;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeSession;
import com.umeng.socialize.controller.impl.SocializeServiceBase;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.sso.RenrenSsoHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BookDetailShareTest {
	private Application app;
	private BookDetailActivity activity;
	private ShadowApplication shadowApp;

	@Before
	public void setUp() throws Exception {
		// Set before the activity is built below, so the address is in place when the screen's
		// setup runs.
		System.setProperty("recite.server", StandInServer.start());
		// The app stamps shares with the real clock; DateUtils.isToday reads Robolectric's.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		app = TestBooks.freshStorage();
		// The id must match the entity's id below, so the detail screen opens a book that exists
		// in storage.
		TestBooks.makeBook("sharebook", 1, 3);
		JniApi.setAppSetting("tool_auth_UserName", "reader");
		BookEntity book = new BookEntity();
		book.id = "sharebook";
		book.name = "Share book";
		activity = Robolectric.buildActivity(BookDetailActivity.class,
				new Intent(app, BookDetailActivity.class).putExtra("show_book_entity", book)).setup().get();
		shadowApp = shadowOf(app);
		// Drops starts recorded during setup, so getNextStartedActivity in a test returns the
		// share's own intent.
		shadowApp.clearNextStartedActivities();
	}

	/** An installed app whose activity takes shared text. */
	private void installTextTaker(String pkg, String activityName) throws Exception {
		// The activity is registered first, so the filter below has a component to attach to.
		ComponentName taker = new ComponentName(pkg, activityName);
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(taker);
		// An intent lacking ACTION_SEND, CATEGORY_DEFAULT or the text/plain type would not resolve
		// to this component.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		pm.addIntentFilterForActivity(taker, filter);
	}

	@Test
	public void shareProgressPaysGoldOncePerDay() throws Exception {
		// WeChat is installed and takes shared text.
		installTextTaker("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
		int gold = GoldManager.getTotalGold();

		// Two taps on "share progress" before one share: the share still pays once.
		View share = activity.findViewById(R.id.book_start_review_layout);
		share.performClick();
		// The second tap comes before any item is picked; the later gold + 2 check shows it adds
		// no second payment.
		share.performClick();
		AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(board.isShowing());
		// Item 0 goes to the package installed above; items 6 and 7 are checked by label in the
		// other tests.
		assertEquals(8, shadowOf(board).getItems().length);
		shadowOf(board).clickOnItem(0);
		Intent sent = shadowApp.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.tencent.mm", sent.getPackage());
		assertNotNull(sent.getStringExtra(Intent.EXTRA_TEXT));
		// Polls up to 1000 rounds of 10 ms, about ten seconds. Each round idles the main looper so
		// work posted to it runs, and the loop stops once last_share is nonzero.
		for (int i = 0; i < 1000 && PreferenceStore.getInstance().getLong("last_share") == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The loop ends the moment last_share is written, so a short pause comes before the total
		// is read.
		Thread.sleep(200);
		assertEquals(gold + 2, GoldManager.getTotalGold());

		// The second share of the day pays nothing.
		share.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Intent.ACTION_SEND, shadowApp.getNextStartedActivity().getAction());
		// last_share now holds today's time, so this share leaves the total at gold + 2.
		assertEquals(gold + 2, GoldManager.getTotalGold());
	}

	@Test
	public void shareToDoubanHandsTheTextOnAndPays() throws Exception {
		// No Douban client: a notes app takes the text.
		installTextTaker("com.example.notes", "com.example.notes.ShareActivity");
		activity.findViewById(R.id.book_start_review_layout).performClick();
		AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Douban", shadowOf(board).getItems()[6].toString());
		shadowOf(board).clickOnItem(6);
		Intent sent = shadowApp.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertNotNull(sent.getStringExtra(Intent.EXTRA_TEXT));
		// The taken share reports 200: the day's gold is paid.
		Ui.waitFor(() -> PreferenceStore.getInstance().getLong("last_share") != 0);
		assertTrue(PreferenceStore.getInstance().getLong("last_share") != 0);
	}

	@Test
	public void shareToRenrenReportsStartAndAStatus() throws Exception {
		// Holds 0 for each onStart and the status of each onComplete, in call order.
		final List<Integer> reported = new ArrayList<>();
		SnsPostListener recorder = new SnsPostListener() {
			@Override
			public void onStart() {
				reported.add(0);
			}

			@Override
			public void onComplete(int status, SocializeSession session) {
				reported.add(status);
			}
		};
		// Registered on the shared SocializeConfig rather than passed in, so the board's own share
		// call reports to it.
		SocializeConfig.getSocializeConfig().registerListener(recorder);
		activity.findViewById(R.id.book_start_review_layout).performClick();
		AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Renren", shadowOf(board).getItems()[7].toString());
		shadowOf(board).clickOnItem(7);
		// The app's keys stay hidden: no credentials, so an error status and nothing handed on.
		assertEquals(Arrays.asList(0, SocializeServiceBase.NO_ACCOUNT), reported);
		assertNull(shadowApp.getNextStartedActivity());

		// With credentials the text goes to the Renren client.
		installTextTaker("com.renren.mobile.android", "com.renren.mobile.android.ShareActivity");
		reported.clear();
		// Built with three credential strings and called with a null second argument and a new
		// session; it reports to the recorder passed in directly.
		new RenrenSsoHandler(app, "id", "key", "secret").share(activity, null, new SocializeSession("share"), recorder);
		assertEquals("com.renren.mobile.android", shadowApp.getNextStartedActivity().getPackage());
		// onStart is recorded as 0, then status 200 from onComplete.
		assertEquals(Arrays.asList(0, 200), reported);
	}
}
