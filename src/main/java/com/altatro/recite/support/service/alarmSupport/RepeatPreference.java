/*
 * Weekday multi-choice preference that edits an Alarm.RepeatDays. It keeps two masks: repeat holds
 * the committed value, and pendingRepeat collects the dialog's checkbox clicks. OK copies pending
 * into repeat and refreshes the summary, while cancel copies repeat back into pending.
 */
package com.altatro.recite.support.service.alarmSupport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class RepeatPreference extends ListPreference
{
    private  Alarm.RepeatDays repeat;
    private  Alarm.RepeatDays pendingRepeat;

    public RepeatPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        repeat = new Alarm.RepeatDays(0);;
        pendingRepeat = new Alarm.RepeatDays(0);;
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] weekdays = dfs.getWeekdays();
        // Listing Monday first makes the checkbox index equal the RepeatDays bit index, so
        // clicking index 2 (Wednesday) toggles bit 0x04.
        String[] options = new String[] {
                weekdays[Calendar.MONDAY],
                weekdays[Calendar.TUESDAY],
                weekdays[Calendar.WEDNESDAY],
                weekdays[Calendar.THURSDAY],
                weekdays[Calendar.FRIDAY],
                weekdays[Calendar.SATURDAY],
                weekdays[Calendar.SUNDAY],		
        	};

        setEntries(options);
        setEntryValues(options);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        // On cancel, repeat and the summary stay unchanged and the ticks go back to repeat.
        if (positiveResult) {
            repeat.copyFrom(pendingRepeat);
            setSummary(repeat.describe(getContext(), true));
        } else {
            pendingRepeat.copyFrom(repeat);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        final RepeatPreference preference = this;

        // Boxes are ticked from repeat; after any close, pendingRepeat equals repeat, so the two
        // agree when the dialog opens.
        builder.setMultiChoiceItems(entries, repeat.toBooleanArray(),
        		new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean val) {
                        preference.pendingRepeat.setDaySet(which, val);
                    }
                });
    }

    /**
     * Copies the mask into both internal objects instead of keeping value, so later edits here
     * leave the caller's object unchanged.
     */
    public final void setRepeat(Alarm.RepeatDays value)
    {
        repeat.copyFrom(value);
        pendingRepeat.copyFrom(value);
        setSummary(value.describe(getContext(), true));
    }

    /**
     * @return The currently set "Repeat" value.
     */
    public final Alarm.RepeatDays getRepeat()
    {
        // Returns the internal object itself, so a later OK in the dialog changes what the caller
        // holds.
        return repeat;
    }
}
