package com.altatro.recite.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.altatro.recite.R;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.support.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		FileOutputStream images = new FileOutputStream(new File(ReciteCache.booksDir + "cachedbook1", "images.db"));
		images.write(new byte[100]);
		images.close();
		// a stray file among the book folders is skipped
		new FileOutputStream(new File(ReciteCache.booksDir, "stray.txt")).close();

		CacheManageActivity activity = Robolectric.buildActivity(CacheManageActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		View loading = activity.findViewById(R.id.loading_layout);
		for (int i = 0; i < 2000 && loading.getVisibility() != View.GONE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, activity.books.size());
		assertEquals("cachedbook1", activity.books.get(0).id);
		assertTrue(activity.cacheSizes.get("cachedbook1") > 100);
		assertEquals(View.GONE, activity.findViewById(R.id.empty_layout).getVisibility());
	}
}
