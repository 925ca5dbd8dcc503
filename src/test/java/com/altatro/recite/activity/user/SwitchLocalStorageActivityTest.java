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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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
}
