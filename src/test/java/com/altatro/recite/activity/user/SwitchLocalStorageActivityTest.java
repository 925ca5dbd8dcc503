package com.altatro.recite.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import com.altatro.dict.util.StorageUtils;
import com.altatro.recite.R;
import com.altatro.recite.activity.Ui;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.app.StorageConfig;
import com.altatro.recite.support.TestBooks;

@RunWith(RobolectricTestRunner.class)
public class SwitchLocalStorageActivityTest {

	@Test
	public void tappingAnotherPathMovesTheDataThere() throws Exception {
		TestBooks.freshStorage();
		TestBooks.makeBook("movedbook01", 1, 4);
		String old = StorageConfig.cachePath;
		String book = ReciteCache.getWordsDbPath("movedbook01");
		// The device's primary storage, listed first; the library sits elsewhere.
		String sd = StorageUtils.getMountedPaths().get(0);
		new File(sd).mkdirs();

		final SwitchLocalStorageActivity activity = Robolectric.buildActivity(SwitchLocalStorageActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.st_list);
		assertEquals(sd, ((TextView) list.getChildAt(0).findViewById(R.id.path_name)).getText().toString());
		assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.path_select)).isChecked());

		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final String success = activity.getString(R.string.dialog_move_success);
		Ui.waitFor(() -> success.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(success, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(sd, StorageConfig.cachePath);
		assertTrue(new File(book.replace(old, sd)).isFile());
		assertFalse(new File(book).exists());
	}

	@Test
	public void aMoveThatCannotBeMadeLeavesTheDataWhereItIs() throws Exception {
		TestBooks.freshStorage();
		TestBooks.makeBook("keptbook01", 1, 4);
		String old = StorageConfig.cachePath;
		String book = ReciteCache.getWordsDbPath("keptbook01");
		// The book's pictures take 2 MB; the primary storage has 1 MB free.
		RandomAccessFile pictures = new RandomAccessFile(new File(new File(book).getParentFile(), "images.db"), "rw");
		pictures.setLength(2 * 1024 * 1024);
		pictures.close();
		String sd = StorageUtils.getMountedPaths().get(0);
		new File(sd).mkdirs();
		ShadowStatFs.registerStats(sd, 1024, 256, 256);
		SwitchLocalStorageActivity activity = Robolectric.buildActivity(SwitchLocalStorageActivity.class).setup().get();
		moveToFirstPath(activity, activity.getString(R.string.localstorage_move_nospace));

		// With room enough, a folder where the book's words.db goes makes the copy fail.
		ShadowStatFs.registerStats(sd, 1 << 18, 1 << 18, 1 << 18);
		new File(book.replace(old, sd)).mkdirs();
		moveToFirstPath(activity, activity.getString(R.string.localstorage_move_copy_fail));
		assertEquals(old, StorageConfig.cachePath);
		assertTrue(new File(book).isFile());
	}

	private static void moveToFirstPath(SwitchLocalStorageActivity activity, final String toast) throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.st_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> toast.equals(Ui.toastText()));
		assertEquals(toast, Ui.toastText());
	}
}
