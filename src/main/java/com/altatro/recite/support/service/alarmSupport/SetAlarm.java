/*
 * Preference screen for creating or editing one alarm. onCreate reads "alarm_id" from the intent,
 * where -1 means a new alarm seeded with the current time. Otherwise it loads the alarm through
 * AlarmStore and finishes if none exists, then copies the fields into the preferences. Hour and
 * minute live in fields and change only through the time picker. saveAlarm builds a new Alarm from
 * the screen, adds or updates it through AlarmStore, and toasts the time left when it is enabled.
 * Save, Back and Delete (after confirmation) each end the activity.
 */
package com.altatro.recite.support.service.alarmSupport;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.Toast;

import com.altatro.recite.R;
import com.altatro.recite.view.ToastHelper;

public class SetAlarm extends PreferenceActivity implements TimePickerDialog.OnTimeSetListener{
	  private CheckBoxPreference enabledPref;
	    private EditTextPreference labelPref;
	    private Preference timePref;
	    private AlarmPreference alarmPref;
	    private CheckBoxPreference vibratePref;
	    private RepeatPreference repeatPref;

	    private MenuItem optionsMenuItem;
	    /**
	     * Hold the chosen time because no preference stores it; they are set in onCreate and in
	     * onTimeSet.
	     */
	    private int hour;
	    private int minute;
	    private boolean isNewAlarm;
	    
	    /**
	     * -1 for a new alarm; saveAlarm copies it into alarm.id.
	     */
	    int alarmId;
	    
	    @Override
	    protected void onCreate(Bundle icicle) {
	        super.onCreate(icicle);
	     
	        setContentView(R.layout.set_alarm);
	        addPreferencesFromResource(R.xml.alarm_prefs);

	        labelPref = (EditTextPreference) findPreference("label");
	        // The summary mirrors the entered label, and returning true lets the new text be
	        // stored.
	        labelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference arg0, Object arg1)
				{
					arg0.setSummary((String)arg1);
					return true;
				}
			});
	        enabledPref = (CheckBoxPreference) findPreference("enabled");
	        timePref = findPreference("time");
	        alarmPref = (AlarmPreference) findPreference("alarm");
	        vibratePref = (CheckBoxPreference) findPreference("vibrate");
	        repeatPref = (RepeatPreference) findPreference("setRepeat");

	        Alarm alarm;
	        alarmId = getIntent().getIntExtra("alarm_id", -1);

	        if (alarmId == -1) {
	            isNewAlarm = true;
	            alarm = new Alarm();
	        } else {
	           
	            alarm = AlarmStore.getAlarm(getContentResolver(), alarmId);
	            // A missing alarm ends the activity before any preference is filled in.
	            if (alarm == null) {
	                finish();
	                return;
	            }
	        }
	        enabledPref.setChecked(alarm.enabled);
	        labelPref.setText(alarm.label);
	        labelPref.setSummary(alarm.label);
	     
	        hour = alarm.hour;
	        minute = alarm.minute;
	        repeatPref.setRepeat(alarm.repeat);
	        vibratePref.setChecked(alarm.vibrate);
	        alarmPref.setRingtone(alarm.ringtone);

	        // Must run after setRepeat, because the time summary is formatted with the repeat
	        // days.
	        updateTimeSummary();
	        getListView().setItemsCanFocus(true);

	        SetAlarm activity = this;
	        
	        Button save=(Button) findViewById(R.id.alarm_save);
	        save.setOnClickListener(
	        		new View.OnClickListener() {
						
						@Override
						public void onClick(View v)
						{
							// The Save button always enables the alarm, unlike Back, which keeps
							// the checkbox as it is.
							activity.enabledPref.setChecked(true);
							saveAlarm();
							finish();
							
						}
					}
	        		);
	        
	        Button deleteB=(Button) findViewById(R.id.alarm_delete);
	        deleteB.setOnClickListener(
	        		new View.OnClickListener() {
						
						@Override
						public void onClick(View v)
						{
							confirmDelete();
							
						}
					}
	        		);
	        // A new alarm opens with the picker shown; cancelling it keeps the current time taken
	        // by the Alarm constructor.
	        if (isNewAlarm) {
	            showTimePicker();
	        }
	    }

	    @Override
	    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
	        if (preference == timePref) {
	            showTimePicker();
	        }
	        // Calling super still lets the other preferences open their own dialogs.
	        return super.onPreferenceTreeClick(screen, preference);
	    }

	    @Override
	    public void onBackPressed(){
	        // Back saves whatever is on screen, so leaving a new alarm this way still adds it.
	        saveAlarm();
	        finish();
	    }
	    

	    private void showTimePicker() {
	        new TimePickerDialog(this, this, hour, minute,
	                DateFormat.is24HourFormat(this)).show();
	    }

	    @Override
	    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
	        hour = hourOfDay;
	        this.minute = minute;
	        updateTimeSummary();
	        // Picking a time switches the alarm on.
	        enabledPref.setChecked(true);
	    }

	    private void updateTimeSummary() {
	        timePref.setSummary(AlarmStore.formatTime(this, hour, minute, repeatPref.getRepeat()));
	    }

	    private void saveAlarm() {
	        // Each field read from the screen overwrites the constructor's defaults; bookId and
	        // time stay 0.
	        final Alarm alarm = new Alarm();
	        
	        alarm.id = alarmId;
	        alarm.enabled = enabledPref.isChecked();
	        alarm.hour = hour;
	        alarm.minute = minute;
	        // Shares the preference's RepeatDays object rather than a copy.
	        alarm.repeat = repeatPref.getRepeat();
	        alarm.vibrate = vibratePref.isChecked();
	        alarm.label = labelPref.getText();
	        alarm.ringtone = alarmPref.getRingtone();

	        // showTimeRemaining treats the long returned by AlarmStore as the trigger time in
	        // milliseconds.
	        long time = 0;
	        if (isNewAlarm) {
	            time = AlarmStore.addAlarm(this, alarm);
	        } else {
	            time = AlarmStore.updateAlarm(this, alarm);
	        }
	        if (alarm.enabled) {
	            showTimeRemaining(this, time);
	        }
	    }

	    private void confirmDelete() {
	       
	    	 new AlertDialog.Builder(this)
             .setTitle(getString(R.string.delete_alarm))
             .setMessage(getString(R.string.delete_alarm_confirm))
             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					AlarmStore.deleteAlarm(SetAlarm.this, SetAlarm.this.alarmId);
			        SetAlarm.this.finish();
				}
			})
             .setNegativeButton(android.R.string.cancel, null)
             .show();
	    }

	   
	    

	    /**
	     * Shows how long until an alarm at the given time and repeat days would go off.
	     */
	    public static void showTimeRemaining(Context context, int hour, int minute, Alarm.RepeatDays repeat) {
	        // Only the milliseconds of the Calendar from AlarmStore.calculateAlarm are used.
	        long time = AlarmStore.calculateAlarm(hour, minute, repeat).getTimeInMillis();
	        showTimeRemaining(context, time);
	    }
	    
	    private static void showTimeRemaining(Context context, long atTimeInMillis) {
	        // Integer division truncates each part. A delta of 90,060,000 ms (25 h 1 min) gives hr
	        // 25, min 1501 % 60 = 1, day 1 and hour 1.
	        final long delta = atTimeInMillis - System.currentTimeMillis();
	        final long hr = delta / (1000 * 60 * 60);
	        final long min = delta / (1000 * 60) % 60;
	        final long day = hr / 24;
	        final long hour = hr % 24;

	        final String daySeq = (day == 0) ? "" : day == 1
	                ? context.getString(R.string.day) : context.getString(R.string.days, Long.toString(day));
	        final String minSeq = (min == 0) ? "" : min == 1
	                ? context.getString(R.string.minute) : context.getString(R.string.minutes, Long.toString(min));

	        final String hourSeq = (hour == 0) ? "" : hour == 1
	            ? context.getString(R.string.hour) : context.getString(R.string.hours, Long.toString(hour));

	        // A time in the past makes every part zero or negative, so all three flags are false
	        // and format 0 is chosen.
	        final boolean dispDays = day > 0;
	        final boolean dispHour = hour > 0;
	        final boolean dispMinute = min > 0;
	        
	        String[] formats = context.getResources().getStringArray(R.array.alarm_set);
	        // The index has bit 1 for days, 2 for hours and 4 for minutes, so 25 h 1 min picks 7
	        // and 3 min picks 4. alarm_set therefore needs eight entries, and each format receives
	        // all three strings, with the unused ones empty.
	        final String result = String.format(formats[(dispDays ? 1 : 0) | (dispHour ? 2 : 0) |
	                                                     (dispMinute ? 4 : 0)],
	                daySeq, hourSeq, minSeq);
	        ToastHelper.showInfoToast(context, result);
	    }

	    /**
	     * Formats how long until the given time.
	     */
	    static String formatTimeRemaining(Context context, long atTimeInMillis) {
	        // Uses the same arithmetic and format choice as showTimeRemaining, but returns the
	        // text instead of showing a toast.
	        final long delta = atTimeInMillis - System.currentTimeMillis();
	        final long hr = delta / (1000 * 60 * 60);
	        final long min = delta / (1000 * 60) % 60;
	        final long day = hr / 24;
	        final long hour = hr % 24;

	        final String daySeq = (day == 0) ? "" : day == 1
	                ? context.getString(R.string.day) : context.getString(R.string.days, Long.toString(day));
	        final String minSeq = (min == 0) ? "" : min == 1
	                ? context.getString(R.string.minute) : context.getString(R.string.minutes, Long.toString(min));

	        final String hourSeq = (hour == 0) ? "" : hour == 1
	            ? context.getString(R.string.hour) : context.getString(R.string.hours, Long.toString(hour));

	        final boolean dispDays = day > 0;
	        final boolean dispHour = hour > 0;
	        final boolean dispMinute = min > 0;
	        
	        String[] formats = context.getResources().getStringArray(R.array.alarm_set);
	        final String result = String.format(formats[(dispDays ? 1 : 0) | (dispHour ? 2 : 0) |
	                                                     (dispMinute ? 4 : 0)],
	                daySeq, hourSeq, minSeq);
	        return result;
	    }
}
