/*
 * Checks that WordDatabase reports zero cards and zero units when a book's words.db still holds
 * its word rows but has no bookinfo row in app_config. The book is built with one unit of three
 * words, and the row is deleted directly before WordDatabase opens the file.
 */
package com.altatro.recite.support.book;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.support.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WordDatabaseTest {
	private static final String BOOK = "noinfobook";

	@Test
	public void aBookWhoseInfoIsMissingCountsNoCardsOrUnits() throws Exception {
		TestBooks.freshStorage();
		TestBooks.makeBook(BOOK, 1, 3);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ReciteCache.getWordsDbPath(BOOK), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("DELETE FROM app_config WHERE key = 'bookinfo'");
		// Closed so WordDatabase opens the file after the deletion has been written.
		db.close();
		WordDatabase words = new WordDatabase(BOOK, 1);
		assertEquals(0, words.getTotalCards());
		assertEquals(0, words.getTotalUnits());
		words.close();
	}
}
