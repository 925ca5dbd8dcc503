package com.altatro.recite.support.service.alarmSupport;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.altatro.recite.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Alarm.
 */
public final class Alarm implements Parcelable {

    /**
     * Column names of the alarm table.
     */
    public static final class Columns implements BaseColumns {

        private static String HOUR = "hour";
        private static String MINUTES = "minutes";
        private static String DAYS_OF_WEEK = "daysofweek";
        private static String ALARM_TIME = "alarmtime";
        private static String ENABLED = "enabled";
        private static String VIBRATE = "vibrate";
        private static String MESSAGE = "message";
        private static String ALERT = "alert";
        private static String BOOKID = "bookId";
        private static String DEFAULT_SORT_ORDER = "hour, minutes ASC";
        private static String WHERE_ENABLED = "enabled=1";

        // Column indexes in PROJECTION
        private static int ID_INDEX = 0;

        /**
         * These indexes are positions in PROJECTION. Reordering PROJECTION without updating them
         * makes Alarm(Cursor) read the wrong columns.
         */
        private static int HOUR_INDEX = 1;
        private static int MINUTES_INDEX = 2;
        private static int DAYS_OF_WEEK_INDEX = 3;
        private static int ALARM_TIME_INDEX = 4;
        private static int ENABLED_INDEX = 5;
        private static int VIBRATE_INDEX = 6;
        private static int MESSAGE_INDEX = 7;
        private static int ALERT_INDEX = 8;
        private static int BOOKID_INDEX= 9;

        /**
         * Columns queried for an alarm.
         */
        static final String[] PROJECTION = new String[] {
                _ID, HOUR, MINUTES, DAYS_OF_WEEK, ALARM_TIME, ENABLED, VIBRATE, MESSAGE, ALERT, BOOKID
        };

        private static String table_name = "alarm";

        private static String package_name = null;
        private static Uri CONTENT_URI=null;

        /**
         * Throws until init(Context) has run.
         */
        public static Uri getCONTENT_URI() {
            if(CONTENT_URI==null){
                throw new NullPointerException();
            }
            return CONTENT_URI;
        }
        /**
         * Throws until init(Context) has run.
         */
        public static String getPackageName() {
            if(package_name==null){
                throw new NullPointerException();
            }
            return package_name;
        }
        public static void init(Context c){
            package_name = c.getApplicationContext().getPackageName();
            String path="content://"+package_name+"/"+table_name;
            CONTENT_URI=Uri.parse(path);
        }



    }

    /**
     * Days of week code as a single int.
     * 0x00: no day
     * 0x01: Monday
     * 0x02: Tuesday
     * 0x04: Wednesday
     * 0x08: Thursday
     * 0x10: Friday
     * 0x20: Saturday
     * 0x40: Sunday
     */
    public static final class RepeatDays {

        // This doesn't really need to be exposed to users of this class

        private static int DAY_ORDER[] = {
                Calendar.MONDAY,
                Calendar.TUESDAY,
                Calendar.WEDNESDAY,
                Calendar.THURSDAY,
                Calendar.FRIDAY,
                Calendar.SATURDAY,
                Calendar.SUNDAY,
        };

        // bitmask of days to repeat on (1 = Mon, 2 = Tue, 4 = Wed, etc)
        private int daysMask;

        /**
         * Creates a RepeatDays from an int bitmask-- see above.
         *
         * @param daysMask Bitmask of days--see above.
         */
        public RepeatDays(int daysMask) {
            // Only bits 0 (Monday) to 6 (Sunday) stand for days.
            this.daysMask = daysMask;
        }

        /**
         * Gets the text describing the days selected to repeat on. Examples include,
         * "Never", "Monday", and "Mon, Wed, Fri".
         *
         * @param context context.
         * @param showNever If true, an empty set of repeat days returns "Never" instead of "".
         * @return description of the selected days.
         */
        public final String describe(Context context, boolean showNever) {
            String value = "";
            // 0 means no day, and 0x7f means all seven bits are set.
            if (daysMask == 0) {
                value = showNever ?
                        context.getText(R.string.never).toString() :
                            "";

            } else if (daysMask == 0x7f) {
                // everyday
                value = context.getText(R.string.every_day).toString();
            } else {
                int dayCount = 0;
                int days = daysMask;
                while (days > 0) {
                    if ((days & 1) == 1) dayCount++;
                    days >>= 1;
                }

                // Format the selected days
                StringBuilder result = new StringBuilder();

                // get an array of the days of week
                DateFormatSymbols dfs = new DateFormatSymbols();
                String[] dayList;
                // A single day is written with its full name, several days with short names.
                if (dayCount > 1) {
                    dayList = dfs.getShortWeekdays();
                } else {
                    dayList = dfs.getWeekdays();
                }

                // append the selected days
                for (int i = 0; i < 7; ++i) {
                    // Bit i is looked up through DAY_ORDER, so bit 0 gives the Monday name.
                    if ((daysMask & (1 << i)) != 0) {
                        // Calendar days start at 1, our array starts at 0
                        result.append(dayList[DAY_ORDER[i]]);
                        // A separator follows every day but the last. For example 0x15 (Mon, Wed,
                        // Fri) gives three short names joined by two separators.
                        dayCount -= 1;
                        if (dayCount > 0) result.append(context.getText(R.string.day_concat));
                    }
                }
                value = result.toString();
            }
            return value;
        }

        /**
         * Returns whether the alarm should be active on a given day.
         *
         * @param day Which day to test, from 0 (Monday) to 6 (Sunday).
         * @return whether the alarm is active on this day
         */
        private boolean isDaySet(int day) {
            return (daysMask & (1 << day)) > 0;
        }

        /**
         * Sets whether the alarm should be active a given day.
         *
         * @param day Which day to set, from 0 (Monday) to 6 (Sunday).
         */
        public final void setDaySet(int day, boolean set) {
            if (set) {
                daysMask |= (1 << day);
            } else {
                daysMask &= ~(1 << day);
            }
        }

        /**
         * Copies the state of the given RepeatDays to this instance.
         *
         * @param other RepeatDays to copy.
         */
        public final void copyFrom(RepeatDays other) {
            daysMask = other.daysMask;
        }

        /**
         * @return int bitmask of days--see above.
         */
        public final int getDaysMask() {
            return daysMask;
        }

        /**
         * Returns an array of booleans for each day, starting with Monday.
         *
         * @return the array of booleans
         */
        public final boolean[] toBooleanArray() {
            // Index 0 is Monday. This matches the order of the RepeatPreference entries.
            boolean[] ret = new boolean[7];
            for (int i = 0; i < 7; i++) {
                ret[i] = isDaySet(i);
            }
            return ret;
        }

        public final boolean hasDays() {
            return daysMask != 0;
        }

        /**
         * Determines how many days in the future the next occurrence of the alarm
         * given this set of repeated days will occur
         *
         * @param c Calendar object describing the time to test the days of.
         * @return number of days in the future the next active day is;
         * 0 if the day of c itself is selected, -1 if no day is selected.
         */
        public final int nextDayOffset(Calendar c) {
            if (daysMask == 0) {
                return -1;
            } else {
                // c.DAY_OF_WEEK is relative to the start of Sunday; DAY_ORDER
                // is relative to the start of Monday. Correct for that here.
                int dayIndex = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                // Offset 0 means the day of c itself counts, whatever its time of day.
                for (int offset = 0; offset < 7; offset += 1) {
                    if (isDaySet((dayIndex + offset)%7)) {
                        return offset;
                    }
                }
            }
            // Reached only when the mask is non-zero but none of bits 0 to 6 is set.
            return 7;
        }
    }

    public int id;
    public int bookId;
    public boolean enabled;
    public Uri ringtone;
    public int hour;
    public int minute;
    public RepeatDays repeat;
    public long time;
    public boolean vibrate;
    public String label;
    private boolean silent;

    /**
     * Defaults: the current hour and minute, vibrate on, no repeat days and the default alarm
     * sound. The alarm is disabled and id is 0.
     */
    public Alarm() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);

        vibrate = true;
        repeat = new RepeatDays(0);
        ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    }

    public Alarm(Cursor c) {
        id = c.getInt(Alarm.Columns.ID_INDEX);
        // A stored 1 means true. Any other value means false.
        enabled = c.getInt(Alarm.Columns.ENABLED_INDEX) == 1;
        hour = c.getInt(Alarm.Columns.HOUR_INDEX);
        minute = c.getInt(Alarm.Columns.MINUTES_INDEX);
        repeat = new RepeatDays(c.getInt(Alarm.Columns.DAYS_OF_WEEK_INDEX));
        time = c.getLong(Alarm.Columns.ALARM_TIME_INDEX);
        vibrate = c.getInt(Alarm.Columns.VIBRATE_INDEX) == 1;
        label = c.getString(Alarm.Columns.MESSAGE_INDEX);
        bookId=c.getInt(Alarm.Columns.BOOKID_INDEX);
        String alert = c.getString(Alarm.Columns.ALERT_INDEX);
        // Handle default alert
        if ("silent".equals(alert)) {
            silent = true;
        } else {
            if (alert != null && alert.length() != 0) {
                ringtone = Uri.parse(alert);
            }
            // If the database alert is null or it failed to parse, use the default alert.
            if (ringtone == null) {
                ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
        }
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, with bookId last.
     */
    public Alarm(Parcel p) {
        id = p.readInt();
        enabled = p.readInt() == 1;
        hour = p.readInt();
        minute = p.readInt();
        repeat = new RepeatDays(p.readInt());
        time = p.readLong();
        vibrate = p.readInt() == 1;
        label = p.readString();
        ringtone = p.readParcelable(null);
        silent = p.readInt() == 1;
        bookId=p.readInt();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel p, int flags) {
        p.writeInt(id);
        p.writeInt(enabled ? 1 : 0);
        p.writeInt(hour);
        p.writeInt(minute);
        p.writeInt(repeat.getDaysMask());
        p.writeLong(time);
        p.writeInt(vibrate ? 1 : 0);
        p.writeString(label);
        p.writeParcelable(ringtone, flags);
        p.writeInt(silent ? 1 : 0);
        p.writeInt(bookId);
    }

    public static final Parcelable.Creator<Alarm> CREATOR
    = new Parcelable.Creator() {
        @Override
        public final Alarm createFromParcel(Parcel p) {
            return new Alarm(p);
        }

        @Override
        public final Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    /**
     * Uses the default label when label is null or empty.
     */
    public final String getDisplayLabel(Context context) {
        return label == null || label.length() == 0 ?
                context.getString(R.string.default_label) :
                    label;
    }
}
