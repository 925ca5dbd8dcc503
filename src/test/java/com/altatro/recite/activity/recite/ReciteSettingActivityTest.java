/*
 * Opens ReciteSettingActivity and clicks its 15 list rows by position. Ten rows must each flip the
 * PreferenceStore flag paired with them, and positions 13 and 14 must start the cache and storage
 * screens. Positions 0, 4 and 11 are left out because they hold the three group headers.
 */
package com.altatro.recite.activity.recite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.altatro.recite.R;
import com.altatro.recite.activity.Ui;
import com.altatro.recite.activity.user.CacheManageActivity;
import com.altatro.recite.activity.user.SwitchLocalStorageActivity;
import com.altatro.recite.app.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class ReciteSettingActivityTest {

	@Test
	public void rowsToggleTheirSettingsAndOpenScreens() {
		ReciteSettingActivity settings = Robolectric.buildActivity(ReciteSettingActivity.class).setup().get();
		ListView list = (ListView) settings.findViewById(R.id.recite_setting_list);
		assertEquals(15, list.getAdapter().getCount());
		final PreferenceStore p = PreferenceStore.getInstance();
		// Flat rows: a header, then its rows, for each of the three groups.
		int[] rows = { 1, 2, 3, 5, 6, 7, 8, 9, 10, 12 };
		BooleanSupplier[] values = { p::isReciteWordAutoSpeech, p::isReciteSentenceAutoSpeech,
				p::isReciteAnswerClickAudio, p::isReciteDownTimer, p::isReciteListShowExp, p::isReciteShowImage,
				p::isReciteShowOnlineExp, p::isReciteShowSentenceTranslate, p::isReciteShowExpAnswerRight,
				p::isReciteSyncWifi };
		for (int i = 0; i < rows.length; i++) {
			boolean before = values[i].getAsBoolean();
			list.performItemClick(null, rows[i], 0);
			// The flag is compared before and after the click, so the check holds whichever value
			// it started with.
			assertNotEquals("row " + rows[i], before, values[i].getAsBoolean());
		}
		list.performItemClick(null, 13, 0);
		assertEquals(CacheManageActivity.class.getName(), Ui.started(settings));
		list.performItemClick(null, 14, 0);
		assertEquals(SwitchLocalStorageActivity.class.getName(), Ui.started(settings));
	}
}
