/*
 * Handles each reminder alarm: posts the reminder notification and, for repeating tasks, schedules
 * the next occurrence, so a repeat goes on one alarm at a time. The notification opens
 * MainActivity at the task. Its Snooze and Remind in actions launch XNotesReminderOptionsActivity
 * with the task's data. The notification id and content request code derive from the same 31-bit
 * id as the alarm, so a later reminder for a task replaces its earlier notification.
 */
package com.quavavio.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class XNotesReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The channel must exist on Android 8 and later before posting, even when the alarm fires
        // before the app has run since install.
        XNotesReminderManager.createChannel(context);

        String title = intent.getStringExtra("title");
        String safeTitle =
                title == null || title.trim().isEmpty() ? "Task reminder" : title;

        String body = intent.getStringExtra("body");
        // Reduces the note to plain text, turns U+FFFC object placeholders into spaces and
        // collapses runs of spaces and tabs. Newlines are kept for the expanded text style.
        body = XNotesEditorHtml.plainNoteText(body)
                .replace('\uFFFC', ' ')
                .replaceAll("[ \\t]+", " ")
                .trim();
        if (body.isEmpty()) body = "You have a task reminder in xNotes.";
        // App Lock's "Hide notification content" (on by default) applies only while the lock is
        // enabled. The actions and the repeat still carry the real title and notes.
        SharedPreferences lock = context.getSharedPreferences("my_notes_lock", Context.MODE_PRIVATE);
        boolean hidden = lock.getBoolean("enabled", false) && lock.getBoolean("hide_notifications", true);
        String shownTitle = hidden ? "Task reminder" : safeTitle;
        String shownText = hidden ? "You have a task reminder in xNotes." : body;

        String repeat = intent.getStringExtra("repeat");
        long id = intent.getLongExtra("id", System.currentTimeMillis());
        // "when" is the planned alarm time, so a late delivery does not shift the repeat.
        long when = intent.getLongExtra("when", System.currentTimeMillis());

        Intent open = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a receiver. CLEAR_TOP with SINGLE_TOP
        // brings an existing MainActivity forward with the new extra.
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        open.putExtra("open_task_id", id);
        PendingIntent pi = PendingIntent.getActivity(
                context,
                notificationId(id),
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | XNotesReminderManager.immutableFlag()
        );

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, XNotesReminderManager.CHANNEL_ID);
        } else {
            // Before Android 8 there is no channel, so the defaults and priority set below govern
            // sound, vibration and urgency.
            builder = new Notification.Builder(context);
        }

        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(shownTitle)
                .setContentText(shownText)
                .setStyle(new Notification.BigTextStyle().bigText(shownText))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(hidden ? Notification.VISIBILITY_PRIVATE : Notification.VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setPriority(Notification.PRIORITY_HIGH)
                .addAction(0, "Snooze",
                        optionsIntent(context, id, title, body, repeat, "snooze", 1))
                .addAction(0, "Remind in…",
                        optionsIntent(context, id, title, body, repeat, "remind_in", 2));

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(notificationId(id), builder.build());

        // Example: a daily reminder planned for 09:00 and delivered at 09:03 schedules tomorrow at
        // 09:00. A later snooze replaces that alarm, since both use the same request code.
        long next = XNotesReminderManager.nextRepeatTime(repeat, when);
        if (next > 0) {
            XNotesReminderManager.scheduleRaw(context, id, title, body, repeat, next);
        }
    }

    private PendingIntent optionsIntent(Context context, long id, String title,
                                        String body, String repeat, String mode, int requestCode) {
        Intent intent = new Intent(context, XNotesReminderOptionsActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("repeat", repeat);
        intent.putExtra("mode", mode);
        return PendingIntent.getActivity(
                context,
                notificationId(id) * 10 + requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | XNotesReminderManager.immutableFlag()
        );
    }

    private static int notificationId(long id) {
        return (int) (id & 0x7fffffff);
    }
}
