/*
 * Drives AlarmStore and AlarmReceiver against Robolectric's shadow AlarmManager and
 * NotificationManager. The first test adds, lists, disables, re-enables, fires and deletes one
 * alarm, checking both the stored alarm and the next scheduled system alarm after each step. The
 * second test uses a repeat value of 0: the trigger time moves to the next day, and firing
 * switches the alarm off with nothing left scheduled.
 */
package com.altatro.recite.support.service.alarmSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmStoreTest {

	@Test
	public void anAlarmIsAddedListedEnabledFiresAndIsDeleted() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		Alarm alarm = new Alarm();
		// id −1 marks an alarm not yet stored; addAlarm replaces it with a positive id.
		alarm.id = -1;
		alarm.enabled = true;
		alarm.hour = 7;
		alarm.minute = 30;
		alarm.repeat = new Alarm.RepeatDays(0x7f);
		long time = AlarmStore.addAlarm(app, alarm);
		assertTrue(alarm.id > 0);
		// addAlarm returns the trigger time that calculateAlarm gives for the same hour, minute
		// and repeat days.
		assertEquals(AlarmStore.calculateAlarm(7, 30, alarm.repeat).getTimeInMillis(), time);

		List<Alarm> listed = AlarmStore.getAlarms(app.getContentResolver());
		assertEquals(1, listed.size());
		assertEquals(30, listed.get(0).minute);
		assertTrue(listed.get(0).enabled);
		ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getNextScheduledAlarm();
		// Adding an enabled alarm also schedules it with AlarmManager at that same time.
		assertEquals(time, scheduled.getTriggerAtMs());

		AlarmStore.setEnabled(app, alarm.id, false);
		assertFalse(AlarmStore.getAlarm(app.getContentResolver(), alarm.id).enabled);
		// Disabling the only alarm cancels its schedule.
		assertNull(alarms.getNextScheduledAlarm());
		AlarmStore.setEnabled(app, alarm.id, true);
		// Re-enabling schedules it again; the PendingIntent's saved intent is what the system
		// would deliver to the receiver.
		Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();

		new AlarmReceiver().onReceive(app, fired);
		// Firing posts notification id −10000 and, for this repeating alarm, schedules the next
		// occurrence.
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-10000));
		assertNotNull(alarms.getNextScheduledAlarm());

		AlarmStore.deleteAlarm(app, alarm.id);
		assertNull(AlarmStore.getAlarm(app.getContentResolver(), alarm.id));
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void aOneTimeAlarmSwitchesOffAfterFiringAndTimesRollToTheNextDay() {
		Application app = RuntimeEnvironment.getApplication();
		Calendar now = Calendar.getInstance();
		// hour and minute are left as the Alarm constructor sets them.
		Alarm alarm = new Alarm();
		alarm.id = -1;
		alarm.enabled = true;
		alarm.repeat = new Alarm.RepeatDays(0);
		long time = AlarmStore.addAlarm(app, alarm);
		// the current minute has begun, so the alarm is for tomorrow
		assertTrue(time > now.getTimeInMillis() + 23 * 3600000L);

		// The receiver gets only the alarm_id extra, which is enough for it to find and disable
		// the stored alarm.
		new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("alarm_id", alarm.id));
		assertFalse(AlarmStore.getAlarm(app.getContentResolver(), alarm.id).enabled);
		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}
}
