/*
 * Tests CardExplainActivity as reached from CardListActivity. Before each test a book is built,
 * its first and third words are rewritten, the book is switched in, and the first card's arrow is
 * clicked. The intent that click records starts the explanation screen. Tests cover the dictionary
 * button's intent, the floating button's page popup, dropping a late explanation, dragging that
 * button, and the speak links the WebView client turns into MediaPlayer playback. One server is
 * started for the class; its address goes into recite.server before each test and is cleared
 * after.
 */
package com.altatro.recite.activity.recite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.altatro.dict.LocalStorage;
import com.altatro.dict.util.HttpHelper;
import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;
import com.altatro.recite.activity.Ui;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.support.ReciteManager;
import com.altatro.recite.support.TestBooks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import server.StandInServer;

/** The explanation page of a card, opened from the card list's arrow as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class CardExplainActivityTest {
	private static final String BOOK = "explainbook";
	private static String server;
	private CardExplainActivity explain;

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once per class; every test reuses the same address.
		server = StandInServer.start();
	}

	@Before
	public void openTheFirstCard() throws Exception {
		System.setProperty("recite.server", server);
		TestBooks.freshStorage();
		TestBooks.makeBook(BOOK, 1, 3);
		// The first and the third card hold words the stand-in dictionary explains.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ReciteCache.getWordsDbPath(BOOK), null, SQLiteDatabase.OPEN_READWRITE);
		// The word column stores JniApi.getData of the plain word, while the screen's title shows
		// the plain word, "apple" here. Row ids follow the book id plus "-u0-" and the card index.
		db.execSQL("UPDATE Words SET word = ? WHERE id = ?", new Object[]{JniApi.getData("apple"), BOOK + "-u0-0"});
		db.execSQL("UPDATE Words SET word = ? WHERE id = ?", new Object[]{JniApi.getData("bread"), BOOK + "-u0-2"});
		// Closed before switchBook opens the same database.
		db.close();
		// The test requires switchBook to return true for the rewritten book.
		assertTrue(ReciteManager.getInstance().switchBook(BOOK));
		CardListActivity list = Robolectric.buildActivity(CardListActivity.class, new Intent()
				.putExtra("show_book_id", BOOK).putExtra("show_book_name", "Test book")).setup().get();
		ExpandableListView cards = (ExpandableListView) list.findViewById(R.id.card_list);
		// The row comes from the adapter without layout; its arrow click is recorded as a start on
		// the list activity.
		cards.getExpandableListAdapter().getChildView(0, 0, false, null, cards).findViewById(R.id.card_ass).performClick();
		explain = Robolectric.buildActivity(CardExplainActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	@After
	public void forgetServer() {
		// Cleared so later test classes do not pick up this class's server.
		System.clearProperty("recite.server");
	}

	private String title() {
		return ((TextView) explain.findViewById(R.id.top_center_view)).getText().toString();
	}

	@Test
	public void dictionaryButtonOpensTheDictionaryAppAtTheWord() {
		ResolveInfo dictionary = new ResolveInfo();
		dictionary.activityInfo = new ActivityInfo();
		dictionary.activityInfo.packageName = "other.dict";
		dictionary.activityInfo.name = "other.dict.Main";
		// Only an intent with this action and category resolves to the registered app, so the
		// dictionary button has a target.
		shadowOf(explain.getPackageManager()).addResolveInfoForIntent(new Intent("com.altatro.dict.intent.action.VIEW")
				.addCategory("com.altatro.dict.intent.category.LANG_EN"), dictionary);

		explain.findViewById(R.id.recite_right_rootview).performClick();
		// The started intent carries the first card's word, in plain form, under "word".
		assertEquals("apple", shadowOf(explain).getNextStartedActivity().getStringExtra("word"));
	}

	@Test
	public void floatingButtonPagesToTheNextAndPreviousCard() {
		ViewGroup move = (ViewGroup) explain.findViewById(R.id.move_view);
		((ViewGroup) move.getChildAt(move.getChildCount() - 1)).getChildAt(0).performClick();
		PopupWindow pages = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();

		pages.getContentView().findViewById(R.id.im_nex).performClick();
		// Next goes to the second card, whose word setUp left as "word0x1"; previous returns to
		// "apple".
		assertEquals("word0x1", title());
		pages.getContentView().findViewById(R.id.im_pre).performClick();
		assertEquals("apple", title());
	}

	@Test
	public void anExplanationArrivingAfterPagingOnIsDropped() throws Exception {
		final WebView page = (WebView) explain.findViewById(R.id.webview);
		// Waits for the first card's page, so its load is not among the held tasks.
		Ui.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		// the explanations of the next pages are held back
		List<Runnable> loads = new ArrayList<Runnable>();
		// From here AsyncTask work is queued in loads instead of run. With one task per page
		// change, next, next, previous give index 0 for word0x1, index 1 for bread, and index 2
		// for word0x1 again.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ViewGroup move = (ViewGroup) explain.findViewById(R.id.move_view);
		((ViewGroup) move.getChildAt(move.getChildCount() - 1)).getChildAt(0).performClick();
		PopupWindow pages = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pages.getContentView().findViewById(R.id.im_nex).performClick();
		pages.getContentView().findViewById(R.id.im_nex).performClick();
		pages.getContentView().findViewById(R.id.im_pre).performClick();
		assertEquals("word0x1", title());

		// the explanation of bread, the card paged past, comes now
		loads.get(1).run();
		// The address bread's explanation is cached under, with the LANGUAGE string resource as
		// lang.
		final String bread = String.format("https://api.lookup.example/api/v2/dicts/explain?word=bread&lang=%s&type=recite",
				explain.getString(R.string.LANGUAGE));
		// A filled cache entry means bread's load has finished.
		Ui.waitFor(() -> HttpHelper.getCache(bread) != null);
		// The test takes "flour" as part of bread's explanation; its absence shows the late result
		// was not shown on the word0x1 page.
		assertFalse(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("flour"));
	}

	@Test
	public void floatingButtonDraggedPastTheRightEdgeOpensNoPopup() {
		ViewGroup move = (ViewGroup) explain.findViewById(R.id.move_view);
		View button = ((ViewGroup) move.getChildAt(move.getChildCount() - 1)).getChildAt(0);
		int[] at = new int[2];
		button.getLocationOnScreen(at);
		// The drag ends 40 px short of the display width.
		int right = explain.getWindowManager().getDefaultDisplay().getWidth() - 40;
		View window = explain.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		// Down 4 px inside the button, moved at 300 ms and released at 400 ms; after a one-second
		// idle no popup may exist.
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + 4, at[1] + 4, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_MOVE, right, at[1] + 4, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, right, at[1] + 4, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	private DataSource speak(String link) throws Exception {
		final WebView page = (WebView) explain.findViewById(R.id.webview);
		Ui.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("href=\"cmd://Speak/_us_/\""));
		final AtomicReference<DataSource> played = new AtomicReference<DataSource>();
		// Records the DataSource the player is given, and reports it as MediaInfo(200, 0) so
		// playback can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.set(source);
			return new ShadowMediaPlayer.MediaInfo(200, 0);
		});

		// the web view hands a tapped link to its client
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
		Ui.waitFor(() -> played.get() != null);
		return played.get();
	}

	@Test
	public void speakLinkOfThePageReadsTheWordInItsVoice() throws Exception {
		DataSource played = speak("cmd://Speak/_us_/");
		// the word's audio in the US voice, fetched from the speech server, is played
		File audio = new File(LocalStorage.getTempPath(), ("apple" + "en_us_female").hashCode() + ".mp3");
		assertEquals(DataSource.toDataSource(audio.getAbsolutePath()), played);
		// A nonzero length shows the audio was actually written before playback.
		assertTrue(audio.length() > 0);
	}

	@Test
	public void speakLinkWithItsOwnWordReadsThatWord() throws Exception {
		// A word after the voice segment replaces the card's word: _uk_ with pear gives "pear"
		// with "en_uk_male".
		DataSource played = speak("cmd://Speak/_uk_/pear");
		File audio = new File(LocalStorage.getTempPath(), ("pear" + "en_uk_male").hashCode() + ".mp3");
		assertEquals(DataSource.toDataSource(audio.getAbsolutePath()), played);
	}
}
