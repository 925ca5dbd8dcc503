package com.altatro.recite.activity.recite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.support.GoldManager;
import com.altatro.recite.support.TestBooks;
import com.altatro.recite.support.entities.BookEntity;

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
	@Test
	public void shareProgressPaysGoldOncePerDay() throws Exception {
		System.setProperty("recite.server", StandInServer.start());
		// The app stamps shares with the real clock; DateUtils.isToday reads Robolectric's.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Application app = TestBooks.freshStorage();
		TestBooks.makeBook("sharebook", 1, 3);
		JniApi.setAppSetting("tool_auth_UserName", "reader");
		// WeChat is installed and takes shared text.
		ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(wechat);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		pm.addIntentFilterForActivity(wechat, filter);

		BookEntity book = new BookEntity();
		book.id = "sharebook";
		book.name = "Share book";
		BookDetailActivity activity = Robolectric.buildActivity(BookDetailActivity.class,
				new Intent(app, BookDetailActivity.class).putExtra("show_book_entity", book)).setup().get();
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.clearNextStartedActivities();
		int gold = GoldManager.getTotalGold();

		// Two taps on "share progress" before one share: the share still pays once.
		View share = activity.findViewById(R.id.book_start_review_layout);
		share.performClick();
		share.performClick();
		AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(board.isShowing());
		assertEquals(8, shadowOf(board).getItems().length);
		shadowOf(board).clickOnItem(0);
		Intent sent = shadowApp.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.tencent.mm", sent.getPackage());
		assertNotNull(sent.getStringExtra(Intent.EXTRA_TEXT));
		for (int i = 0; i < 1000 && PreferenceStore.getInstance().getLong("last_share") == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(200);
		assertEquals(gold + 2, GoldManager.getTotalGold());

		// The second share of the day pays nothing.
		share.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Intent.ACTION_SEND, shadowApp.getNextStartedActivity().getAction());
		assertEquals(gold + 2, GoldManager.getTotalGold());
	}
}
