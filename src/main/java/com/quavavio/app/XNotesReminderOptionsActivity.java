/*
 * Shows the snooze or remind-in choices launched from a reminder notification's action buttons,
 * then reschedules the task's alarm and dismisses the notification. The task's id, title, body and
 * repeat arrive as extras and are kept in fields for scheduleAt, while mode picks which list is
 * shown. The activity has no layout of its own, and cancelling any of its dialogs calls finish.
 */
package com.quavavio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;

import java.util.Calendar;

public class XNotesReminderOptionsActivity extends Activity {
    private long taskId;
    private String title;
    private String body;
    private String repeat;
    private String mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing id falls back to the current time rather than 0.
        taskId = getIntent().getLongExtra("id", System.currentTimeMillis());
        title = getIntent().getStringExtra("title");
        body = getIntent().getStringExtra("body");
        repeat = getIntent().getStringExtra("repeat");
        mode = getIntent().getStringExtra("mode");
        // Any mode other than "remind_in", including none, shows the snooze list.
        if ("remind_in".equals(mode)) showRemindInOptions();
        else showSnoozeOptions();
    }

    private void showSnoozeOptions() {
        String[] labels = {"1 hour", "2 hours", "3 hours", "6 hours"};
        new AlertDialog.Builder(this)
                .setTitle("Snooze")
                .setItems(labels, (dialog, which) -> {
                    // Offsets are minutes, in the same order as the labels. For example, "2 hours"
                    // is 120 × 60 × 1000 = 7,200,000 ms from now.
                    long[] offsets = {60L, 120L, 180L, 360L};
                    scheduleAt(System.currentTimeMillis() + offsets[which] * 60L * 1000L);
                })
                .setNegativeButton("Cancel", (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void showRemindInOptions() {
        String[] labels = {"Tomorrow", "In 3 days", "Next week", "Custom date & time"};
        new AlertDialog.Builder(this)
                .setTitle("Remind in")
                .setItems(labels, (dialog, which) -> {
                    if (which == 3) {
                        showCustomDateTime();
                        return;
                    }
                    // Steps from the current moment, so the time of day is kept: choosing "In 3
                    // days" on Tuesday at 14:05 schedules Friday at 14:05.
                    Calendar cal = Calendar.getInstance();
                    if (which == 0) cal.add(Calendar.DAY_OF_YEAR, 1);
                    else if (which == 1) cal.add(Calendar.DAY_OF_YEAR, 3);
                    else cal.add(Calendar.WEEK_OF_YEAR, 1);
                    scheduleAt(cal.getTimeInMillis());
                })
                .setNegativeButton("Cancel", (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void showCustomDateTime() {
        Calendar cal = Calendar.getInstance();
        // The chosen date is held in selected. The time picker opens only after a date is set, and
        // adds hour and minute to it.
        DatePickerDialog datePicker = new DatePickerDialog(this, (view, year, month, day) -> {
            Calendar selected = Calendar.getInstance();
            selected.set(Calendar.YEAR, year);
            selected.set(Calendar.MONTH, month);
            selected.set(Calendar.DAY_OF_MONTH, day);
            TimePickerDialog timePicker = new TimePickerDialog(
                    this,
                    (timeView, hour, minute) -> {
                        selected.set(Calendar.HOUR_OF_DAY, hour);
                        selected.set(Calendar.MINUTE, minute);
                        // Seconds and milliseconds are zeroed, so picking the current minute gives
                        // a time already past and triggers the warning.
                        selected.set(Calendar.SECOND, 0);
                        selected.set(Calendar.MILLISECOND, 0);
                        if (selected.getTimeInMillis() <= System.currentTimeMillis()) {
                            // OK reopens both pickers from the date step, and Cancel closes the
                            // activity without scheduling.
                            new AlertDialog.Builder(this)
                                    .setTitle("Choose a future time")
                                    .setMessage("The reminder time must be in the future.")
                                    .setPositiveButton("OK", (dialog, which) ->
                                            showCustomDateTime())
                                    .setNegativeButton("Cancel", (dialog, which) -> finish())
                                    .setOnCancelListener(dialog -> finish())
                                    .show();
                            return;
                        }
                        scheduleAt(selected.getTimeInMillis());
                    },
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(this)
            );
            timePicker.setOnCancelListener(dialog -> finish());
            timePicker.show();
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // Set one second back so today stays selectable. A past time on today is caught after the
        // time picker instead.
        datePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000L);
        datePicker.setOnCancelListener(dialog -> finish());
        datePicker.show();
    }

    /**
     * Uses the same request code as the task's alarm, so this replaces any pending alarm for the
     * id. The task's repeat is carried on, so a repeating reminder goes on from the new time.
     */
    private void scheduleAt(long time) {
        XNotesReminderManager.scheduleRaw(this, taskId, title, body, repeat, time);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Dismisses the notification that offered this action. The id must be masked the same way
        // as in the receiver to reach it.
        if (manager != null) manager.cancel(notificationId(taskId));
        finish();
    }

    /**
     * Same 31-bit mask as the receiver's notification id and the alarm request code.
     */
    private static int notificationId(long id) {
        return (int) (id & 0x7fffffff);
    }
}
