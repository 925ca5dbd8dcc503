/*
 * Covers WordSyncer against the local test server. Two tests seed a words database and a saved
 * BookEntity, run syncWords, and then read the database back directly. The sync posts a Message to
 * a main-looper Handler when it ends, and the sync helper polls until that message arrives.
 * fetchBookWords is checked for which user may prepare a customised book, and
 * BookStore.saveBookInfo is checked on a book with no units numbered yet.
 */
package com.altatro.recite.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.support.TestBooks;
import com.altatro.recite.support.book.BookStore;
import com.altatro.recite.support.book.WordDatabase;
import com.altatro.recite.support.entities.BookEntity;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class WordSyncerTest {
    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void customisedBookIsMergedFilledAndNumbered() throws Exception {
        ReciteCache.initDirectories();
        // The login must return 1 before the server will merge this customised book.
        assertEquals(1, ReciteApi.login("demo", "demo1234"));
        String bookId = "studylist|0";
        WordDatabase words = new WordDatabase(bookId, 1);
        // Words stores each word as a blob made by JniApi.getData, and the read-back below turns
        // it into text again with JniApi.sendData.
        words.database.execSQL("INSERT INTO Words (id, word, lazyload) VALUES ('gone', ?, 0)", new Object[]{JniApi.getData("gone")});
        words.close();
        BookEntity book = new BookEntity();
        book.id = bookId;
        book.name = "My words";
        PreferenceStore.getInstance().saveBook(book);

        sync(bookId);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(ReciteCache.getWordsDbPath(bookId), null, SQLiteDatabase.OPEN_READONLY);
        // Each row prints as word:lazyload tombstone unit, with "-" standing for a null unit,
        // ordered by id.
        Cursor c = db.rawQuery("SELECT word, lazyload, tombstone, unit FROM Words ORDER BY id", null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(JniApi.sendData(c.getBlob(0))).append(':').append(c.getInt(1)).append(c.getInt(2))
                    .append(c.isNull(3) ? "-" : c.getString(3)).append(' ');
        }
        c.close();
        db.close();
        // Expected: four server words with lazyload 0, tombstone 0 and unit 0; brillig with
        // lazyload 2 and no unit; and the local-only gone kept with tombstone 1 and no unit. Only
        // the four numbered words count toward the saved meta's wordcount of 4.
        assertEquals("journey:000 curious:000 gentle:000 river:000 brillig:20- gone:01- ", rows.toString());
        assertEquals("{\"unitcount\":1,\"wordcount\":4,\"wordfilesize\":0,\"imagefilesize\":0}",
                PreferenceStore.getInstance().getBook(bookId).meta);
    }

    @Test
    public void offlineSyncEndsAndKeepsTheWordsToFill() throws Exception {
        ReciteCache.initDirectories();
        // a book synced before, with one word still to fill
        String bookId = "studylist|1";
        WordDatabase words = new WordDatabase(bookId, 1);
        words.database.execSQL("INSERT INTO app_config (key, value) VALUES ('unit_idx', '0')");
        words.database.execSQL("INSERT INTO Words (id, word, lazyload) VALUES ('w1', ?, 1)", new Object[]{JniApi.getData("river")});
        words.close();
        BookEntity book = new BookEntity();
        book.id = bookId;
        PreferenceStore.getInstance().saveBook(book);
        // no connection: neither the merge nor the details request gets an answer
        System.setProperty("recite.server", "http://127.0.0.1:1");

        sync(bookId);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ReciteCache.getWordsDbPath(bookId), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT lazyload FROM Words WHERE id = 'w1'", null);
        assertTrue(c.moveToFirst());
        // With the server unreachable, the word must keep lazyload 1 rather than being marked
        // filled.
        assertEquals(1, c.getInt(0));
        c.close();
        db.close();
    }

    @Test
    public void bookInfoIsSavedBeforeTheFirstUnitIsNumbered() throws Exception {
        TestBooks.freshStorage();
        String bookId = "studylist|1";
        BookEntity book = new BookEntity();
        book.id = bookId;
        book.name = "New list";
        PreferenceStore.getInstance().saveBook(book);
        WordDatabase words = new WordDatabase(bookId, 1);
        // saveBookInfo must succeed on a fresh database whose Words table is still empty, and
        // getBookInfoJson must then find the stored info.
        assertTrue(BookStore.saveBookInfo(bookId, words.database));
        assertNotNull(words.getBookInfoJson(bookId));
        words.close();
    }

    /** Runs a sync of the book and waits for the message that ends it. */
    private static void sync(String bookId) throws Exception {
        // A one-element array lets the anonymous Handler hand the message back to this method.
        final Message[] done = new Message[1];
        new WordSyncer().syncWords(bookId, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                done[0] = msg;
            }
        });
        // Up to 200 rounds of 50ms, with the main looper idled each round so the Handler receives
        // the message; if nothing arrives in about ten seconds the assertion fails the test.
        for (int i = 0; i < 200 && done[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0] != null);
    }

    /**
     * Blocks until fetchBookWords reports its outcome through DownloadEnd, as "ok" or an "error N"
     * string.
     */
    private static String fetch(String bookId) throws Exception {
        DownloadEnd end = new DownloadEnd();
        new WordSyncer().fetchBookWords(bookId, end);
        return end.await();
    }

    @Test
    public void customisedBookIsPreparedForItsOwnerOnly() throws Exception {
        assertEquals(1, ReciteApi.login("demo", "demo1234"));
        // The signed-in demo user gets "ok" for studylist|0 and "error 5" for studylist|9; after
        // sign-out, studylist|0 gives "error 2".
        assertEquals("ok", fetch("studylist|0"));
        assertEquals("error 5", fetch("studylist|9"));
        AuthStore.clearAuth();
        assertEquals("error 2", fetch("studylist|0"));
    }
}
