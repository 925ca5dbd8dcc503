/*
 * Keeps alarm rows and system alarms in step. Each add or update first computes the next trigger
 * with calculateAlarm, writes it into the row as alarmtime, then schedules or cancels one
 * PendingIntent broadcast keyed by the alarm id. onFired runs after a trigger to reschedule or
 * switch off, and deleteAlarm cancels before removing the row.
 */
package com.altatro.recite.support.service.alarmSupport;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stores alarms through the ContentResolver (AlarmProvider) and keeps one AlarmManager alarm per
 * enabled alarm, a broadcast to AlarmReceiver at its next occurrence.
 */
public final class AlarmStore {
    /**
     * Intent extra carrying the alarm id to AlarmReceiver; the same id is also the PendingIntent
     * request code.
     */
    static final String EXTRA_ALARM_ID = "alarm_id";

    public static List<Alarm> getAlarms(ContentResolver resolver) {
        List<Alarm> alarms = new ArrayList<>();
        // Sorted by hour then minutes, so alarms come in time-of-day order; a null cursor gives an
        // empty list.
        Cursor c = resolver.query(Alarm.Columns.getCONTENT_URI(), Alarm.Columns.PROJECTION, null, null, "hour, minutes ASC");
        if (c != null) {
            while (c.moveToNext()) {
                alarms.add(new Alarm(c));
            }
            c.close();
        }
        return alarms;
    }

    public static Alarm getAlarm(ContentResolver resolver, int id) {
        Alarm alarm = null;
        // The row uri makes AlarmProvider add an _id condition; the result is null when the id has
        // no row.
        Cursor c = resolver.query(ContentUris.withAppendedId(Alarm.Columns.getCONTENT_URI(), id), Alarm.Columns.PROJECTION, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                alarm = new Alarm(c);
            }
            c.close();
        }
        return alarm;
    }

    /**
     * Stores a new alarm, writes its row id into alarm.id and schedules it.
     *
     * @return the next trigger time in ms.
     */
    public static long addAlarm(Context context, Alarm alarm) {
        long time = calculateAlarm(alarm.hour, alarm.minute, alarm.repeat).getTimeInMillis();
        Uri row = context.getContentResolver().insert(Alarm.Columns.getCONTENT_URI(), values(alarm, time));
        // The id must be set before schedule, since it picks the PendingIntent request code.
        alarm.id = (int) ContentUris.parseId(row);
        schedule(context, alarm, time);
        return time;
    }

    public static long updateAlarm(Context context, Alarm alarm) {
        long time = calculateAlarm(alarm.hour, alarm.minute, alarm.repeat).getTimeInMillis();
        context.getContentResolver().update(ContentUris.withAppendedId(Alarm.Columns.getCONTENT_URI(), alarm.id), values(alarm, time), null, null);
        schedule(context, alarm, time);
        return time;
    }

    public static void deleteAlarm(Context context, int id) {
        // The cancel matches the scheduled broadcast because it uses the same request code and
        // target; PendingIntent matching ignores extras.
        alarmManager(context).cancel(pendingIntent(context, id));
        context.getContentResolver().delete(ContentUris.withAppendedId(Alarm.Columns.getCONTENT_URI(), id), null, null);
    }

    public static void setEnabled(Context context, int id, boolean enabled) {
        Alarm alarm = getAlarm(context.getContentResolver(), id);
        if (alarm != null) {
            alarm.enabled = enabled;
            updateAlarm(context, alarm);
        }
    }

    /**
     * Called when an alarm has fired: a repeating alarm is set for its next day, a one-time alarm
     * is switched off.
     */
    static void onFired(Context context, int id) {
        Alarm alarm = getAlarm(context.getContentResolver(), id);
        if (alarm != null) {
            // A one-time alarm (no repeat days) is disabled, so schedule cancels it; a repeating
            // one keeps its state and updateAlarm computes its next time.
            alarm.enabled = alarm.enabled && alarm.repeat.hasDays();
            updateAlarm(context, alarm);
        }
    }

    /**
     * Today at hour:minute if that is still ahead, else tomorrow; then moved on to the next
     * repeat day.
     */
    public static Calendar calculateAlarm(int hour, int minute, Alarm.RepeatDays repeat) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        int nowHour = c.get(Calendar.HOUR_OF_DAY);
        int nowMinute = c.get(Calendar.MINUTE);
        // The current minute counts as passed: at 14:30 an alarm for 14:30 goes to tomorrow, while
        // one for 14:31 stays today.
        if (hour < nowHour || hour == nowHour && minute <= nowMinute) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The repeat days decide how many more days to skip from the candidate date; an offset of
        // 0 or less leaves it.
        int addDays = repeat.nextDayOffset(c);
        if (addDays > 0) {
            // For add, DAY_OF_WEEK moves the date by whole days, the same as DAY_OF_YEAR.
            c.add(Calendar.DAY_OF_WEEK, addDays);
        }
        return c;
    }

    public static String formatTime(Context context, int hour, int minute, Alarm.RepeatDays repeat) {
        Calendar c = calculateAlarm(hour, minute, repeat);
        // Shows the weekday then the time, in 24-hour form or in 12-hour form with an AM/PM
        // marker, following the device setting.
        return DateFormat.format(DateFormat.is24HourFormat(context) ? "E kk:mm" : "E h:mm aa", c).toString();
    }

    private static ContentValues values(Alarm alarm, long time) {
        ContentValues values = new ContentValues();
        values.put("hour", alarm.hour);
        values.put("minutes", alarm.minute);
        values.put("daysofweek", alarm.repeat.getDaysMask());
        values.put("alarmtime", time);
        values.put("enabled", alarm.enabled ? 1 : 0);
        values.put("vibrate", alarm.vibrate ? 1 : 0);
        values.put("message", alarm.label);
        // A missing ringtone is stored as the text "silent".
        values.put("alert", alarm.ringtone == null ? "silent" : alarm.ringtone.toString());
        values.put("bookId", alarm.bookId);
        return values;
    }

    private static void schedule(Context context, Alarm alarm, long time) {
        PendingIntent operation = pendingIntent(context, alarm.id);
        if (alarm.enabled) {
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when it fires.
            alarmManager(context).set(AlarmManager.RTC_WAKEUP, time, operation);
        } else {
            alarmManager(context).cancel(operation);
        }
    }

    private static PendingIntent pendingIntent(Context context, int id) {
        Intent intent = new Intent(context, AlarmReceiver.class).putExtra(EXTRA_ALARM_ID, id);
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for this id and replaces its
        // extras, so each alarm has at most one.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
