package com.quavavio.app;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The one stored form of a task's "Due" value and of a custom "Reminder" value, in local time:
 * "yyyy-MM-dd HH:mm" when it carries a time, for example "2026-03-05 14:30", and "yyyy-MM-dd"
 * when it is a date only. Digits are always ASCII, whatever the device language, so a value
 * written here always parses again.
 */
final class TodoCalendarDates {
    private static final Pattern STORED = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})(?: (\\d{2}):(\\d{2}))?");

    private TodoCalendarDates() {
    }

    /**
     * Turns a picked day and time into the stored form, date only when withTime is false.
     * month is 0-based, as Calendar and DatePickerDialog give it.
     */
    static String format(int year, int month, int day, int hour, int minute, boolean withTime) {
        String date = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
        return withTime ? date + String.format(Locale.US, " %02d:%02d", hour, minute) : date;
    }

    /**
     * Accepts either stored form, with surrounding spaces. Anything else gives null, including
     * impossible days and times such as 2026-02-30 or 24:00. A time that a clock change skips is
     * moved forward by the time zone, so 02:30 on a spring-forward night reads as 03:30.
     */
    static Calendar parse(String value) {
        Matcher m = match(value);
        if (m == null) return null;
        int year = Integer.parseInt(m.group(1));
        int month = Integer.parseInt(m.group(2)) - 1;
        int day = Integer.parseInt(m.group(3));
        int hour = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
        int minute = m.group(5) == null ? 0 : Integer.parseInt(m.group(5));
        if (month < 0 || month > 11 || day < 1 || hour > 23 || minute > 59) return null;
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, 1);
        if (day > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) return null;
        cal.set(year, month, day, hour, minute, 0);
        return cal;
    }

    /**
     * True only for a valid value in the date-and-time form.
     */
    static boolean hasTime(String value) {
        Matcher m = match(value);
        return m != null && m.group(4) != null && parse(value) != null;
    }

    /**
     * Same calendar day in the local time zone. A null on either side is never the same day.
     */
    static boolean sameDay(Calendar a, Calendar b) {
        if (a == null || b == null) return false;
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Reader-facing text in the device language, for example "Thu, 5 Mar 2026, 14:30", or
     * "Thu, 5 Mar 2026" for a date only. A value that doesn't parse is shown as written; null
     * gives "".
     */
    static String display(String value) {
        Calendar cal = parse(value);
        if (cal == null) return value == null ? "" : value.trim();
        String pattern = hasTime(value) ? "EEE, d MMM yyyy, HH:mm" : "EEE, d MMM yyyy";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(cal.getTime());
    }

    private static Matcher match(String value) {
        if (value == null) return null;
        Matcher m = STORED.matcher(value.trim());
        return m.matches() ? m : null;
    }
}
