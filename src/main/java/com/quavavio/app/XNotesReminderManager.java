/*
 * Schedules, reschedules and cancels task reminder alarms, and sets up the notification channel
 * they post to. Each alarm is a broadcast PendingIntent to XNotesReminderReceiver whose request
 * code is the low 31 bits of the task id, so schedule, scheduleRaw and cancel all address one
 * alarm per id, and a new schedule replaces the old one. scheduleAll walks to-do items and reads
 * their Due, Reminder and Repeat lines from the body with field; nextRepeatTime rolls past times
 * forward. scheduleAllFromStorage feeds scheduleAll from the database or, while that is empty,
 * from an older JSON blob in shared preferences. The two prompt helpers each show their dialog at
 * most once, tracked by flags in that same preferences file.
 */
package com.quavavio.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class XNotesReminderManager {
    /**
     * Action set on every reminder intent. cancel depends on it matching, because PendingIntent
     * lookup compares the action and component but not the extras.
     */
    static final String ACTION = "com.quavavio.app.REMINDER";
    /**
     * Preferences file that holds both prompt flags and the legacy "data" JSON read by
     * loadTodosFromLegacyPrefs.
     */
    private static final String PREFS = "my_notes_data";
    private static final String KEY_EXACT_PROMPT_SHOWN = "reminder_exact_alarm_prompt_shown";
    private static final String KEY_BATTERY_PROMPT_SHOWN = "reminder_battery_prompt_shown";
    /**
     * Also used by the receiver on Android 8 and later. Once a channel exists, the app can no
     * longer change its sound or importance, so changes to those settings here only take effect
     * under a new id.
     */
    static final String CHANNEL_ID = "xnotes_task_reminders_v2";

    /**
     * Called before each scheduling pass and each notification. Creating a channel that already
     * exists with this id does not reset the user's changes to it.
     */
    static void createChannel(Context context) {
        // Channels exist only from Android 8. Earlier versions take sound and vibration from the
        // notification itself, as the receiver sets them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "xNotes reminders",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Task reminders and repeated task alerts");
            channel.enableVibration(true);
            channel.setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .build()
            );
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    /**
     * Only makes sure the notification channel exists.
     */
    static void ensureReminderReliabilityPermissions(Activity activity) {
        createChannel(activity);
    }

    /**
     * Acts only on Android 12 and later, where exact alarms need special access, and only while
     * that access is missing.
     */
    private static void requestExactAlarmAccessIfNeeded(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null || alarmManager.canScheduleExactAlarms()) return;

        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_EXACT_PROMPT_SHOWN, false)) return;
        // The flag is written before the dialog shows, so dismissing or declining it also counts
        // and the prompt does not come back.
        prefs.edit().putBoolean(KEY_EXACT_PROMPT_SHOWN, true).apply();

        new AlertDialog.Builder(activity)
                .setTitle("Allow exact reminders")
                .setMessage("To make reminders ring at the exact selected time, even after long periods, allow exact alarms for this app.")
                .setPositiveButton("Open settings", (dialog, which) -> {
                    // If the system screen for exact-alarm access cannot be opened, falls back to
                    // the app's details page. A failure there is ignored and the dialog simply
                    // closes.
                    try {
                        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    } catch (Exception ignored) {
                        try {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + activity.getPackageName())
                            ));
                        } catch (Exception ignored2) {
                        }
                    }
                })
                .setNegativeButton("Not now", null)
                .show();
    }

    /**
     * Follows the same show-once pattern with its own key. Unlike the exact-alarm prompt, it has
     * no version check.
     */
    private static void requestBatteryOptimizationAccessIfNeeded(Activity activity) {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null || powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) return;

        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_BATTERY_PROMPT_SHOWN, false)) return;
        prefs.edit().putBoolean(KEY_BATTERY_PROMPT_SHOWN, true).apply();

        new AlertDialog.Builder(activity)
                .setTitle("Keep reminders reliable")
                .setMessage("Some phones may put unused apps to sleep. Allow this app to ignore battery restrictions so reminders still ring after weeks or months.")
                .setPositiveButton("Allow", (dialog, which) -> {
                    try {
                        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    } catch (Exception ignored) {
                        try {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + activity.getPackageName())
                            ));
                        } catch (Exception ignored2) {
                        }
                    }
                })
                .setNegativeButton("Not now", null)
                .show();
    }

    /**
     * Every item's alarm is cancelled first, so done, trashed or archived items and past times
     * without a repeat lose any stale alarm. A past time with a repeat goes on at its next step.
     * Only times after now are scheduled, so a reminder time of 0 schedules nothing.
     */
    static void scheduleAll(Context context, ArrayList<XNotesItem> items) {
        createChannel(context);
        for (XNotesItem item : items) {
            cancel(context, item.id);
            if (item.done || item.trashed || item.archived) continue;
            long when = TodoReminderRules.reminderTime(
                    field(item.body, "Due"),
                    field(item.body, "Reminder")
            );
            // Example: Due yesterday at 09:00 with Repeat daily becomes today 09:00 if that is
            // still ahead, otherwise tomorrow 09:00. With no Repeat, nextRepeatTime returns 0 and
            // the check below skips the item.
            if (when > 0 && when <= System.currentTimeMillis()) when = nextRepeatTime(field(item.body, "Repeat"), when);
            if (when > System.currentTimeMillis()) schedule(context, item, when);
        }
    }

    /**
     * Only the to-do list is scheduled. The other four lists exist only because loadInto fills all
     * five.
     */
    static void scheduleAllFromStorage(Context context) {
        ArrayList<XNotesItem> notes = new ArrayList<>();
        ArrayList<XNotesItem> folders = new ArrayList<>();
        ArrayList<XNotesItem> todos = new ArrayList<>();
        ArrayList<XNotesItem> lists = new ArrayList<>();
        ArrayList<XNotesItem> diaries = new ArrayList<>();
        try {
            XNotesDatabase database = new XNotesDatabase(context);
            // The database wins whenever it holds any item. The preferences JSON is read only
            // while the database is empty.
            if (database.countItems() > 0) database.loadInto(notes, folders, todos, lists, diaries);
            else loadTodosFromLegacyPrefs(context, todos);
            scheduleAll(context, todos);
        } catch (Exception ignored) {
            // Storage read errors are ignored; no reminders are scheduled then.
        }
    }

    private static void loadTodosFromLegacyPrefs(
            Context context,
            ArrayList<XNotesItem> todos
    ) {
        try {
            SharedPreferences prefs =
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // An absent "data" key parses as an empty object, so the method adds nothing.
            JSONObject root = new JSONObject(prefs.getString("data", "{}"));
            JSONArray arr = root.optJSONArray("todos");
            if (arr == null) return;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                todos.add(new XNotesItem(
                        o.optLong("id"),
                        o.optString("title"),
                        o.optString("body"),
                        o.optString("type"),
                        o.optBoolean("done"),
                        o.optLong("time"),
                        o.optLong("folderId", 0L),
                        o.optBoolean("archived"),
                        o.optBoolean("trashed"),
                        o.optBoolean("pinned")
                ));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Body lines are resolved here, so the intent carries the Notes line as its text and the
     * Repeat line for the receiver's next step.
     */
    static void schedule(Context context, XNotesItem item, long when) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        Intent intent = reminderIntent(
                context,
                item.id,
                item.title,
                field(item.body, "Notes"),
                field(item.body, "Repeat"),
                when
        );
        // FLAG_UPDATE_CURRENT puts the new extras into any existing PendingIntent with this
        // request code. Ids that are equal in their low 31 bits share one alarm.
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                (int) (item.id & 0x7fffffff),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag()
        );
        schedulePendingIntent(context, am, when, pi);
    }

    /**
     * Same as schedule, but takes fields that are already extracted. The receiver uses it for
     * repeats and the options screen for snoozes, so both replace the task's pending alarm.
     */
    static void scheduleRaw(
            Context context,
            long id,
            String title,
            String body,
            String repeat,
            long when
    ) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                (int) (id & 0x7fffffff),
                reminderIntent(context, id, title, body, repeat, when),
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag()
        );
        schedulePendingIntent(context, am, when, pi);
    }

    private static void schedulePendingIntent(
            Context context,
            AlarmManager am,
            long when,
            PendingIntent pi
    ) {
        // On Android 12 and later without exact access, sets an inexact alarm that the system may
        // delay; otherwise sets an exact one. Both may fire while the device is in Doze.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            }
        } catch (SecurityException ignored) {
            // If access is revoked between the check and the call, the SecurityException drops to
            // an inexact alarm. A further failure ends in a plain set that may wait until the
            // device wakes.
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            } catch (Exception ignored2) {
                am.set(AlarmManager.RTC_WAKEUP, when, pi);
            }
        }
    }

    /**
     * The extras match what XNotesReminderReceiver reads back. "when" lets the receiver compute
     * the next repeat from the planned time rather than the delivery time.
     */
    private static Intent reminderIntent(
            Context context,
            long id,
            String title,
            String body,
            String repeat,
            long when
    ) {
        Intent intent = new Intent(context, XNotesReminderReceiver.class);
        intent.setAction(ACTION);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("repeat", repeat);
        intent.putExtra("when", when);
        return intent;
    }

    /**
     * Builds an intent with the same component, action and request code but no extras. Matching
     * ignores extras, so this finds the alarm set by schedule or scheduleRaw. If none is pending,
     * the cancel has no effect.
     */
    static void cancel(Context context, long id) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                (int) (id & 0x7fffffff),
                new Intent(context, XNotesReminderReceiver.class).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag()
        );
        am.cancel(pi);
    }

    /**
     * Matching is trimmed and case-insensitive. Null, blank, "none", "no repeat" and any unknown
     * word all return 0.
     */
    static long nextRepeatTime(String repeat, long afterWhen) {
        if (repeat == null) return 0;
        repeat = repeat.trim().toLowerCase(Locale.ROOT);
        if (repeat.isEmpty() || repeat.equals("none") || repeat.equals("no repeat")) return 0;

        Calendar cal = Calendar.getInstance();
        // A base of 0 or less counts from now.
        cal.setTimeInMillis(afterWhen > 0 ? afterWhen : System.currentTimeMillis());

        // Monthly relies on Calendar's clamping: Jan 31 plus one month gives the last day of
        // February, and later steps continue from that day.
        if (repeat.equals("daily")) cal.add(Calendar.DAY_OF_YEAR, 1);
        else if (repeat.equals("weekly")) cal.add(Calendar.WEEK_OF_YEAR, 1);
        else if (repeat.equals("monthly")) cal.add(Calendar.MONTH, 1);
        else if (repeat.equals("yearly")) cal.add(Calendar.YEAR, 1);
        else return 0;

        // Steps until the time is strictly after now, so a long-missed reminder skips every missed
        // occurrence. Example: daily from Monday 09:00, checked on Wednesday at 10:00, steps to
        // Tuesday, then Wednesday, and returns Thursday 09:00. Only yearly reaches the final else,
        // since other words already returned 0.
        while (cal.getTimeInMillis() <= System.currentTimeMillis()) {
            if (repeat.equals("daily")) cal.add(Calendar.DAY_OF_YEAR, 1);
            else if (repeat.equals("weekly")) cal.add(Calendar.WEEK_OF_YEAR, 1);
            else if (repeat.equals("monthly")) cal.add(Calendar.MONTH, 1);
            else cal.add(Calendar.YEAR, 1);
        }
        return cal.getTimeInMillis();
    }

    static long parseTaskDate(String value) {
        Calendar cal = TodoCalendarDates.parse(value);
        // Returns 0 unless the value parses and also contains a time, so a date on its own never
        // yields a timestamp.
        if (cal == null || !TodoCalendarDates.hasTime(value)) return 0;
        return cal.getTimeInMillis();
    }

    static boolean hasReminder(String value) {
        return TodoReminderRules.hasReminder(value);
    }

    /**
     * Returns the text after the first colon of the first line whose trimmed text starts with
     * "name:", ignoring case, trimmed. For example, "  repeat: Daily " looked up as Repeat gives
     * "Daily". The colon in the marker stops "Due" from matching "Due date:". Trimming the result
     * also removes the \r left by splitting only on \n. A null body or no match gives an empty
     * string.
     */
    static String field(String body, String name) {
        if (body == null) return "";
        String marker = name + ":";
        for (String line : body.split("\\n")) {
            if (line.trim().toLowerCase(Locale.ROOT)
                    .startsWith(marker.toLowerCase(Locale.ROOT))) {
                return line.substring(line.indexOf(':') + 1).trim();
            }
        }
        return "";
    }

    /**
     * Every PendingIntent here and in the receiver uses this flag. FLAG_IMMUTABLE is required when
     * targeting Android 12 and exists from Android 6.
     */
    static int immutableFlag() {
        return PendingIntent.FLAG_IMMUTABLE;
    }
}
