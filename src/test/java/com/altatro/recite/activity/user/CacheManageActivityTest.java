/*
 * Checks the cache management screen against real folders under ReciteCache.booksDir. TestBooks
 * lays out the books, an images.db is written into some of them, and the activity is built. The
 * test waits for the activity's background scan, then reads its books list, its cacheSizes map and
 * the empty layout. The second test presses a row's swipe button and confirms the dialog, then
 * checks on disk that both the words and images databases are gone.
 */
package com.altatro.recite.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.altatro.recite.R;
import com.altatro.recite.activity.Ui;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.support.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CacheManageActivityTest {

	@Test
	public void listsOnlyBooksWhoseFolderHoldsAnImagesDatabase() throws Exception {
		TestBooks.freshStorage();
		TestBooks.makeBook("cachedbook1", 1, 4);
		TestBooks.makeBook("wordsonly01", 1, 4);
		// Only cachedbook1 gets an images.db, of 100 zero bytes, so one entry is expected although
		// two book folders hold words.
		FileOutputStream images = new FileOutputStream(new File(ReciteCache.booksDir + "cachedbook1", "images.db"));
		images.write(new byte[100]);
		images.close();
		// a stray file among the book folders is skipped
		new FileOutputStream(new File(ReciteCache.booksDir, "stray.txt")).close();

		CacheManageActivity activity = Robolectric.buildActivity(CacheManageActivity.class).setup().get();
		// The list is filled after setup. Idling half a second runs the first posts. The loop then
		// polls up to 2000 times at 10 ms, about 20 seconds, until the loading layout is hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		View loading = activity.findViewById(R.id.loading_layout);
		for (int i = 0; i < 2000 && loading.getVisibility() != View.GONE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, activity.books.size());
		assertEquals("cachedbook1", activity.books.get(0).id);
		// The size is more than the 100 bytes of images.db, so more than that one file is counted
		// toward the book's cache size.
		assertTrue(activity.cacheSizes.get("cachedbook1") > 100);
		assertEquals(View.GONE, activity.findViewById(R.id.empty_layout).getVisibility());
	}

	@Test
	public void deletingABookRemovesItAndItsPictures() throws Exception {
		TestBooks.freshStorage();
		TestBooks.makeBook("cachedbook1", 1, 4);
		new FileOutputStream(new File(ReciteCache.booksDir + "cachedbook1", "images.db")).close();
		final CacheManageActivity activity = Robolectric.buildActivity(CacheManageActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.sw_list);
		Ui.waitFor(() -> list.getChildCount() == 1);

		// Swipe button 0 deletes the whole book.
		ViewGroup row = (ViewGroup) list.getChildAt(0);
		// Scrolling the row sideways by its full width brings the swipe buttons into view before
		// the click on the row's second child.
		row.scrollTo(row.getWidth(), 0);
		row.getChildAt(1).performClick();
		// The delete happens only after the confirm dialog's positive button. Once the last book
		// is gone the empty layout is shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> activity.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_layout).getVisibility());
		assertFalse(ReciteCache.hasWordsDb("cachedbook1"));
		assertFalse(new File(ReciteCache.getImagesDbPath("cachedbook1")).exists());
	}
}
