/*
 * Adds a new alarm or edits a stored one; the "alarm_id" intent extra chooses between the two, and
 * -1 or no extra means a new alarm. initViews loads or creates the Alarm, then applyAlarm copies
 * its time into the TimePicker and its repeat days into repeatDays. The one-row list opens a
 * weekday dialog that stages choices in repeatBackup and copies them into repeatDays when the
 * dialog closes. Saving reads the picker, writes through AlarmStore, may toast the time left, and
 * finishes with result code 1 so the caller can refresh; deleting also finishes through
 * finishWithResult.
 */
package com.altatro.recite.activity.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.altatro.recite.R;
import com.altatro.recite.activity.BaseFragmentActivity;
import com.altatro.recite.support.service.alarmSupport.Alarm;
import com.altatro.recite.support.service.alarmSupport.AlarmStore;
import com.altatro.recite.view.ToastHelper;

import java.lang.reflect.Field;
import java.text.DateFormatSymbols;

/**
 * 添加/编辑闹钟
 * 
 */
public class AlarmEditActivity extends BaseFragmentActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener{

	private TimePicker timePicker;
	/**
	 * hour and minute are filled from the alarm by applyAlarm and are read back from the picker
	 * only when Save is pressed, so saveAlarm uses whatever they last held.
	 */
	private int hour;
	private int minute;
	private Resources resources;
	
	/**
	 * -1 marks an alarm that is not yet stored; saveAlarm replaces it with the id left on the
	 * saved Alarm after AlarmStore.addAlarm.
	 */
	int alarmId = -1;
	/**
	 * The alarm as loaded or created; saving builds a separate Alarm object, so this one keeps id
	 * -1 for a new alarm and is used to tell the new and existing cases apart.
	 */
	private Alarm alarm = null;
	CellAdapter adapter;
	/**
	 * repeatDays is the committed day set that the list row shows and saveAlarm stores;
	 * repeatBackup collects toggles while the day dialog is open.
	 */
	Alarm.RepeatDays repeatDays = new Alarm.RepeatDays(0);
	Alarm.RepeatDays repeatBackup = new Alarm.RepeatDays(0);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_edit);
		initViews();
	}

	@Override
    public final void initViews() {
        // The right-hand top view is the delete control; it is hidden below when the alarm is new,
        // because there is nothing stored to delete.
        setRightLayout(R.layout.alarm_edit_toprightview,this);
        ListView lv = (ListView) findViewById(R.id.alarm_listView);
        lv.setOnItemClickListener(this);
        
        Button saveButton = (Button) findViewById(R.id.alarm_save_button);
        saveButton.setOnClickListener(this);
        timePicker = (TimePicker) findViewById(R.id.alarm_timepicker);
        styleTimePicker(timePicker);
        
        // The adapter must be set before the load block, because applyAlarm calls
        // adapter.notifyDataSetChanged().
        adapter = new CellAdapter();
        lv.setAdapter(adapter);
        
        try {
            alarmId = this.getIntent().getIntExtra("alarm_id", -1);
            Alarm alarm = null;
            if (alarmId == -1) {
                alarm = new Alarm();
                alarm.id = alarmId;
                // bit mask with all seven days set
                alarm.repeat = new Alarm.RepeatDays(127);
                hideRightLayout();
                setTitleText(getString(R.string.alarm_edit_title_add));
            } else {
                alarm = AlarmStore
                        .getAlarm(getContentResolver(), alarmId);
                // An id with no stored alarm closes the screen instead of showing empty values.
                if (alarm == null) {
                    finish();
                    return;
                }
                setTitleText(getString(R.string.alarm_edit_title_edit));
            }
            this.alarm = alarm;
            adapter.notifyDataSetChanged();
            applyAlarm(this.alarm);
        } catch (Exception e) {
            finish();
        }
    }
	
	/**
	 * Repeats the load step of initViews from the same intent extra, so the view state is reset to
	 * the stored alarm, or to a fresh all-days alarm when the id is -1.
	 */
	public final void reloadAlarm() {
        try {
            alarmId = this.getIntent().getIntExtra("alarm_id", -1);
            Alarm alarm = null;
            if (alarmId == -1) {
                alarm = new Alarm();
                alarm.id = alarmId;
                // bit mask with all seven days set
                alarm.repeat = new Alarm.RepeatDays(127);
                hideRightLayout();
                setTitleText(getString(R.string.alarm_edit_title_add));
            } else {
                alarm = AlarmStore
                        .getAlarm(getContentResolver(), alarmId);
                if (alarm == null) {
                    finish();
                    return;
                }
                setTitleText(getString(R.string.alarm_edit_title_edit));
            }
            this.alarm = alarm;
            adapter.notifyDataSetChanged();
            applyAlarm(this.alarm);
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * The platform's inner hour, minute and AM/PM pickers have no public accessors, so their ids
     * are looked up by name in the system resources and found inside this TimePicker.
     */
    private void styleTimePicker(TimePicker timePicker) {
        resources = Resources.getSystem();
        int hourNumberPickerId = resources.getIdentifier("hour", "id", "android");
        int minuteNumberPickerId = resources.getIdentifier("minute", "id", "android");
        int ampmNumberPickerId = resources.getIdentifier("amPm", "id", "android");
        NumberPicker hourNumberPicker = (NumberPicker) timePicker.findViewById(hourNumberPickerId);
        NumberPicker minuteNumberPicker = (NumberPicker) timePicker.findViewById(minuteNumberPickerId);
        NumberPicker ampmNumberPicker = (NumberPicker) timePicker.findViewById(ampmNumberPickerId);
        styleNumberPicker(hourNumberPicker);
        styleNumberPicker(minuteNumberPicker);
        styleNumberPicker(ampmNumberPicker);
    }

    /**
     * The picker's private mSelectorWheelPaint field is read by reflection and given the white
     * colour, and any EditText child gets the same text colour; a failure for a child is
     * swallowed, leaving that child's default look.
     */
    private void styleNumberPicker(NumberPicker picker) {
        int count = picker.getChildCount();
        int color = getResources().getColor(
                R.color.white);
        for (int j = 0; j < count; j++) {
            View view = picker.getChildAt(j);
            try {
                Field pf = picker.getClass().getDeclaredField("mSelectorWheelPaint");
                pf.setAccessible(true);
                Paint paint = (Paint) pf.get(picker);
                paint.setColor(color);

                if (view instanceof EditText) {
                    EditText et = (EditText) view;
                    et.setTextColor(color);

                }
                picker.invalidate();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The dialog deletes the alarm under the current alarmId only when the positive button is
     * pressed; cancel just closes it.
     */
    public final void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.alert_delete_alarm));
        builder.setTitle(getString(R.string.alert_title_tip));
        builder.setPositiveButton(
                getString(R.string.alert_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlarmStore.deleteAlarm(AlarmEditActivity.this, alarmId);
                        finishWithResult();
                    }
                });
        builder.setNegativeButton(getString(R.string.alert_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.create().show();
    }


	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Same delete confirmation as showDeleteDialog, built inline for the top-right control.
		if (id == R.id.alarm_edit_right_rootview) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.alert_delete_alarm));
            builder.setTitle(getString(R.string.alert_title_tip));
            builder.setPositiveButton(
                    getString(R.string.alert_delete),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AlarmStore.deleteAlarm(AlarmEditActivity.this, alarmId);
                            finishWithResult();
                        }
                    });
            builder.setNegativeButton(getString(R.string.alert_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            builder.create().show();
		} else if (id == R.id.alarm_save_button) {
            // The picker is read only here, so the stored time is whatever the picker shows at the
            // moment of saving.
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
            Long time = saveAlarm();
            // The time-left toast appears for a new alarm and for an enabled existing one, so
            // saving a disabled alarm gives no toast.
            if (alarm.id == -1 || alarm.enabled) {
                showTimeLeft(this.getApplicationContext(), time);
            }
            finishWithResult();
        }
	}
	
	/**
	 * Every close path sets result code 1 with "needUpdate" = true, whether it follows a save or a
	 * delete.
	 */
	final void finishWithResult() {
        Bundle bundle = new Bundle();
        Intent mIntent = new Intent();
        bundle.putBoolean("needUpdate", true);
        mIntent.putExtras(bundle);
        setResult(1, mIntent);
        finish();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    try {
	        DateFormatSymbols symbols = new DateFormatSymbols();
	        String[] days = symbols.getWeekdays();
	        // getWeekdays() is indexed from 1 (Sunday) to 7 (Saturday), with entry 0 unused, so
	        // this reorders the names into a Monday-first list: Monday through Saturday come from
	        // indices 2..7, then Sunday from index 1.
	        String[] available_days = new String[] { days[2], days[3], days[4],  days[5], days[6], days[7], days[1] };
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("设置重复日期");
	        
	        // The boxes start from the committed repeatDays, while each toggle goes to
	        // repeatBackup, with which being the position in the Monday-first list.
	        builder.setMultiChoiceItems(available_days, repeatDays.toBooleanArray(), 
	                new DialogInterface.OnMultiChoiceClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	                        repeatBackup.setDaySet(which, isChecked);
	                    }
	                });
	        
	        // AlertDialog.Builder.setOnDismissListener exists only from API 17, so older versions
	        // attach the same listener to the built dialog.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
	                
	                @Override
	                public void onDismiss(DialogInterface dialog) {
	                    // Every way of closing the dialog commits repeatBackup into repeatDays and
	                    // redraws the row.
	                    repeatDays.copyFrom(repeatBackup);
	                    if (adapter != null) adapter.notifyDataSetChanged();
	                }
	            });
	            builder.show();
	        } else {
	            AlertDialog dialog = builder.create();
	            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	                
	                @Override
	                public void onDismiss(DialogInterface dialog) {
	                    repeatDays.copyFrom(repeatBackup);
	                    if (adapter != null) adapter.notifyDataSetChanged();
	                }
	            });
	            dialog.show();
	        }
	        
	    } catch (Exception e) {
	    }
	}
	
	/**
	 * Both day sets start as copies of the alarm's repeat, so the dialog's staging copy and the
	 * committed copy agree until the user toggles a day.
	 */
	private void applyAlarm(Alarm alarm) {
        alarmId = alarm.id;
        hour = alarm.hour;
        minute = alarm.minute;
        Alarm.RepeatDays daySet = alarm.repeat;
        repeatDays.copyFrom(daySet);
        repeatBackup.copyFrom(daySet);
        adapter.notifyDataSetChanged();
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    /**
     * Builds a fresh Alarm from the activity's fields and either inserts it (id -1) or updates it
     * through AlarmStore, returning the time value the store call gives back.
     */
    public final long saveAlarm() {
        Alarm al = new Alarm();
        // A new alarm is always saved enabled, while an existing one keeps its loaded enabled
        // flag.
        al.enabled = alarmId == -1 ? true : alarm.enabled;
        al.id = alarmId;
        al.hour = hour;
        al.minute = minute;
        // Assigned by reference, so the saved Alarm shares the activity's repeatDays object.
        al.repeat = repeatDays;
        long time = 0;
        if (al.id == -1) {
            time = AlarmStore.addAlarm(this, al);
            alarmId = al.id;
        } else {
            time = AlarmStore.updateAlarm(this, al);
        }
        return time;
    }
    
    /**
     * Saves only alarms that are already stored; a new alarm (alarmId -1) is left unsaved.
     */
    public final void saveIfExisting() {
        if (alarmId != -1) {
            saveAlarm();
        }
    }

    /**
     * AlarmStore.calculateAlarm gives the next firing time for the given hour, minute and day set,
     * and that time goes to showTimeLeft.
     */
    public static void showTimeLeftFor(Context context, int hour, int minute,
            Alarm.RepeatDays repeat) {
        showTimeLeft(context,
                AlarmStore.calculateAlarm(hour, minute, repeat).getTimeInMillis());
    }
    
	public static void showTimeLeft(Context context,
            long timeInMillis) {
        // Whole hours and minutes are taken by integer division, so seconds are dropped; for
        // example, delta 90,061,000 ms gives 25 hours and then 1 day, 1 hour and 1 minute.
        long delta = timeInMillis - System.currentTimeMillis();
        long hours = delta / (1000 * 60 * 60);
        long minutes = delta / (1000 * 60) % 60;
        long days = hours / 24;
        hours = hours % 24;

        // Each part is empty at zero, uses the singular string at one and otherwise the plural
        // string with the count.
        String daySeq = (days == 0 ? ""
                : (days == 1 ? context.getString(R.string.day)
                        : context.getString(R.string.days,
                                Long.toString(days))));

        String minSeq = (minutes == 0 ? ""
                : (minutes == 1 ? context.getString(R.string.minute)
                        : context.getString(R.string.minutes,
                                Long.toString(minutes))));

        String hourSeq = (hours == 0 ? ""
                : (hours == 1 ? context.getString(R.string.hour)
                        : context.getString(R.string.hours,
                                Long.toString(hours))));

        boolean dispDays = days > 0;
        boolean dispHour = hours > 0;
        boolean dispMinute = minutes > 0;

        // Each non-zero part sets one bit (days 1, hours 2, minutes 4), which picks one of eight
        // alarm_set formats; for example, 2 hours 30 minutes gives index 6, and under a minute
        // gives index 0.
        int index = (dispDays ? 1 : 0) | (dispHour ? 2 : 0)
                | (dispMinute ? 4 : 0);

        String[] formats = context.getResources().getStringArray(
                R.array.alarm_set);
        ToastHelper.showInfoToast(context,
                String.format(formats[index], daySeq, hourSeq, minSeq));

    }
    
    /**
     * Same split and choice of format as showTimeLeft, but it returns the text instead of showing
     * a toast.
     */
    public static String formatTimeLeft(Context context,
            long timeInMillis) {
        long delta = timeInMillis - System.currentTimeMillis();
        long hours = delta / (1000 * 60 * 60);
        long minutes = delta / (1000 * 60) % 60;
        long days = hours / 24;
        hours = hours % 24;

        String daySeq = (days == 0 ? ""
                : (days == 1 ? context.getString(R.string.day)
                        : context.getString(R.string.days,
                                Long.toString(days))));

        String minSeq = (minutes == 0 ? ""
                : (minutes == 1 ? context.getString(R.string.minute)
                        : context.getString(R.string.minutes,
                                Long.toString(minutes))));

        String hourSeq = (hours == 0 ? ""
                : (hours == 1 ? context.getString(R.string.hour)
                        : context.getString(R.string.hours,
                                Long.toString(hours))));

        boolean dispDays = days > 0;
        boolean dispHour = hours > 0;
        boolean dispMinute = minutes > 0;

        int index = (dispDays ? 1 : 0) | (dispHour ? 2 : 0)
                | (dispMinute ? 4 : 0);

        String[] formats = context.getResources().getStringArray(
                R.array.alarm_set);
        return String.format(formats[index], daySeq, hourSeq, minSeq);
    }
	
	/**
	 * Builds the same weekday dialog as onItemClick, with the same staging into repeatBackup and
	 * the same commit on dismiss.
	 */
	private void showRepeatDialog() {
	    try {
            DateFormatSymbols symbols = new DateFormatSymbols();
            String[] days = symbols.getWeekdays();
            String[] available_days = new String[] { days[2], days[3], days[4],  days[5], days[6], days[7], days[1] };
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("设置重复日期");
            
            builder.setMultiChoiceItems(available_days, repeatDays.toBooleanArray(), 
                    new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            repeatBackup.setDaySet(which, isChecked);
                        }
                    });
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        repeatDays.copyFrom(repeatBackup);
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                });
                builder.show();
            } else {
                AlertDialog dialog = builder.create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        repeatDays.copyFrom(repeatBackup);
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                });
                dialog.show();
            }
            
	    } catch (Exception e) {
	    }
	}

	/* ------------------ CELL ADAPTER ------------------ */
	public final class CellAdapter extends BaseAdapter {

		private AlarmEditActivity activity;

		public CellAdapter() {
			activity = AlarmEditActivity.this;
		}

		/**
		 * The list always has exactly one row, the repeat setting, so position is ignored.
		 */
		@Override
		public final int getCount() {
			return 1;
		}

		@Override
		public final Object getItem(int position) {
			return null;
		}

		@Override
		public final long getItemId(int position) {
			return 0;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			CellHolder holder = null;
			View res = null;
			// A recycled view is reused only when it carries a CellHolder tag; otherwise the row
			// layout is inflated again.
			if (convertView != null) {
				Object convertTag = convertView.getTag();
				if (convertTag != null) {
					holder = (CellHolder) convertView.getTag();
					res = convertView;
				}
			}

			if (holder == null) {
				holder = new CellHolder();
				res = activity.getLayoutInflater().inflate(
						R.layout.alarm_edit_cell_item, null,
						false);
				holder.titleView = (TextView) res
						.findViewById(R.id.title_textview);
				holder.detailView = (TextView) res
						.findViewById(R.id.detail_textview);
			}

            holder.titleView.setText(activity
                            .getString(R.string.repeat));
			// The detail text is rebuilt from repeatDays on every bind, so notifyDataSetChanged()
			// is what shows a new day set.
			holder.detailView.setText(activity.repeatDays.describe(
					activity, true));

			return res;
		}

		final class CellHolder {
			TextView titleView;
			TextView detailView;
		}
	}

    /**
     * Sets both the committed and staging day sets, so a later dialog starts from this value.
     */
    public final void applyRepeat(Alarm.RepeatDays daySet) {
        this.repeatDays.copyFrom(daySet);
        this.repeatBackup.copyFrom(daySet);
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Returns the live repeatDays object rather than a copy, so changes made by the caller affect
     * what saveAlarm stores.
     */
    public final Alarm.RepeatDays getRepeat() {
        return this.repeatDays;
    }
}
