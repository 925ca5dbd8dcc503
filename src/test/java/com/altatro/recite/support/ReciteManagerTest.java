/*
 * Tests the ReciteManager singleton on small books made by TestBooks, with storage made fresh
 * before each test. TestBooks.restart between steps checks that the progress written to the
 * learning store reads back after a restart. Helpers use a second SyncManager to plant due times
 * and statistics directly in that store. The tests then check card order, unit progression, failed
 * and reset switches, statistics, the offline catalogue and sign-out.
 */
package com.altatro.recite.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;
import com.altatro.recite.app.AuthStore;
import com.altatro.recite.app.DataFileKind;
import com.altatro.recite.app.DateUtils;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.support.book.WordDatabase;
import com.altatro.recite.support.entities.BookEntity;
import com.altatro.recite.support.book.SyncManager;
import com.altatro.recite.support.entities.BookLearningInfoEntity;
import com.altatro.recite.support.entities.CBBookStatisticDocument;
import com.altatro.recite.support.entities.CBCardReciteInfoDocument;
import com.altatro.recite.support.entities.ReciteCardEntity;
import com.altatro.recite.support.entities.RecitePageEntity;
import com.github.mikephil.charting.data.Entry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReciteManagerTest {
	/**
	 * makeBook names cards BOOK-uN-M and units BOOK_N, as the assertions show.
	 */
	private static final String BOOK = "recitebook";
	private static final long MINUTE = 60000L;

	@Before
	public void setUp() throws Exception {
		TestBooks.freshStorage();
	}

	/**
	 * Switches the singleton to the book and fails the test if the switch is refused.
	 */
	private static ReciteManager open(String bookId) {
		ReciteManager manager = ReciteManager.getInstance();
		assertTrue(manager.switchBook(bookId));
		return manager;
	}

	/**
	 * Indexes the unit's saved recite info by card UUID so that a test can look up a single card.
	 */
	private static Map<String, CBCardReciteInfoDocument> savedInfo(ReciteManager manager, String unit) {
		Map<String, CBCardReciteInfoDocument> byUuid = new HashMap<>();
		for (CBCardReciteInfoDocument info : manager.queryReciteInfoByUnit(unit)) {
			byUuid.put(info.getCardUUID(), info);
		}
		return byUuid;
	}

	@Test
	public void switchingToABookQueuesItsFirstUnitAndBuildsAQuizPage() {
		// Two units of four cards: only the first unit is queued, so 4 of the book's 8 cards are
		// new.
		TestBooks.makeBook(BOOK, 2, 4);
		ReciteManager manager = open(BOOK);
		assertEquals(BOOK + "_0", manager.getUnitName());
		assertEquals(4, manager.getNewCardCount());
		assertEquals(8, manager.getBookTotalCards());

		RecitePageEntity page = manager.nextRecitePage();
		assertEquals(BOOK + "-u0-0", page.questionCard.card_uuid);
		assertEquals("meaning of word0x0", page.questionCard.exp);
		assertEquals("A word0x0.", page.questionCard.liju.get(0).sentence);
		assertEquals(4, page.candidates.size());
		// The question card is among the four candidates at rightAnswerIndex, and the candidate
		// ids are all distinct.
		assertSame(page.questionCard, page.candidates.get(page.rightAnswerIndex));
		assertEquals(4, new java.util.HashSet<>(Arrays.asList(page.candidateIds())).size());
	}

	@Test
	public void answersChangeLevelAndDueTimeAndPersist() throws Exception {
		TestBooks.makeBook(BOOK, 1, 4);
		ReciteManager manager = open(BOOK);
		ReciteCardEntity missed = manager.nextCard();
		// One wrong answer and then three right ones cover all four new cards of the unit.
		manager.recordAnswer(missed, false);
		for (int i = 0; i < 3; i++) {
			manager.recordAnswer(manager.nextCard(), true);
		}

		// restart drops in-memory state, so the assertions below read only what was saved.
		TestBooks.restart();
		manager = open(BOOK);
		long now = System.currentTimeMillis();
		Map<String, CBCardReciteInfoDocument> saved = savedInfo(manager, BOOK + "_0");
		assertEquals(4, saved.size());
		CBCardReciteInfoDocument missedInfo = saved.get(missed.card_uuid);
		assertEquals(0, missedInfo.getLevel());
		// The missed card drops to level 0 with ease factor 1.7 and a due time between 20 and 21
		// minutes before now; a right first answer gives level 1. All four cards are due and none
		// are new.
		assertTrue(missedInfo.getDueTime() <= now - 20 * MINUTE && missedInfo.getDueTime() > now - 21 * MINUTE);
		assertEquals(1.7f, missedInfo.getEaseFactor(), 0.0001f);
		assertEquals(1, saved.get(BOOK + "-u0-1").getLevel());
		assertEquals(0, manager.getNewCardCount());
		assertEquals(4, manager.getDueCount());

		// the earliest due card comes back first; a right review answer sends it a day ahead
		ReciteCardEntity review = manager.nextCard();
		assertEquals(missed.card_uuid, review.card_uuid);
		assertTrue(review.isReview);
		manager.recordAnswer(review, true);

		TestBooks.restart();
		manager = open(BOOK);
		CBCardReciteInfoDocument reviewed = savedInfo(manager, BOOK + "_0").get(missed.card_uuid);
		assertEquals(1, reviewed.getLevel());
		// The right review answer raises the card to level 1 and pushes its due time over 23 hours
		// ahead, so the due count falls from 4 to 3.
		assertTrue(reviewed.getDueTime() > now + 23 * 60 * MINUTE);
		assertEquals(3, manager.getDueCount());
	}

	@Test
	public void theNextUnitOpensOnce55PercentAreLearned() throws Exception {
		// a short book id gives short unit names ("abcd_1")
		String book = "abcd";
		TestBooks.makeBook(book, 3, 4);
		ReciteManager manager = open(book);
		manager.markMastered(manager.nextCard());
		manager.markMastered(manager.nextCard());
		assertFalse(manager.isUnitMastered());
		// With four cards per unit, 2 mastered (50%) leaves the unit open and 3 mastered (75%)
		// masters it.
		manager.markMastered(manager.nextCard());
		assertTrue(manager.isUnitMastered());
		manager.markMastered(manager.nextCard());

		// With the first unit finished, nextCard moves into unit 1, and the unit name and new-card
		// count follow.
		ReciteCardEntity next = manager.nextCard();
		assertEquals(book + "-u1-0", next.card_uuid);
		assertEquals(book + "_1", manager.getUnitName());
		assertEquals(4, manager.getNewCardCount());

		TestBooks.restart();
		manager = open(book);
		// The current unit survives a restart, and finishing it leads on to unit 2.
		assertEquals(book + "_1", manager.getUnitName());
		for (int i = 0; i < 4; i++) {
			manager.markMastered(manager.nextCard());
		}
		assertEquals(book + "-u2-0", manager.nextCard().card_uuid);
	}

	@Test
	public void aDueCardTheBookNoLongerHasIsSkippedAndPurged() throws Exception {
		TestBooks.makeBook(BOOK, 1, 4);
		// A second SyncManager writes into the same learning store that the manager reads.
		SyncManager other = new SyncManager();
		long now = System.currentTimeMillis();
		for (int i = 0; i < 4; i++) {
			// Due times of 10, 9, 8 and 7 minutes ago make u0-0 the earliest of the real cards.
			saveDue(other, BOOK + "-u0-" + i, now - (10 - i) * MINUTE);
		}
		// the earliest due card is one the book's words no longer hold (say, after a book update)
		saveDue(other, BOOK + "-gone", now - 20 * MINUTE);
		ReciteManager manager = open(BOOK);
		// ending fails the test if nextRecitePage hangs; the missing card must be skipped and must
		// not count among the 4 due cards.
		assertEquals(BOOK + "-u0-0", ending(manager::nextRecitePage).questionCard.card_uuid);
		assertEquals(4, manager.getDueCount());

		// The missing card is planted again and the manager restarted, so nextCard must also skip
		// it from a fresh start.
		saveDue(other, BOOK + "-gone", now - 20 * MINUTE);
		TestBooks.restart();
		assertEquals(BOOK + "-u0-0", ending(open(BOOK)::nextCard).card_uuid);
	}

	@Test
	public void aDueTimeStoredAsASmallNumberStillComesDue() throws Exception {
		TestBooks.makeBook(BOOK, 1, 4);
		SyncManager other = new SyncManager();
		// a number that fits an int reads back from the store as an Integer
		for (int i = 0; i < 4; i++) {
			// A due time of 1, long past, must still make every card a due review.
			saveDue(other, BOOK + "-u0-" + i, 1);
		}
		ReciteCardEntity card = open(BOOK).nextCard();
		assertNotNull(card);
		assertTrue(card.isReview);
	}

	@Test
	public void aFailedSwitchLeavesNoBookOpenAndIsTriedAgain() throws Exception {
		TestBooks.makeBook(BOOK, 1, 4);
		ReciteManager manager = open(BOOK);
		// A second failed switch shows that a failure is not remembered; once the book exists, the
		// same id switches.
		assertFalse(manager.switchBook("laterbook"));
		assertFalse(manager.switchBook("laterbook"));
		TestBooks.makeBook("laterbook", 1, 4);
		assertTrue(manager.switchBook("laterbook"));
		assertEquals("laterbook_0", manager.getUnitName());

		// a words file without its book info is incomplete: the switch fails and no book is open
		TestBooks.makeBook("brokenbook", 1, 4);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ReciteCache.getWordsDbPath("brokenbook"), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("DELETE FROM app_config WHERE key = 'bookinfo'");
		db.close();
		assertFalse(manager.switchBook("brokenbook"));
		// After the failed switch no book is open, so loading a card fails too.
		assertFalse(manager.loadCard(new ReciteCardEntity("brokenbook-u0-0")));
	}

	@Test
	public void resettingTheOpenBookLeavesNoBookSelectedUntilItOpensAgain() throws Exception {
		TestBooks.makeBook(BOOK, 1, 4);
		ReciteManager manager = open(BOOK);
		ReciteCardEntity card = manager.nextCard();
		// Deleting the open book clears the book id, the paged cards and card loading; switching
		// back still finds 4 new cards.
		manager.deleteBook(BOOK, false);
		assertEquals("", manager.getBookId());
		assertFalse(manager.loadCard(card));
		assertTrue(manager.getPagedCards().isEmpty());
		assertEquals(4, open(BOOK).getNewCardCount());
		// closing the open book leaves none selected either
		manager.closeBook(BOOK);
		assertFalse(manager.loadCard(card));
	}

	@Test
	public void statisticsAndTheThirtyDayChartComeBack() throws Exception {
		TestBooks.makeBook(BOOK, 1, 4);
		ReciteManager manager = open(BOOK);
		assertEquals(4, manager.getBookTotalCards());
		manager.recordAnswer(manager.nextCard(), true);
		manager.recordAnswer(manager.nextCard(), false);
		manager.markMastered(manager.nextCard());
		SyncManager other = new SyncManager();
		// Planted rows for 3 days ago, for 40 days ago (outside the chart), and for today under
		// another book, which must be left out.
		saveStatistic(other, "old", BOOK, DateUtils.daysAgo(3), 5);
		saveStatistic(other, "too-old", BOOK, DateUtils.daysAgo(40), 9);
		saveStatistic(other, "other-book", "otherbook1", DateUtils.today(), 4);

		final Message[] sent = new Message[1];
		manager.sendLearningInfo(new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				sent[0] = Message.obtain(msg);
				return true;
			}
		}));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(sent[0]);
		assertEquals(10, sent[0].what);
		BookLearningInfoEntity info = (BookLearningInfoEntity) sent[0].obj;
		// Three of the four cards were handled today: two answered and one mastered, leaving one
		// new card in the unit.
		assertEquals(2, info.todayReciteCardCount);
		assertEquals(3, info.learningCardCount);
		assertEquals(2, info.todayPendingCardCount);
		assertEquals(1, info.matureCardCount);
		assertEquals(1, info.currentUnitNewCardCount);
		assertEquals(4, info.totalCardCount);
		assertEquals(1, info.lastUnit);

		List<Entry> chart = manager.getLast30DaysChart(BOOK);
		assertEquals(30, chart.size());
		// Index 29 is today with 2, and index 26 is three days ago with the planted 5; a total of
		// 7 shows the 40-day-old and other-book rows are left out.
		assertEquals(2f, chart.get(29).getVal(), 0f);
		assertEquals(5f, chart.get(26).getVal(), 0f);
		float sum = 0;
		for (Entry entry : chart) {
			sum += entry.getVal();
		}
		assertEquals(7f, sum, 0f);
	}

	@Test
	public void masteredCardIsLabelledAndTheSessionEndFlushesWrongAnswersIntoTheGold() {
		TestBooks.makeBook(BOOK, 1, 4);
		ReciteManager manager = open(BOOK);
		ReciteCardEntity card = manager.nextCard();
		manager.markMastered(card);
		// markMastered sets the card's status text to the mature label and gives it a background.
		assertEquals(JniApi.appcontext.getString(R.string.recite_card_status_mature), card.getCardStatusText());
		assertNotNull(card.getCardStatusBackground());

		GoldManager.resetGold();
		manager.recordAnswer(manager.nextCard(), false);
		int before = GoldManager.getTotalGold();
		// The wrong answer's cost is not taken when the answer is recorded; flushCounters takes
		// one gold.
		manager.flushCounters();
		assertEquals(before - 1, GoldManager.getTotalGold());
	}

	@Test
	public void offlineBooksTheirProgressAndTheOfflineCatalogue() {
		TestBooks.makeBook(BOOK, 1, 4);
		TestBooks.makeBook("otherbook1", 1, 4);
		// Only BOOK's entity is saved, so getBooks lists one book even though otherbook1 exists on
		// disk.
		PreferenceStore.getInstance().saveBook(WordDatabase.readBookInfo(BOOK));
		ReciteManager manager = open(BOOK);
		for (int i = 0; i < 2; i++) {
			manager.markMastered(manager.nextCard());
		}
		manager.sendLearningInfo(new Handler(Looper.getMainLooper()));
		// a book is listed once its entity was saved (the book screen does it)
		assertEquals(1, ReciteManager.getBooks().size());
		Map.Entry<BookEntity, Double> progress = ReciteManager.getBookProgress().get(0).entrySet().iterator().next();
		assertEquals(BOOK, progress.getKey().id);
		// Two of four cards mastered gives a progress of 0.5.
		assertEquals(0.5, progress.getValue(), 0.001);

		// without a network the catalogue lists them as offline books
		ConnectivityManager network = (ConnectivityManager) JniApi.appcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		BookCatalog catalog = new BookCatalog();
		catalog.reload();
		// loaded again, it lists them once
		catalog.reload();
		// The catalogue holds a single offline category, with the open book first, even after a
		// second reload.
		assertEquals(Arrays.asList(JniApi.appcontext.getString(R.string.offline_book)), catalog.categoryNames);
		assertEquals(BOOK, catalog.booksByCategory.get(catalog.categoryNames.get(0)).get(0).id);
	}

	@Test
	public void dailyProverbStaysForHoursAndLivesInTheLibrary() {
		// Two calls in a row return the same proverb, and its database file sits in the app
		// directory.
		HashMap<String, String> proverb = WordDatabase.getDailyProverb();
		assertFalse(proverb.get("proverb").isEmpty());
		assertEquals(proverb, WordDatabase.getDailyProverb());
		assertTrue(new File(ReciteCache.appDir, "daily.db").isFile());
	}

	@Test
	public void signOutWipesLearningDataAndCredentials() throws Exception {
		TestBooks.makeBook(BOOK, 1, 4);
		ReciteManager manager = open(BOOK);
		manager.recordAnswer(manager.nextCard(), true);
		JniApi.setAppSetting("tool_auth_UserName", "ann");
		JniApi.setAppSetting("tool_auth_UserId", "u5");
		// Signing out clears the login and learning progress: after a restart the answered card
		// counts as new again.
		manager.resetLearningData();
		assertFalse(AuthStore.isLoggedIn());
		TestBooks.restart();
		assertEquals(4, open(BOOK).getNewCardCount());
	}

	/** The call's result; a call still running after 20 seconds fails the test. */
	private static <T> T ending(Callable<T> call) throws Exception {
		// The call runs on a daemon thread so that a hung call cannot keep the JVM alive after the
		// timeout.
		FutureTask<T> task = new FutureTask<>(call);
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		return task.get(20, TimeUnit.SECONDS);
	}

	private static void saveDue(SyncManager store, String uuid, long dueTime) throws Exception {
		// Every planted record is keyed by the card's WORD cache key and placed in BOOK's first
		// unit, whatever uuid is given.
		CBCardReciteInfoDocument info = new CBCardReciteInfoDocument(ReciteCache.buildCacheKey(DataFileKind.WORD, uuid), BOOK, uuid, BOOK + "_0");
		info.setDueTime(dueTime);
		info.save(store.database);
	}

	private static void saveStatistic(SyncManager store, String docId, String bookId, String date, int countNew) throws Exception {
		// Reads the store's document under docId into a statistic, sets its book, date and
		// new-card count, and saves it back.
		CBBookStatisticDocument stat = CBBookStatisticDocument.fromDocument(store.database.getDocument(docId));
		stat.setDocId(docId);
		stat.setBookId(bookId);
		stat.setReciteDate(date);
		stat.setCountNew(countNew);
		stat.save(store.database);
	}
}
