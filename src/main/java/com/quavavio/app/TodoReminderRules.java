package com.quavavio.app;

import java.util.Calendar;
import java.util.Locale;

/**
 * When a task's reminder rings, from its "Due" and "Reminder" values.
 */
final class TodoReminderRules {
    private TodoReminderRules() {
    }

    /**
     * The presets count back from a due value that has a time; "1 day before" keeps the clock
     * time across a daylight-saving change. A custom reminder in the stored date-and-time form is
     * used as it is, whatever the due value. Anything else, a preset with a date-only or missing
     * due value, or a custom date without a time, gives 0, which schedules nothing.
     */
    static long reminderTime(String due, String reminder) {
        if (!hasReminder(reminder)) return 0;
        String phrase = reminder.trim().toLowerCase(Locale.ROOT);
        int field = Calendar.MINUTE;
        int before;
        switch (phrase) {
            case "at due time": before = 0; break;
            case "5 minutes before": before = 5; break;
            case "15 minutes before": before = 15; break;
            case "30 minutes before": before = 30; break;
            case "1 hour before": before = 60; break;
            case "1 day before": field = Calendar.DAY_OF_YEAR; before = 1; break;
            default: return XNotesReminderManager.parseTaskDate(reminder);
        }
        long dueTime = XNotesReminderManager.parseTaskDate(due);
        if (dueTime == 0) return 0;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dueTime);
        cal.add(field, -before);
        return cal.getTimeInMillis();
    }

    /**
     * False for null, blank and the placeholders "None", "No reminder" and "Remind me", ignoring
     * case; true for anything else.
     */
    static boolean hasReminder(String value) {
        if (value == null) return false;
        String clean = value.trim();
        return !clean.isEmpty()
                && !clean.equalsIgnoreCase("None")
                && !clean.equalsIgnoreCase("No reminder")
                && !clean.equalsIgnoreCase("Remind me");
    }
}
