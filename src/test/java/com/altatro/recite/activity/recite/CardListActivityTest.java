/*
 * Drives CardListActivity and its CardListAdapter against books built by TestBooks, checking three
 * things: cards are grouped by unit in ascending unit order, previous/next paging crosses unit
 * boundaries and steps over units with no cards, and tombstoned and lazy-loaded rows are left out
 * of ReciteManager.getPagedCards. Each test starts from fresh storage and edits the Words table
 * directly through SQLite. Only then does it switch the ReciteManager singleton to the book and
 * open the screen, so both read the edited data.
 */
package com.altatro.recite.activity.recite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import fluent.core.collect.Group;

import com.altatro.recite.R;
import com.altatro.recite.activity.adapter.CardListAdapter;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.support.ReciteManager;
import com.altatro.recite.support.TestBooks;
import com.altatro.recite.support.entities.ReciteCardEntity;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardListActivityTest {
	private static final String BOOK = "cardlistbook";

	@Test
	public void cardsAreListedByUnitInUnitOrderWithTheirReciteInfo() throws Exception {
		TestBooks.freshStorage();
		TestBooks.makeBook(BOOK, 2, 3);
		// The first-listed cards move to unit 2: unit 0 has none, and the table lists unit 2 before unit 1.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ReciteCache.getWordsDbPath(BOOK), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE Words SET unit = 2 WHERE unit = 0");
		db.close();
		ReciteManager manager = ReciteManager.getInstance();
		assertTrue(manager.switchBook(BOOK));
		// With unit 0 now empty, nextCard hands out the first card of unit 1; marking it mastered
		// gives it the recite info later checked at level 5.
		ReciteCardEntity learned = manager.nextCard();
		assertEquals(BOOK + "-u1-0", learned.card_uuid);
		manager.markMastered(learned);

		CardListActivity activity = Robolectric.buildActivity(CardListActivity.class, new Intent()
				.putExtra("show_book_id", BOOK).putExtra("show_book_name", "Test book")).setup().get();
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.card_list);
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		// Only two groups remain, and each label reads one more than its unit number, so unit 1
		// shows "Unit 2" and unit 2 shows "Unit 3".
		assertEquals(2, groups.getGroupCount());
		assertEquals("Unit 2", ((TextView) groups.getGroupView(0, false, null, list)).getText().toString());
		assertEquals("Unit 3", ((TextView) groups.getGroupView(1, false, null, list)).getText().toString());

		// Opened with no card chosen, the screen's cursor rests on the first listed card, so the
		// next card is the second of unit 1 and the previous one is the mastered card.
		assertEquals(BOOK + "-u1-1", activity.getNextCard().card_uuid);
		// the group of unit 1 sits at position 0: its cards get the recite info of unit 1
		ReciteCardEntity first = activity.getPreviousCard();
		assertEquals(learned.card_uuid, first.card_uuid);
		assertEquals(5, first.reciteInfo.getLevel());
		StringBuilder walk = new StringBuilder();
		// The walk runs until getNextCard returns null past the last card; unit 1's remaining
		// cards come before all of unit 2's, which keep their u0 ids.
		for (ReciteCardEntity card = activity.getNextCard(); card != null; card = activity.getNextCard()) {
			walk.append(card.card_uuid.substring(BOOK.length())).append(' ');
		}
		assertEquals("-u1-1 -u1-2 -u0-0 -u0-1 -u0-2", walk.toString().trim());
	}

	@Test
	public void pagingSkipsEmptyUnitsBothWays() throws Exception {
		TestBooks.freshStorage();
		TestBooks.makeBook(BOOK, 2, 2);
		assertTrue(ReciteManager.getInstance().switchBook(BOOK));
		CardListActivity activity = Robolectric.buildActivity(CardListActivity.class, new Intent()
				.putExtra("show_book_id", BOOK).putExtra("show_book_name", "Test book")).setup().get();
		List<Group<Integer, ReciteCardEntity>> units = ReciteManager.getInstance().getPagedCards();
		// a unit with no cards between the two and one after them
		Constructor<Group> unit = Group.class.getDeclaredConstructor(Object.class, List.class);
		unit.setAccessible(true);
		CardListAdapter adapter = new CardListAdapter(activity, null);
		// The adapter's groups are now unit 0, empty 1, unit 1, empty 3, so empty groups sit both
		// between and after the real ones.
		adapter.setGroups(Arrays.asList(units.get(0), unit.newInstance(1, new ArrayList<ReciteCardEntity>()), units.get(1),
				unit.newInstance(3, new ArrayList<ReciteCardEntity>())));

		// the first card of the last unit is opened
		adapter.getChildView(2, 0, false, null, null).findViewById(R.id.card_ass).performClick();
		// Trace from -u1-0: previous skips empty group 1 to -u0-1; next gives -u1-0, then -u1-1;
		// next again finds only empty group 3 and returns null without moving, so the final
		// previous gives -u1-0.
		assertEquals(BOOK + "-u0-1", adapter.previousCard().card_uuid);
		assertEquals(BOOK + "-u1-0", adapter.nextCard().card_uuid);
		assertEquals(BOOK + "-u1-1", adapter.nextCard().card_uuid);
		assertNull(adapter.nextCard());
		assertEquals(BOOK + "-u1-0", adapter.previousCard().card_uuid);
	}

	@Test
	public void aBookOf1900CardsListsOnlyItsLiveCards() throws Exception {
		TestBooks.freshStorage();
		// Two units of 951 cards each, 1902 in all.
		TestBooks.makeBook(BOOK, 2, 951);
		// 1902 cards, one deleted and one still waiting for its details: 1900 live ones, read in pages
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ReciteCache.getWordsDbPath(BOOK), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE Words SET tombstone = 1 WHERE id = ?", new Object[]{BOOK + "-u0-0"});
		db.execSQL("UPDATE Words SET lazyload = 1 WHERE id = ?", new Object[]{BOOK + "-u1-0"});
		db.close();
		ReciteManager manager = ReciteManager.getInstance();
		assertTrue(manager.switchBook(BOOK));
		List<Group<Integer, ReciteCardEntity>> units = manager.getPagedCards();
		// Unit 0 loses the tombstoned card and unit 1 the lazy-loaded one, so each unit has 951 -
		// 1 = 950 cards.
		assertEquals(950, units.get(0).size());
		assertEquals(950, units.get(1).size());
	}
}
