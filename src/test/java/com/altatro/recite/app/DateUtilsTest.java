/*
 * Checks where the weekday, day and month fall in DateUtils.formatDate's text for four languages
 * when it is split on spaces.
 */
package com.altatro.recite.app;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class DateUtilsTest {
    private static String[] split(String language) {
        // The calendar keeps the current time of day. Only the day set here, a Tuesday in May,
        // matters for the formatted text.
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MAY, 7);
        return DateUtils.formatDate(language, c.getTime()).split(" ");
    }

    @Test
    public void dateTextSplitsAtMainActivityPositions() {
        // en: weekday, month, day; de: weekday, day, month; es: weekday, day, month at 3; fr: same as de
        String[] en = split("en");
        assertEquals("Tuesday,|May|7,", en[0] + "|" + en[1] + "|" + en[2]);
        String[] de = split("de");
        assertEquals("Dienstag,|7.|Mai", de[0] + "|" + de[1] + "|" + de[2]);
        String[] es = split("es");
        assertEquals("martes,|7|mayo", es[0] + "|" + es[1] + "|" + es[3]);
        String[] fr = split("fr");
        assertEquals("mardi|7|mai", fr[0] + "|" + fr[1] + "|" + fr[2]);
    }
}
