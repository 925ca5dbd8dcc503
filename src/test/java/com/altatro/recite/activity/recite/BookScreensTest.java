/*
 * Drives the book screens end to end in Robolectric: the catalogue list, the detail screen's
 * purchase, redeem and download paths, its menus, the card list and explanation, the progress
 * list, the cache manager and the download notification. setUp pauses the choreographer, wipes
 * storage, starts a server and initialises the app's services. serve and serveGifts restart the
 * server on an edited copy of stubs/server/data.json for tests that need other data. openBook
 * walks the catalogue as a user would. Many tests first call freeBookDownloadsThenRecites so that
 * enbasics001 is on the device, then poll with Ui.waitFor for results that do not hold straight
 * after a click.
 */
package com.altatro.recite.activity.recite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Observer;
import java.util.function.UnaryOperator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import com.altatro.recite.R;
import com.altatro.recite.ReciteApplication;
import com.altatro.recite.activity.Ui;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.activity.user.AboutActivity;
import com.altatro.recite.activity.user.BuyGoldActivity;
import com.altatro.recite.activity.user.CacheManageActivity;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.support.ReciteManager;
import com.altatro.recite.support.TestBooks;
import com.altatro.recite.support.book.WordDatabase;
import com.altatro.recite.support.service.download.DownloadHelper;
import com.altatro.recite.support.service.download.DownloadObservable;
import com.altatro.recite.support.service.download.DownloadObserver;
import com.altatro.recite.support.service.download.DownloadService;
import com.altatro.recite.support.service.download.DownloadTask;
import com.altatro.recite.view.CustomClipLoading;
import com.altatro.recite.support.entities.BookEntity;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BookScreensTest {

	@Before
	public void setUp() throws Exception {
		// With the choreographer paused, frame callbacks run only as the main looper's clock
		// advances, not on their own.
		ShadowChoreographer.setPaused(true);
		// Each test starts with no book on the device: a book downloaded by one would skip another's purchase.
		TestBooks.freshStorage();
		// The server property is set before initServices, so services created there see this
		// test's server.
		System.setProperty("recite.server", StandInServer.start());
		ReciteApplication.initServices(RuntimeEnvironment.getApplication());
	}

	/** Opens the book list, taps the named book and opens the detail screen it starts. */
	private BookDetailActivity openBook(String name) throws Exception {
		// Builds the catalogue, waits until its progress view is gone, then clicks every child
		// whose name matches across all groups. The first started intent must be
		// BookDetailActivity. If no child matches, getNextStartedActivity returns null and the
		// next line throws.
		final BookListActivity list = Robolectric.buildActivity(BookListActivity.class).setup().get();
		Ui.waitFor(() -> list.findViewById(R.id.progress).getVisibility() == View.GONE);
		ExpandableListView view = (ExpandableListView) list.findViewById(R.id.book_list);
		ExpandableListAdapter adapter = view.getExpandableListAdapter();
		// Requires at least two groups from the served catalogue.
		assertTrue(adapter.getGroupCount() >= 2);
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// Only children of expanded groups have a flat list position, so each group is
			// expanded before its children are looked up.
			view.expandGroup(g);
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (name.equals(((BookEntity) adapter.getChild(g, c)).name)) {
					// Converts the packed child position into the flat list index that
					// performItemClick expects.
					int flat = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					view.performItemClick(null, flat, 0);
				}
			}
		}
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		BookDetailActivity activity = Robolectric.buildActivity(BookDetailActivity.class, detail).setup().get();
		assertEquals(name, ((TextView) activity.findViewById(R.id.top_center_view)).getText().toString());
		return activity;
	}

	/** A server whose data gives the demo account 20 gold and the code 2026 for the priced book; the shipped data gives neither. */
	private static void serveGifts() throws Exception {
		// String.replace changes nothing when the text is absent, so a change in data.json's
		// formatting would quietly leave the account at 0 gold with no code.
		serve(json -> json.replace("\"f\", \"gold\": 0", "\"f\", \"gold\": 20")
				.replace("\"redeemCodes\": []", "\"redeemCodes\": [{\"code\": \"2026\", \"book\": \"entravel003\", \"uses\": 1}]"));
	}

	/** A server on the shipped data as edit changes it. */
	private static void serve(UnaryOperator<String> edit) throws Exception {
		// A temp copy is edited, so the shipped file is never changed.
		File data = File.createTempFile("data", ".json");
		Files.write(data.toPath(), edit.apply(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
				StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		// The data property exists only around start(); clearing it afterwards means later start()
		// calls in other tests run without it.
		System.setProperty("recite.server.data", data.getPath());
		System.setProperty("recite.server", StandInServer.start());
		System.clearProperty("recite.server.data");
	}

	/**
	 * For a book not yet owned, the start/review tap must bring up the buy confirmation; the title
	 * check fails on any other dialog.
	 */
	private static AlertDialog purchaseDialog(BookDetailActivity detail) {
		detail.findViewById(R.id.book_start_review_layout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(detail.getString(R.string.buy_book_conform_title), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void buyingABookIsNotPaid() throws Exception {
		// The test requires login to return 1 before the purchase can go on.
		assertEquals(1, ReciteApi.login("demo", "demo1234"));
		BookDetailActivity detail = openBook("On the Road");
		purchaseDialog(detail).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> Ui.toastText() != null);
		// Without gift data the purchase ends with the pay-cancel toast, and no screen is started.
		assertEquals(detail.getString(R.string.pay_result_cancel), Ui.toastText());
		assertEquals(null, shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void tooLittleGoldOffersTheGoldShop() throws Exception {
		// A new account holds no gold; this book costs 20.
		assertEquals(1, ReciteApi.register("poor@mail.test", "secret12"));
		final BookDetailActivity detail = openBook("Nature Words");
		purchaseDialog(detail).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final String message = detail.getString(R.string.gold_not_enough_msg);
		// String.valueOf turns a missing message into "null" instead of throwing, so the wait just
		// keeps polling.
		Ui.waitFor(() -> message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The positive button of the not-enough-gold dialog leads to BuyGoldActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		assertEquals(BuyGoldActivity.class.getName(), Ui.started(detail));
	}

	@Test
	public void goldBookIsBoughtWithGoldThenRecites() throws Exception {
		// serveGifts gives the demo account 20 gold; this book costs 20, so after the purchase 20
		// − 20 = 0 is expected from fetchUserCoin.
		serveGifts();
		assertEquals(1, ReciteApi.login("demo", "demo1234"));
		final BookDetailActivity detail = openBook("Nature Words");
		purchaseDialog(detail).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		assertEquals(ReciteActivity.class.getName(), Ui.started(detail));
		assertEquals(0, ReciteApi.fetchUserCoin());
	}

	@Test
	public void redeemedBookDownloadsThenRecites() throws Exception {
		serveGifts();
		assertEquals(1, ReciteApi.login("demo", "demo1234"));
		final BookDetailActivity detail = openBook("On the Road");
		final AlertDialog purchase = purchaseDialog(detail);
		// The neutral button of the buy dialog opens a code-entry dialog; the wait below ends once
		// a dialog other than the purchase one is latest.
		purchase.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != purchase);
		AlertDialog code = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(code).getView()).setText("2026");
		code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		assertEquals(ReciteActivity.class.getName(), Ui.started(detail));
		assertTrue(ReciteCache.hasWordsDb("entravel003"));
	}

	@Test
	public void freeBookDownloadsThenRecites() throws Exception {
		assertEquals(1, ReciteApi.login("demo", "demo1234"));
		final BookDetailActivity detail = openBook("Everyday Basics");
		// A free book needs no purchase: its words download under a bar, then reciting opens.
		boolean downloaded = ReciteCache.hasWordsDb("enbasics001");
		detail.findViewById(R.id.book_start_review_layout).performClick();
		Ui.waitFor(() -> downloaded || ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(downloaded || ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// getNextStartedActivity consumes the intent, so it is captured inside the wait through an
		// array a lambda can assign.
		final Intent[] next = new Intent[1];
		Ui.waitFor(() -> (next[0] = shadowOf(detail).getNextStartedActivity()) != null);
		assertNotNull(next[0]);
		assertEquals(ReciteActivity.class.getName(), next[0].getComponent().getClassName());
	}

	@Test
	public void downloadedBookMenuDescriptionAndCards() throws Exception {
		// Runs the whole free-book test first, leaving enbasics001 downloaded and the account
		// signed in.
		freeBookDownloadsThenRecites();
		Intent intent = new Intent().putExtra("show_book_entity", WordDatabase.readBookInfo("enbasics001"));
		BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();

		// Right menu: settings, cache management, About.
		detail.findViewById(R.id.book_detail_right_rootview).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(AboutActivity.class.getName(), Ui.started(detail));

		// A double tap on the description opens it in full.
		View desc = detail.findViewById(R.id.book_detail_desc_layout);
		long t = SystemClock.uptimeMillis();
		// Two taps 100 ms apart, each a down at time t and an up 20 ms later: t, t+20, then t+100,
		// t+120, all at (10, 10).
		for (long at : new long[] { t, t + 100 }) {
			desc.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
			desc.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, 10, 10, 0));
		}
		TextView full = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.poptext);
		// The full text must equal the desc stored for the book, not a shortened form.
		assertEquals(WordDatabase.readBookInfo("enbasics001").desc, full.getText().toString());

		// The card list shows the book's units with their words.
		detail.findViewById(R.id.book_detail_showCardList_layout).performClick();
		Intent cards = shadowOf(detail).getNextStartedActivity();
		assertEquals(CardListActivity.class.getName(), cards.getComponent().getClassName());
		CardListActivity list = Robolectric.buildActivity(CardListActivity.class, cards).setup().get();
		ExpandableListView view = (ExpandableListView) list.findViewById(R.id.card_list);
		// Group 0 needs at least two children, since child (0, 1) is compared with getNextCard
		// below.
		assertTrue(view.getExpandableListAdapter().getGroupCount() > 0);
		assertTrue(view.getExpandableListAdapter().getChildrenCount(0) > 1);

		// A card's arrow opens its explanation, which pages on to the next card of the list.
		View row = view.getExpandableListAdapter().getChildView(0, 0, false, null, view);
		row.findViewById(R.id.card_ass).performClick();
		Intent explain = shadowOf(list).getNextStartedActivity();
		assertEquals(CardExplainActivity.class.getName(), explain.getComponent().getClassName());
		CardExplainActivity card = Robolectric.buildActivity(CardExplainActivity.class, explain).setup().get();
		TextView cardTitle = (TextView) card.findViewById(R.id.top_center_view);
		String first = cardTitle.getText().toString();
		assertEquals(((TextView) row.findViewById(R.id.card_name)).getText().toString(), first);
		// Opening card (0, 0) from the list registers the list as the explanation listener, and
		// its next card is then child (0, 1).
		assertEquals(list, ReciteApplication.getCardExplainListener());
		assertEquals(view.getExpandableListAdapter().getChild(0, 1), list.getNextCard());
	}

	@Test
	public void imageDownloadDialogAndMyBooks() throws Exception {
		freeBookDownloadsThenRecites();
		BookEntity book = WordDatabase.readBookInfo("enbasics001");
		final BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class,
				new Intent().putExtra("show_book_entity", book)).setup().get();
		// Download the pictures: the dialog's first button lets it go on in the background.
		Ui.waitFor(() -> detail.findViewById(R.id.book_detail_download_layout).hasOnClickListeners());
		detail.findViewById(R.id.book_detail_download_layout).performClick();
		Ui.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The positive button leaves the download going in the background; the dialog closes and
		// the add toast is shown.
		download.getButton(ProgressDialog.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> !download.isShowing());
		assertFalse(download.isShowing());
		assertEquals(detail.getString(R.string.download_images_add_toast), Ui.toastText());

		// My books: the downloaded book with its progress (a row opens it: myBooksRowOpensTheDownloadedBook); the swipe menu deletes it.
		final ReciteBookProgressActivity books = Robolectric.buildActivity(ReciteBookProgressActivity.class).setup().get();
		final ListView list = (ListView) books.findViewById(R.id.pr_sw_list);
		// One row is expected, the only downloaded book.
		Ui.waitFor(() -> list.getChildCount() == 1);
		books.findViewById(R.id.recite_right_rootview).performClick();
		assertEquals(CacheManageActivity.class.getName(), Ui.started(books));

		ViewGroup row = (ViewGroup) list.getChildAt(0);
		// Swipes along the row's middle from 10 px inside the right edge to x = 10 over 150 ms,
		// with two moves in between. A positive scrollX shows the row slid open to show its
		// buttons.
		int y = row.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, list.getWidth() / 2, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, y, 0));
		assertTrue(row.getScrollX() > 0);
		// Child 2 of the opened row, confirmed, removes the book; the empty layout shows and the
		// adapter count drops to 0.
		row.getChildAt(2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> books.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void missingBookClosesTheScreen() {
		org.robolectric.android.controller.ActivityController<BookDetailActivity> detail = Robolectric.buildActivity(
				BookDetailActivity.class, new Intent().putExtra("show_book_name", "-")).setup();
		// "-" names no book, so the screen finishes during setup.
		assertTrue(detail.get().isFinishing());
		// As on a device, the finished screen is destroyed and lets go of its receivers.
		detail.destroy();
	}

	@Test
	public void cachedImagesShowThenDelete() throws Exception {
		freeBookDownloadsThenRecites();
		// handleIntent runs the queued download on the test thread, so the pictures file exists
		// once it returns.
		DownloadHelper.addDownload(RuntimeEnvironment.getApplication(), WordDatabase.readBookInfo("enbasics001"));
		Robolectric.buildIntentService(DownloadService.class).create().handleIntent();
		assertTrue(new File(ReciteCache.getImagesDbPath("enbasics001")).exists());

		final CacheManageActivity cache = Robolectric.buildActivity(CacheManageActivity.class).setup().get();
		final ListView list = (ListView) cache.findViewById(R.id.sw_list);
		Ui.waitFor(() -> list.getChildCount() == 1);
		CustomClipLoading status = (CustomClipLoading) list.getChildAt(0).findViewById(R.id.item_status_image);
		assertNotNull(status.getDrawable());

		// Swipe button 1 deletes the pictures only.
		ViewGroup row = (ViewGroup) list.getChildAt(0);
		// Scrolls the row fully open instead of swiping, to reach its buttons directly.
		row.scrollTo(row.getWidth(), 0);
		row.getChildAt(2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Only the pictures file goes; the words database must remain.
		Ui.waitFor(() -> !new File(ReciteCache.getImagesDbPath("enbasics001")).exists());
		assertFalse(new File(ReciteCache.getImagesDbPath("enbasics001")).exists());
		assertTrue(ReciteCache.hasWordsDb("enbasics001"));
	}

	@Test
	public void myBooksRowOpensTheDownloadedBook() throws Exception {
		freeBookDownloadsThenRecites();
		ReciteBookProgressActivity books = Robolectric.buildActivity(ReciteBookProgressActivity.class).setup().get();
		final ListView list = (ListView) books.findViewById(R.id.pr_sw_list);
		Ui.waitFor(() -> list.getChildCount() == 1);
		// Clicking the row starts BookDetailActivity; its intent is used below as the list sent
		// it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class,
				shadowOf(books).getNextStartedActivity()).setup().get();
		// The downloaded book's own page: its card list, not only the catalogue's "Start".
		assertEquals(View.VISIBLE, detail.findViewById(R.id.book_detail_showCardList_layout).getVisibility());
	}

	@Test
	public void downloadNotificationOpensTheBook() throws Exception {
		freeBookDownloadsThenRecites();
		Application app = RuntimeEnvironment.getApplication();
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final PendingIntent[] tap = new PendingIntent[1];
		// Each task change overwrites tap[0] with the first notification's contentIntent, so the
		// last change wins. get(0) throws if no notification is posted at that moment.
		Observer observer = new DownloadObserver() {
			@Override
			public void onTaskChanged(DownloadTask task) {
				tap[0] = shadowOf(notifications).getAllNotifications().get(0).contentIntent;
			}
		};
		DownloadObservable.getInstance().addObserver(observer);
		DownloadHelper.addDownload(app, PreferenceStore.getInstance().getBook("enbasics001"));
		Robolectric.buildIntentService(DownloadService.class).create().handleIntent();
		// DownloadObservable is a shared instance, so the observer is removed before later
		// downloads could call it.
		DownloadObservable.getInstance().deleteObserver(observer);
		BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class,
				shadowOf(tap[0]).getSavedIntent()).setup().get();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.book_detail_showCardList_layout).getVisibility());
		// The other tests start without the pictures.
		ReciteCache.deleteImagesDb("enbasics001");
	}

	/** The downloaded free book's page, as the home screen opens it. */
	private BookDetailActivity openDownloadedBook() throws Exception {
		// Same path as the home screen: the book info read from the downloaded words database
		// under "show_book_entity".
		freeBookDownloadsThenRecites();
		Intent intent = new Intent().putExtra("show_book_entity", WordDatabase.readBookInfo("enbasics001"));
		return Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
	}

	@Test
	public void rightMenuOpensTheBookList() throws Exception {
		BookDetailActivity detail = openDownloadedBook();
		detail.findViewById(R.id.book_detail_right_rootview).performClick();
		// Item 3 of the right menu starts BookListActivity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(BookListActivity.class.getName(), Ui.started(detail));
	}

	@Test
	public void refreshSyncsTheBook() throws Exception {
		// Signed in as the download left it: the book's progress syncs under a dialog.
		final BookDetailActivity detail = openDownloadedBook();
		// Sync ends with the sync_complete toast, which the wait polls for.
		detail.findViewById(R.id.book_detail_refresh_layout).performClick();
		Ui.waitFor(() -> detail.getString(R.string.sync_complete).equals(Ui.toastText()));
		assertEquals(detail.getString(R.string.sync_complete), Ui.toastText());
	}

	@Test
	public void cancellingThePictureDownloadDropsIt() throws Exception {
		BookDetailActivity detail = openDownloadedBook();
		final View download = detail.findViewById(R.id.book_detail_download_layout);
		Ui.waitFor(() -> download.hasOnClickListeners());
		download.performClick();
		Ui.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
		Ui.waitFor(() -> download.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, download.getVisibility());
		assertNull(DownloadHelper.getTaskById("enbasics001"));
	}

	@Test
	public void emptyCatalogueShowsTheFailureDialog() throws Exception {
		// (?s) lets .*? cross lines. The lazy match runs from "books": [ to the first newline
		// followed by two spaces and ], and the whole array becomes empty. replaceFirst changes
		// nothing if the layout differs.
		serve(json -> json.replaceFirst("(?s)\"books\": \\[.*?\n  \\],", "\"books\": [],"));
		final BookListActivity list = Robolectric.buildActivity(BookListActivity.class).setup().get();
		Ui.waitFor(() -> list.findViewById(R.id.progress).getVisibility() == View.GONE);
		AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.dialog_init_booklist_fail), shadowOf(failure).getTitle().toString());
		// With no books, confirming the failure dialog finishes the list screen.
		failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> list.isFinishing());
		assertTrue(list.isFinishing());
	}

	@Test
	public void myBooksResetsABook() throws Exception {
		freeBookDownloadsThenRecites();
		ReciteManager manager = ReciteManager.getInstance();
		manager.switchBook("enbasics001");
		// Two cards of the switched book are answered correctly, then sent through a main-looper
		// handler before the progress list is built.
		manager.recordAnswer(manager.nextCard(), true);
		manager.recordAnswer(manager.nextCard(), true);
		manager.sendLearningInfo(new Handler(Looper.getMainLooper()));
		ReciteBookProgressActivity books = Robolectric.buildActivity(ReciteBookProgressActivity.class).setup().get();
		final ListView list = (ListView) books.findViewById(R.id.pr_sw_list);
		Ui.waitFor(() -> list.getChildCount() == 1);
		final TextView percent = (TextView) list.getChildAt(0).findViewById(R.id.item_pro);
		// Progress is shown with two decimals, "20.00%" here and "00.00%" once reset.
		assertEquals("20.00%", percent.getText().toString());

		// Swipe button 0 resets the book: its progress goes, the book stays.
		ViewGroup row = (ViewGroup) list.getChildAt(0);
		row.scrollTo(row.getWidth(), 0);
		// Child 1 of the opened row resets the book, unlike child 2, which deletes.
		row.getChildAt(1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> "00.00%".equals(percent.getText().toString()));
		assertEquals("00.00%", percent.getText().toString());
		// Unit ids are the book id plus "_0"; no reciting records must remain for it.
		assertEquals(0, manager.queryReciteInfoByUnit("enbasics001_0").size());
		assertTrue(ReciteCache.hasWordsDb("enbasics001"));
	}
}
