/*
 * Tests SyncManager against its Couchbase Lite database. The helpers write card and statistic
 * documents straight into store.database, and each test reads them back through the manager's
 * queries, its last-learn-config lookup, deleteBookData, startSync and showNotification. setUp
 * runs TestBooks.freshStorage before building a new SyncManager, so each test begins with new
 * storage and no ReciteManager singleton. syncAndWait signs in through app settings and counts
 * down a latch of 2 for each progress report whose running flag is false.
 */
package com.altatro.recite.support.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;
import com.altatro.recite.activity.MainActivity;
import com.altatro.recite.app.DateUtils;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.support.TestBooks;
import com.altatro.recite.support.entities.CBBookStatisticDocument;
import com.altatro.recite.support.entities.CBCardReciteInfoDocument;
import com.altatro.recite.support.entities.CBLastLearnConfigDocument;
import com.couchbase.lite.Query;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

import java.lang.reflect.Method;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
	private static final String BOOK = "syncbook01";
	private static final String OTHER = "otherbook1";
	/**
	 * The tests set store.bookId and read store.database directly; the lookups below use whatever
	 * bookId was last assigned.
	 */
	private SyncManager store;

	@Before
	public void setUp() throws Exception {
		TestBooks.freshStorage();
		store = new SyncManager();
	}

	private void card(String bookId, String uuid, int unit, int level, long dueTime) throws Exception {
		// The document id is "card-" plus uuid, and the unit is stored as text, e.g.
		// "syncbook01_10" for unit 10.
		CBCardReciteInfoDocument card = new CBCardReciteInfoDocument("card-" + uuid, bookId, uuid, bookId + "_" + unit);
		card.setLevel(level);
		card.setDueTime(dueTime);
		card.save(store.database);
	}

	private void statistic(String bookId, String date) throws Exception {
		// Fetches the document at "stat-" + bookId + date (no separator) into the entity, then
		// fills in its fields and saves it.
		CBBookStatisticDocument stat = CBBookStatisticDocument.fromDocument(store.database.getDocument("stat-" + bookId + date));
		stat.setDocId("stat-" + bookId + date);
		stat.setBookId(bookId);
		stat.setReciteDate(date);
		stat.setCountNew(1);
		stat.save(store.database);
	}

	private static int count(Query query) throws Exception {
		return query.run().getCount();
	}

	@Test
	public void theLastUnitIsTheHighestUnitNumberOfTheBook() throws Exception {
		// Cards are written out of unit order, and "_10" only beats "_9" numerically; a text
		// comparison would pick "_9".
		card(BOOK, "a", 2, 1, 1L);
		card(BOOK, "b", 10, 1, 1L);
		card(BOOK, "c", 9, 1, 1L);
		// OTHER's unit 30 is higher still, so the result also shows the search is limited to the
		// book.
		card(OTHER, "d", 30, 1, 1L);
		store.bookId = BOOK;
		assertEquals(BOOK + "_10", store.resolveLastLearnConfig().getUnit());
		store.bookId = "nocardsbook";
		// A book with no cards falls back to unit 0, written as "<bookId>_0".
		assertEquals("nocardsbook_0", store.resolveLastLearnConfig().getUnit());
	}

	@Test
	public void dueCardsComeInDueOrderWithinTheBookAndRange() throws Exception {
		long now = System.currentTimeMillis();
		card(BOOK, "late", 0, 1, now - 1000L);
		card(BOOK, "early", 0, 1, now - 86400000L);
		card(BOOK, "future", 0, 1, now + 86400000L);
		card(OTHER, "elsewhere", 0, 1, now - 5000L);
		Query query = store.createDueCardQuery();
		// Keys are [bookId, dueTime]. The range [BOOK, 0] to [BOOK, now] keeps BOOK's two cards
		// that are already due, drops "future" (now + one day) and drops OTHER's card by its first
		// key element.
		query.setStartKey(java.util.Arrays.asList(BOOK, 0));
		query.setEndKey(java.util.Arrays.asList(BOOK, now));
		com.couchbase.lite.QueryEnumerator rows = query.run();
		assertEquals(2, rows.getCount());
		// Rows come in ascending due time: "early" at now − 86400000 ms comes before "late" at now
		// − 1000 ms. Each row's value is the card's uuid.
		assertEquals("early", rows.getRow(0).getValue());
		assertEquals("late", rows.getRow(1).getValue());
		// The document's due_time must come back as a Long for the key range to compare it with
		// the long bounds.
		assertTrue(rows.getRow(0).getDocument().getProperty("due_time") instanceof Long);

		query.setDescending(true);
		// With descending order the start key must be the larger one. now*2 lies past "future",
		// and the limit of 1 returns the card due latest.
		query.setStartKey(java.util.Arrays.asList(BOOK, now * 2));
		query.setEndKey(java.util.Arrays.asList(BOOK, 0));
		query.setLimit(1);
		assertEquals("future", query.run().next().getValue());
	}

	@Test
	public void deletingABookRemovesOnlyItsCardsStatisticsAndConfig() throws Exception {
		card(BOOK, "a", 0, 4, 5L);
		card(OTHER, "b", 0, 4, 5L);
		// Two statistics for BOOK, one today and one 100 days ago, so deleteBookData must remove
		// them whatever their date.
		statistic(BOOK, DateUtils.today());
		statistic(BOOK, DateUtils.daysAgo(100));
		statistic(OTHER, DateUtils.today());
		for (String bookId : new String[]{BOOK, OTHER}) {
			CBLastLearnConfigDocument config = new CBLastLearnConfigDocument(bookId);
			config.setUnit(bookId + "_3");
			config.save(store.database);
		}

		store.deleteBookData(BOOK);

		assertEquals(0, count(store.createCardCountQuery(BOOK)));
		assertEquals(1, count(store.createCardCountQuery(OTHER)));
		Query stats = store.createStatisticQuery();
		// Only OTHER's statistic for today survives the deletion.
		assertEquals(1, count(stats));
		store.bookId = BOOK;
		// findLastLearnConfig reads store.bookId, so the field is switched before each lookup.
		assertNull(store.findLastLearnConfig());
		store.bookId = OTHER;
		assertEquals(OTHER + "_3", store.findLastLearnConfig().getUnit());
	}

	/** A manual sync as amy, waited for until both the pull and the push have ended. */
	private void syncAndWait() throws Exception {
		// These three settings make up the signed-in user; the owner query below looks up this
		// user id.
		JniApi.setAppSetting("tool_auth_UserName", "amy");
		JniApi.setAppSetting("tool_auth_UserId", "u1001");
		JniApi.setAppSetting("tool_auth_AccessToken", "token");
		final CountDownLatch finished = new CountDownLatch(2);
		store.startSync(SyncManager.SyncMode.SYNC_MANUAL, new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// Every notification is cast to SyncProgress. Only reports with running false
				// count down, so the latch opens after two ends. If they do not arrive within five
				// seconds, the assertion fails.
				if (!((SyncManager.SyncProgress) data).running) {
					finished.countDown();
				}
			}
		});
		assertTrue(finished.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void syncAfterLoginMovesGuestDocumentsAndReportsTheEnd() throws Exception {
		card(BOOK, "guestcard", 0, 2, 5L);
		syncAndWait();

		// Start and end key are both "u1001", so the query matches exactly the documents owned by
		// that user id.
		Query owner = store.createOwnerQuery();
		owner.setStartKey("u1001");
		owner.setEndKey("u1001");
		assertEquals(1, count(owner));
		// After sync the guest card exists under the id "word-u-u1001-u-guestcard", and the old
		// "card-guestcard" id is gone.
		assertNotNull(store.database.getExistingDocument("word-u-u1001-u-guestcard"));
		assertNull(store.database.getExistingDocument("card-guestcard"));
	}

	@Test
	public void syncsOneAfterAnotherKeepOneObserverForA401() throws Exception {
		for (int i = 0; i < 3; i++) {
			syncAndWait();
		}
		// After three completed syncs, the finish observable still holds a single observer, so
		// repeated syncs do not pile up listeners.
		assertEquals(1, store.getFinishObservable().countObservers());
	}

	@Test
	public void afterA401TheSyncStartsAgainOnlyWhileTheLoginHolds() throws Exception {
		// StandInServer.start returns the base address, which is handed over through the
		// recite.server system property.
		System.setProperty("recite.server", StandInServer.start());
		// 1 is the value login returns here for this account.
		assertEquals(1, ReciteApi.login("demo", "demo1234"));
		store.startSync(SyncManager.SyncMode.SYNC_MANUAL, null);
		// The replication stand-in never meets a 401; the event its listener sends on one is sent here.
		Method refused = SyncManager.FinishObservable.class.getDeclaredMethod("emitFinished");
		refused.setAccessible(true);
		// Polls for up to 100 × 50 ms (5 s) until startSync has registered its observer.
		for (int i = 0; i < 100 && store.getFinishObservable().countObservers() == 0; i++) Thread.sleep(50);
		refused.invoke(store.getFinishObservable());
		for (int i = 0; i < 100 && store.getFinishObservable().countObservers() == 0; i++) Thread.sleep(50);
		// With the login still valid, the emitted finish restarts the sync, which registers one
		// observer again.
		assertEquals(1, store.getFinishObservable().countObservers());

		// Changing the access token means the login no longer holds, so the next finish event
		// leaves no observer behind.
		JniApi.setAppSetting("tool_auth_AccessToken", "forged");
		refused.invoke(store.getFinishObservable());
		assertEquals(0, store.getFinishObservable().countObservers());
		System.clearProperty("recite.server");
	}

	@Test
	public void syncNotificationTellsOfTheSyncAndOpensTheMainScreen() throws Exception {
		Context app = JniApi.appcontext;
		SyncManager.showNotification(app.getString(R.string.sync_title), app.getString(R.string.sync_msg));
		// Notification id 100 is where showNotification posts. The check also covers its content
		// intent, which targets MainActivity.
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
		assertEquals(app.getString(R.string.sync_title), shadowOf(shown).getContentTitle().toString());
		assertEquals(app.getString(R.string.sync_msg), shadowOf(shown).getContentText().toString());
		assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
