/*
 * Builds yyyy-MM-dd keys for today or a number of days back, and the full localised date for a
 * language code.
 */
package com.altatro.recite.app;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Day keys (sortable as text) and the localised date of the daily sentence card.
 */
public final class DateUtils {
    public static final String DATE_PATTERN = "yyyy-MM-dd";

    public static String today() {
        return daysAgo(0);
    }

    public static String daysAgo(int n) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -n);
        // Locale.US keeps ASCII digits, and the fixed-width zero-padded fields make the keys sort
        // as dates; n = 1 gives yesterday, a negative n a future day.
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(calendar.getTime());
    }

    public static String formatDate(String language, Date date) {
        return DateFormat.getDateInstance(DateFormat.FULL, new Locale(language)).format(date);
    }
}
