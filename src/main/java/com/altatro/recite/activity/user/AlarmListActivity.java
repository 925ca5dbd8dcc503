/*
 * Shows the stored alarms in a list and opens an edit screen to add or change one. Alarms are read
 * off the UI thread through the shared TaskRunner, then swapped into the `alarms` field on the UI
 * thread, and the adapter redraws from that field. Each row's checkbox writes the enabled flag
 * straight to AlarmStore and updates the in-memory Alarm, so rows change without a reload.
 * Returning from the edit screen with result data triggers a fresh load.
 */
package com.altatro.recite.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altatro.recite.R;
import com.altatro.recite.activity.BaseFragmentActivity;
import com.altatro.recite.app.async.task.BackgroundTask;
import com.altatro.recite.app.async.task.TaskCallback;
import com.altatro.recite.app.async.task.TaskRunner;
import com.altatro.recite.support.service.alarmSupport.Alarm;
import com.altatro.recite.support.service.alarmSupport.AlarmStore;
import com.altatro.recite.support.service.alarmSupport.SetAlarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmListActivity extends BaseFragmentActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	private View addAlarmCell;
	/**
	 * Replaced as a whole by loadAlarms rather than edited in place; the adapter and the click
	 * handler both index into whatever list is current.
	 */
	List<Alarm> alarms = new ArrayList<Alarm>();
	public BaseAdapter listAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_list);
		initViews();
	}

	@Override
	public final void initViews() {
		setTitleText(getString(R.string.setting_item_arm));
		addAlarmCell = findViewById(R.id.add_alarm_cell);
		addAlarmCell.setOnClickListener(this);
		ListView alarmList = (ListView) findViewById(R.id.alarm_listView);
		alarmList.setOnItemClickListener(this);
		listAdapter = new AlarmAdapter();
		alarmList.setAdapter(listAdapter);

		// The adapter is attached before the load starts, so the list first shows zero rows until
		// the background result arrives.
		loadAlarms();
	}

	/**
	 * Reads the alarms on a background task, then hands the list to the UI thread; the assignment
	 * and notifyDataSetChanged must happen together there so the adapter never sees a size that
	 * differs from what it was told.
	 */
	protected final void loadAlarms(){
		TaskRunner.getInstance().execute(new BackgroundTask(new TaskCallback() {

			@Override
			public Object doInBackground() {
				return AlarmStore.getAlarms(getContentResolver());
			}

			@Override
			public void onResult(final Object result) {
				try {
					// Unchecked cast: a result that is not a List fails here and is only printed,
					// leaving the old list on screen.
					final List<Alarm> list = (List<Alarm>) result;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							alarms = list;
							listAdapter.notifyDataSetChanged();
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}));

	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.add_alarm_cell) {
			Intent intent = new Intent(this, AlarmEditActivity.class);
			// An id of -1 asks the edit screen for a new alarm, since no stored alarm is looked up
			// for it here.
			intent.putExtra("alarm_id", -1);
			startActivityForResult(intent, 1);
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		Intent intent = new Intent(this, AlarmEditActivity.class);
		// Position maps directly to the list index because getItemId returns the position and rows
		// are in `alarms` order.
		intent.putExtra("alarm_id", alarms.get(position).id);
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is shared by add and edit; a result without data causes no reload.
		if (requestCode == 1 && data != null)
			loadAlarms();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Shuts down the singleton runner, so any load still queued from this screen does not
		// deliver its result.
		TaskRunner.getInstance().shutdown();
	}
	
	/**
	 * Binds each Alarm to a row holding its time, repeat description, enabled checkbox and status
	 * icon.
	 */
	final class AlarmAdapter extends BaseAdapter {

		class ViewHolder {
			TextView titleView;
			TextView subtitleView;
			CheckBox checkBox;
			ImageView enableIcon;
		}

		@Override
		public int getCount() {
			return alarms.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			final Alarm alarm = alarms.get(position);

			ViewHolder viewHolder = null;
			// A recycled view is reused only if its tag is exactly a ViewHolder; anything else is
			// dropped and a fresh row is inflated.
			if (convertView != null && convertView.getTag() != null
					&& convertView.getTag().getClass() == ViewHolder.class) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				convertView = null;
			}

			if (viewHolder == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.alarm_item_view, null, false);
				viewHolder.titleView = (TextView) convertView
						.findViewById(R.id.title_textview);
				viewHolder.subtitleView = (TextView) convertView
						.findViewById(R.id.sub_titleview);
				viewHolder.checkBox = (CheckBox) convertView
						.findViewById(R.id.setting_checkbox);
				viewHolder.enableIcon = (ImageView) convertView
						.findViewById(R.id.alarm_enable_status);
			}

			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, alarm.hour);
			c.set(Calendar.MINUTE, alarm.minute);
			// Hour and minute each print as two digits, so 7:05 shows as 07:05; the date part of
			// the calendar is not shown.
			CharSequence timeText = DateFormat.format("kk:mm", c);

			viewHolder.titleView.setText(timeText);
			boolean isChecked = alarm.enabled;
			// a recycled row still carries the listener of its previous alarm
			viewHolder.checkBox.setOnCheckedChangeListener(null);
			viewHolder.checkBox.setChecked(alarm.enabled);
			viewHolder.enableIcon
					.setImageDrawable(getResources().getDrawable(
							isChecked ? R.drawable.alarm_press
									: R.drawable.alarm_normal));

			String repeatString = alarm.repeat.describe(
					AlarmListActivity.this, false);

			// Alarms whose repeat description is null or empty hide the subtitle entirely instead
			// of showing a blank line.
			if (repeatString != null && repeatString.length() != 0) {
				viewHolder.subtitleView.setText(repeatString);
				viewHolder.subtitleView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.subtitleView.setVisibility(View.GONE);
			}

			final ImageView imageView = viewHolder.enableIcon;
			viewHolder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Saves first, then mirrors the value into the in-memory Alarm so a
							// later redraw of this row shows the new state without reloading.
							AlarmStore.setEnabled(AlarmListActivity.this,
									alarm.id, isChecked);
							alarm.enabled = isChecked;
							if (isChecked) {
								// The time-remaining notice appears only when switching on, never
								// when switching off.
								SetAlarm.showTimeRemaining(AlarmListActivity.this,
										alarm.hour, alarm.minute, alarm.repeat);
							}
							imageView.setImageDrawable(getResources()
									.getDrawable(
											isChecked ? R.drawable.alarm_press
													: R.drawable.alarm_normal));
						}

					});

			convertView.setTag(viewHolder);
			return convertView;
		}

		/**
		 * Performs the same binding as getView, but for an alarm passed in directly rather than
		 * looked up by position.
		 */
		public final View bindView(View convertView, final Alarm alarm) {

			ViewHolder viewHolder = null;
			if (convertView != null && convertView.getTag() != null
					&& convertView.getTag().getClass() == ViewHolder.class) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				convertView = null;
			}

			if (viewHolder == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.alarm_item_view, null, false);
				viewHolder.titleView = (TextView) convertView
						.findViewById(R.id.title_textview);
				viewHolder.subtitleView = (TextView) convertView
						.findViewById(R.id.sub_titleview);
				viewHolder.checkBox = (CheckBox) convertView
						.findViewById(R.id.setting_checkbox);
				viewHolder.enableIcon = (ImageView) convertView
						.findViewById(R.id.alarm_enable_status);
			}

			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, alarm.hour);
			c.set(Calendar.MINUTE, alarm.minute);
			CharSequence timeText = DateFormat.format("kk:mm", c);

			viewHolder.titleView.setText(timeText);
			boolean isChecked = alarm.enabled;
			// a recycled row still carries the listener of its previous alarm
			viewHolder.checkBox.setOnCheckedChangeListener(null);
			viewHolder.checkBox.setChecked(alarm.enabled);
			viewHolder.enableIcon
					.setImageDrawable(getResources().getDrawable(
							isChecked ? R.drawable.alarm_press
									: R.drawable.alarm_normal));

			String repeatString = alarm.repeat.describe(
					AlarmListActivity.this, false);

			if (repeatString != null && repeatString.length() != 0) {
				viewHolder.subtitleView.setText(repeatString);
				viewHolder.subtitleView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.subtitleView.setVisibility(View.GONE);
			}

			final ImageView imageView = viewHolder.enableIcon;
			viewHolder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							AlarmStore.setEnabled(AlarmListActivity.this,
									alarm.id, isChecked);
							alarm.enabled = isChecked;
							if (isChecked) {
								SetAlarm.showTimeRemaining(AlarmListActivity.this,
										alarm.hour, alarm.minute, alarm.repeat);
							}
							imageView.setImageDrawable(getResources()
									.getDrawable(
											isChecked ? R.drawable.alarm_press
													: R.drawable.alarm_normal));
						}

					});

			convertView.setTag(viewHolder);
			return convertView;
		}

	}
}
