/*
 * Drives the alarm screens: AlarmListActivity starts AlarmEditActivity for adding or editing, and
 * the editor's result goes back to the list through receiveResult. Every saved change is checked
 * in AlarmStore through an activity's content resolver. Repeat days are chosen in a multi-choice
 * dialog whose items run from Monday to Sunday and are stored as a bit mask with Monday as bit 0.
 * The two editors treat a cancelled day dialog differently: AlarmEditActivity keeps ticks made
 * before cancelling, while SetAlarm drops them.
 */
package com.altatro.recite.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.altatro.recite.R;
import com.altatro.recite.activity.Ui;
import com.altatro.recite.support.service.alarmSupport.AlarmStore;
import com.altatro.recite.support.service.alarmSupport.SetAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {

	/**
	 * Reads the edit screen's top-bar title, which tells add mode from edit mode.
	 */
	private static String title(AlarmEditActivity edit) {
		return ((TextView) edit.findViewById(R.id.top_center_view)).getText().toString();
	}

	@Test
	public void addThenDeleteAnAlarm() throws Exception {
		final AlarmListActivity list = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
		list.findViewById(R.id.add_alarm_cell).performClick();
		Intent add = shadowOf(list).getNextStartedActivity();
		AlarmEditActivity edit = Robolectric.buildActivity(AlarmEditActivity.class, add).setup().get();
		assertEquals(edit.getString(R.string.alarm_edit_title_add), title(edit));
		// A new alarm has nothing to delete, so the top-right container stays hidden.
		assertEquals(View.GONE, edit.findViewById(R.id.top_right_container).getVisibility());
		edit.findViewById(R.id.alarm_save_button).performClick();
		assertTrue(edit.isFinishing());
		assertEquals(1, AlarmStore.getAlarms(edit.getContentResolver()).size());

		// The editor's result code and intent are handed back to the list, which then reloads its
		// rows.
		shadowOf(list).receiveResult(add, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		final ListView rows = (ListView) list.findViewById(R.id.alarm_listView);
		Ui.waitFor(() -> rows.getAdapter().getCount() == 1);
		// The row's box switches the alarm off and on again.
		CheckBox box = (CheckBox) rows.getAdapter().getView(0, null, rows).findViewById(R.id.setting_checkbox);
		for (int i = 0; i < 2; i++) {
			// Each toggle is written to the store at once; after two toggles the alarm is back in
			// its first state.
			box.setChecked(!box.isChecked());
			assertEquals(box.isChecked(), AlarmStore.getAlarms(list.getContentResolver()).get(0).enabled);
		}
		// Switched off, the row drawn again (scrolled away and back) still shows it off.
		box.setChecked(false);
		// getView with a null convertView builds a fresh row, standing for a row scrolled back
		// into view.
		assertFalse(((CheckBox) rows.getAdapter().getView(0, null, rows).findViewById(R.id.setting_checkbox)).isChecked());
		rows.performItemClick(null, 0, 0);
		edit = Robolectric.buildActivity(AlarmEditActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals(edit.getString(R.string.alarm_edit_title_edit), title(edit));
		edit.findViewById(R.id.alarm_edit_right_rootview).performClick();
		// Deleting asks for confirmation; the positive button and an idle looper let the editor
		// remove the alarm and finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(edit.isFinishing());
		assertEquals(0, AlarmStore.getAlarms(edit.getContentResolver()).size());
	}

	@Test
	public void addingAReminderShowsTheTimeLeft() {
		AlarmListActivity list = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
		list.findViewById(R.id.add_alarm_cell).performClick();
		AlarmEditActivity edit = Robolectric.buildActivity(AlarmEditActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		edit.findViewById(R.id.alarm_save_button).performClick();
		// String.valueOf turns a null toast text into "null", so the check fails instead of
		// throwing.
		assertTrue(String.valueOf(Ui.toastText()).startsWith("Reminder set for"));
	}

	@Test
	public void choosingRepeatDays() {
		AlarmEditActivity edit = Robolectric.buildActivity(AlarmEditActivity.class).setup().get();
		ListView rows = (ListView) edit.findViewById(R.id.alarm_listView);
		// Row 0 opens the repeat-day dialog.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// A new reminder repeats every day; the user unticks Saturday and Sunday and goes back.
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		// Items 5 and 6 are Saturday and Sunday; since every day starts ticked, each click unticks
		// one.
		shadowOf(days).clickOnItem(5);
		shadowOf(days).clickOnItem(6);
		days.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		TextView detail = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.detail_textview);
		assertEquals("Mon, Tue, Wed, Thu, Fri", detail.getText().toString());
		edit.findViewById(R.id.alarm_save_button).performClick();
		// 0x1f = 1+2+4+8+16, bits 0 to 4, which are Monday to Friday.
		assertEquals(0x1f, AlarmStore.getAlarms(edit.getContentResolver()).get(0).repeat.getDaysMask());
	}

	@Test
	public void repeatDaysTickedAndCancelledAreNotSavedWithALaterOk() {
		SetAlarm set = Robolectric.buildActivity(SetAlarm.class).setup().get();
		// The user ticks Monday and goes back, then ticks Tuesday and presses OK.
		for (int day = 0; day < 2; day++) {
			// SetAlarm lists its repeat row at position 3.
			set.getListView().performItemClick(null, 3, 0);
			AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(days).clickOnItem(day);
			if (day == 0) {
				days.cancel();
			} else {
				days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		set.findViewById(R.id.alarm_save).performClick();
		// 0x02 is bit 1 alone, Tuesday: Monday's tick, cancelled in the first round, is not
		// carried into the OK of the second.
		assertEquals(0x02, AlarmStore.getAlarms(set.getContentResolver()).get(0).repeat.getDaysMask());
	}

	@Test
	public void topBarBackClosesTheScreen() {
		AlarmListActivity list = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
		// Tapping the top bar's back view finishes the list screen.
		list.findViewById(R.id.top_back_view).performClick();
		assertTrue(list.isFinishing());
	}
}
