package com.quavavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.billingclient.api.TestBillingPurchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

/** Task reminders: alarms, notification, snooze, repeat, boot, App Lock. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * One minute in milliseconds; 15 * MIN is 900,000.
     */
    private static final long MIN = 60_000L;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Marks onboarding and terms as done so MainActivity starts without the onboarding dialog.
     */
    @Before public void setUp() {
        TestBillingPurchases.clear();
        app.getSharedPreferences("my_notes_data", 0).edit()
                .putBoolean("onboarding_complete_v1", true).putBoolean("terms_accepted", true).commit();
    }

    /** "15 minutes before" rings at due−15 min; firing it posts the title and the notes' plain text. */
    @Test public void alarmAtDueMinus15PostsNotificationWithTitleAndPlainNotes() {
        Calendar due = dueInTwoDays();
        store(task(1, "Buy milk", due, "15 minutes before", ""));
        Robolectric.buildActivity(MainActivity.class).setup();
        ScheduledAlarm alarm = onlyAlarm();
        // Due is two days ahead at 10:30, so the alarm at due minus 900,000 ms is still in the
        // future.
        assertEquals(due.getTimeInMillis() - 15 * MIN, alarm.getTriggerAtMs());
        Notification n = fire(alarm);
        assertEquals("Buy milk", n.extras.getString(Notification.EXTRA_TITLE));
        // The notes are stored as HTML with an &amp; entity, and the notification must show plain
        // text with the tags dropped and the entity decoded.
        assertEquals("Two litres & eggs", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A one-off reminder leaves no alarm once it has fired.
        assertTrue(reminderAlarms().isEmpty());
    }

    /** Snooze → "1 hour" sets an alarm an hour from now, closes the notification and the screen. */
    @Test public void snoozeOneHourSetsNewAlarmAndClosesNotification() throws Exception {
        store(task(2, "Call Ann", dueInTwoDays(), "At due time", ""));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Bounds the new alarm between an hour after the time before snoozing and an hour after
        // now.
        long before = System.currentTimeMillis();
        ActivityController<XNotesReminderOptionsActivity> options = snoozeOneHour(fire(onlyAlarm()));
        long at = onlyAlarm().getTriggerAtMs();
        assertTrue(at >= before + 60 * MIN && at <= System.currentTimeMillis() + 60 * MIN);
        // Snoozing cancels the posted notification and finishes the options screen.
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(options.get().isFinishing());
    }

    /** A daily task's alarm, once fired, is set again for the same time the next day; a snoozed one goes on a day after the snooze; a start after a missed time sets the next one. */
    @Test public void dailyTaskGetsNextAlarmWhenFired() {
        Calendar due = dueInTwoDays();
        store(task(3, "Water plants", due, "At due time", "Daily"));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Snoozing cancels the first notification, which is why the next fire still sees exactly
        // one.
        snoozeOneHour(fire(onlyAlarm()));
        Calendar snoozed = Calendar.getInstance();
        snoozed.setTimeInMillis(onlyAlarm().getTriggerAtMs());
        fire(onlyAlarm());
        // The next alarm is the snoozed time plus a day; for example, a snooze to 14:05 gives
        // 14:05 the next day.
        snoozed.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(snoozed.getTimeInMillis(), onlyAlarm().getTriggerAtMs());

        // Moves due to yesterday at 10:30 and stores it under the same id; onlyAlarm still finds
        // one alarm, so the launch replaced the earlier one.
        due.add(Calendar.DAY_OF_YEAR, -3);
        store(task(3, "Water plants", due, "At due time", "Daily"));
        Robolectric.buildActivity(MainActivity.class).setup();
        while (due.getTimeInMillis() <= System.currentTimeMillis()) due.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(due.getTimeInMillis(), onlyAlarm().getTriggerAtMs());
    }

    /** A reminder already past gets no alarm; ticking a task done or trashing it drops its alarm. */
    @Test public void doneTrashedAndPastTasksHaveNoAlarm() {
        Calendar due = dueInTwoDays();
        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR_OF_DAY, -1);
        // The past task gets no alarm, so the single alarm belongs to Pay rent at due minus an
        // hour.
        store(task(4, "Past", past, "At due time", ""),
                task(5, "Pay rent", due, "1 hour before", ""));
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        assertEquals(due.getTimeInMillis() - 60 * MIN, onlyAlarm().getTriggerAtMs());
        // The card's first child is the tick; the 500 ms idle lets the completion run before the
        // check.
        card(root, "Pay rent").getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(reminderAlarms().isEmpty());
        cardAction(root, "Pay rent", "Mark as not done");
        // Marking the task not done brings its alarm back.
        assertEquals(1, reminderAlarms().size());
        cardAction(root, "Pay rent", "Move to trash");
        assertTrue(reminderAlarms().isEmpty());
    }

    /** After the alarms are gone, a boot broadcast sets them again from storage. */
    @Test public void bootRestoresAlarmsFromStorage() {
        Calendar due = dueInTwoDays();
        store(task(8, "Pay rent", due, "1 day before", ""));
        Robolectric.buildActivity(MainActivity.class).setup();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // Cancelling by the same PendingIntent removes the alarm, as a reboot would.
        am.cancel(onlyAlarm().operation);
        assertTrue(reminderAlarms().isEmpty());
        // The boot broadcast is addressed to XNotesAutoBackupReceiver, and the assertion shows
        // that it schedules reminder alarms again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, XNotesAutoBackupReceiver.class));
        Ui.idle();
        // With a 1 day before reminder, the alarm lands one day before due.
        due.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals(due.getTimeInMillis(), onlyAlarm().getTriggerAtMs());
    }

    /** With App Lock on, the notification hides title and notes unless hiding is switched off. */
    @Test public void appLockHidesNotificationText() throws Exception {
        store(task(9, "Secret plan", dueInTwoDays(), "At due time", ""));
        Robolectric.buildActivity(MainActivity.class).setup();
        ScheduledAlarm alarm = onlyAlarm();
        // The lock is enabled after scheduling, before firing; with no hide_notifications value,
        // the text is hidden.
        app.getSharedPreferences("my_notes_lock", 0).edit().putBoolean("enabled", true).commit();
        Notification n = fire(alarm);
        assertEquals("Task reminder", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have a task reminder in xNotes.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        app.getSharedPreferences("my_notes_lock", 0).edit().putBoolean("hide_notifications", false).commit();
        // Fires the reminder again through its PendingIntent, now with hiding switched off.
        alarm.operation.send();
        Ui.idle();
        assertEquals("Secret plan", shadowOf(notifications()).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    /** Reminder presets count back from a timed due; custom times stand; others give 0; repeats skip missed days. */
    @Test public void reminderTimeRulesAndRepeatSkipsMissedPeriods() {
        String due = "2030-03-10 09:30";
        long d = XNotesReminderManager.parseTaskDate(due);
        // A due with a time gives presets counted back from it; matching ignores case, as "15
        // Minutes Before" shows.
        assertEquals(d, TodoReminderRules.reminderTime(due, "At due time"));
        assertEquals(d - 5 * MIN, TodoReminderRules.reminderTime(due, "5 minutes before"));
        assertEquals(d - 15 * MIN, TodoReminderRules.reminderTime(due, "15 Minutes Before"));
        assertEquals(d - 30 * MIN, TodoReminderRules.reminderTime(due, "30 minutes before"));
        assertEquals(d - 60 * MIN, TodoReminderRules.reminderTime(due, "1 hour before"));
        assertEquals(XNotesReminderManager.parseTaskDate("2030-03-09 09:30"), TodoReminderRules.reminderTime(due, "1 day before"));
        // With an empty due, a reminder that is itself a date and time is used as given.
        assertEquals(XNotesReminderManager.parseTaskDate("2030-01-02 08:00"), TodoReminderRules.reminderTime("", "2030-01-02 08:00"));
        // A date-only due, an unknown preset and None all give 0.
        assertEquals(0, TodoReminderRules.reminderTime("2030-03-10", "15 minutes before"));
        assertEquals(0, TodoReminderRules.reminderTime(due, "2 weeks before"));
        assertEquals(0, TodoReminderRules.reminderTime(due, "None"));

        Calendar missed = Calendar.getInstance();
        missed.add(Calendar.HOUR_OF_DAY, 1);
        missed.add(Calendar.DAY_OF_YEAR, -3);
        // Missed is now plus an hour, three days ago; next is three days later, now plus an hour
        // today, the first daily time after now. For example, at 12:00 Monday, 13:00 Friday gives
        // 13:00 Monday.
        Calendar next = (Calendar) missed.clone();
        next.add(Calendar.DAY_OF_YEAR, 3);
        assertEquals(next.getTimeInMillis(), XNotesReminderManager.nextRepeatTime("daily", missed.getTimeInMillis()));
        // An unknown repeat value gives 0.
        assertEquals(0, XNotesReminderManager.nextRepeatTime("fortnightly", missed.getTimeInMillis()));
    }

    /**
     * Seconds and milliseconds are zeroed, so a due stored to the minute parses back to exactly
     * these milliseconds.
     */
    private static Calendar dueInTwoDays() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 2);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 30);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static XNotesItem task(long id, String title, Calendar due, String reminder, String repeat) {
        // Formats the due with the app's own date formatter, so the stored text parses back to
        // due.
        String stored = TodoCalendarDates.format(due.get(Calendar.YEAR), due.get(Calendar.MONTH),
                due.get(Calendar.DAY_OF_MONTH), due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE), true);
        // Builds the task body with Due, Priority, Reminder, an optional Repeat line, and HTML
        // notes.
        String body = "Due: " + stored + "\nPriority: Normal\nReminder: " + reminder
                + (repeat.isEmpty() ? "" : "\nRepeat: " + repeat) + "\nNotes: <p>Two <b>litres</b> &amp; eggs</p>";
        return new XNotesItem(id, title, body, "task", false, System.currentTimeMillis());
    }

    private void store(XNotesItem... tasks) {
        ArrayList<XNotesItem> todos = new ArrayList<>(List.of(tasks));
        // try-with-resources closes the database after saving; the tasks go in as the third list.
        try (XNotesDatabase db = new XNotesDatabase(app)) {
            db.saveAll(new ArrayList<>(), new ArrayList<>(), todos, new ArrayList<>(), new ArrayList<>());
        }
    }

    private List<ScheduledAlarm> reminderAlarms() {
        // Keeps only alarms whose PendingIntent targets XNotesReminderReceiver; alarms without an
        // operation are skipped before it is read.
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> a.operation != null && XNotesReminderReceiver.class.getName().equals(
                        shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .collect(Collectors.toList());
    }

    private ScheduledAlarm onlyAlarm() {
        List<ScheduledAlarm> alarms = reminderAlarms();
        // Fails unless exactly one reminder alarm is scheduled.
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    /** Opens the options of the task card titled title (tick first, options last) and picks action. */
    private static void cardAction(View root, String title, String action) {
        ViewGroup card = card(root, title);
        // The card's last child opens its options; the item whose text equals action is then
        // clicked.
        card.getChildAt(card.getChildCount() - 1).performClick();
        Ui.idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (action.equals(String.valueOf(list.getItemAtPosition(i)))) shadowOf(list).performItemClick(i);
        Ui.idle();
    }

    private static ViewGroup card(View root, String title) {
        // Relies on the layout: the card is the title view's grandparent.
        return (ViewGroup) Ui.find(root, title).getParent().getParent();
    }

    private NotificationManager notifications() { return app.getSystemService(NotificationManager.class); }

    /** Opens the notification's Snooze action and picks "1 hour". */
    private static ActivityController<XNotesReminderOptionsActivity> snoozeOneHour(Notification n) {
        // The first notification action must be Snooze and must open
        // XNotesReminderOptionsActivity; that intent starts the activity.
        Intent snooze = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals("Snooze", n.actions[0].title.toString());
        assertEquals(XNotesReminderOptionsActivity.class.getName(), snooze.getComponent().getClassName());
        ActivityController<XNotesReminderOptionsActivity> options =
                Robolectric.buildActivity(XNotesReminderOptionsActivity.class, snooze).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // "1 hour" must be the first snooze choice, and it is the one clicked.
        assertEquals("1 hour", String.valueOf(dialog.getListView().getItemAtPosition(0)));
        shadowOf(dialog.getListView()).performItemClick(0);
        Ui.idle();
        return options;
    }

    /** Fires the alarm as the system would and returns the one notification it posted. */
    private Notification fire(ScheduledAlarm alarm) {
        // Fires through the alarm shadow, then requires exactly one posted notification.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        Ui.idle();
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }
}
