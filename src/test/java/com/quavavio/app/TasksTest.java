/*
 * Drives MainActivity under Robolectric through its visible controls, using the Ui helpers to find
 * views by text, hint or description, tap them, pick dialog rows and answer the rich editor's
 * pending getEditorHtml() call. Each test builds fresh activities through start(), so a check made
 * after a rebuild shows what the app kept rather than what one activity holds in memory. setUp
 * runs before every test and stores the onboarding and terms flags, so the Tasks page appears
 * directly. newTask is the shared path for creating a task: Add, title, optional date and time
 * pickers, optional category, Save task, then the notes HTML.
 */
package com.quavavio.app;

import static com.quavavio.app.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.billingclient.api.TestBillingPurchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/** The Tasks page, used from MainActivity as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    @Before public void setUp() {
        TestBillingPurchases.clear();
        // commit() writes at once, so both flags are stored before the test builds its first
        // activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("my_notes_data", 0).edit()
                .putBoolean("onboarding_complete_v1", true).putBoolean("terms_accepted", true).commit();
    }

    /** Two dated tasks with categories show in list, grid and calendar; search narrows them; no render leaves a scroll listener behind. */
    @Test public void createdTasksShowInEveryViewAndSearchNarrows() throws Exception {
        View root = start(null);
        // Baseline count of scroll-changed listeners on the window, compared at the end to show
        // that switching views and searching left none behind.
        int listeners = scrollListeners(root);
        Calendar today = Calendar.getInstance();
        // A second day of the current month that differs from today: on the 1st it is the 2nd,
        // otherwise the 1st, so the two tasks never share a date.
        int otherDay = today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
        // newTask always sets minute 30, so hour 9 yields the 09:30 due line; the notes HTML shows
        // as the text Two litres.
        newTask(root, "Buy milk", today.get(Calendar.DAY_OF_MONTH), 9, "Shopping", "<p>Two litres</p>");
        // Hour -1 presses No time on the time picker, so this due line carries the date alone.
        newTask(root, "Write report", otherDay, -1, "Work", "");
        Calendar other = (Calendar) today.clone();
        other.set(Calendar.DAY_OF_MONTH, otherDay);
        List<String> list = texts(root);
        // Category pills read the name, two spaces and the count, as in Shopping  1; the due lines
        // must match these formatter patterns in the default locale.
        assertTrue(list.toString(), list.containsAll(List.of("Buy milk", "Two litres", "Write report", "Shopping", "Work", "2 active", "Shopping  1", "Work  1",
                "Due " + new SimpleDateFormat("EEE, d MMM yyyy, 09:30", Locale.getDefault()).format(today.getTime()),
                "Due " + new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(other.getTime()))));
        // After tapping List the toggle reads Grid and the notes preview is no longer shown, as
        // the next assertions check.
        tap(root, "List");
        assertTrue(texts(root).containsAll(List.of("Grid", "Buy milk", "Write report")));
        assertFalse(texts(root).contains("Two litres"));
        // In the view reached from Grid only today's task shows until another day is picked.
        tap(root, "Grid");
        assertTrue(texts(root).contains("Buy milk"));
        assertFalse(texts(root).contains("Write report"));
        // The day cell is found by its full date plus its pending count, which is 1 because only
        // Write report falls on that day.
        tap(root, new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault()).format(other.getTime()) + ", 1 pending tasks");
        assertTrue(texts(root).contains("Write report"));
        assertFalse(texts(root).contains("Buy milk"));
        tap(root, "Calendar");
        // The query is upper case while the title is lower case, so the match must ignore case.
        byHint(root, "Search").setText("MILK");
        // Runs the main looper so work posted by the text change finishes before the texts are
        // read.
        idle();
        assertTrue(texts(root).contains("Buy milk"));
        assertFalse(texts(root).contains("Write report"));
        // Equal counts mean every re-render removed the scroll listeners it added.
        assertEquals(listeners, scrollListeners(root));
    }

    /** Tick completes, the actions dialog reopens and trashes; each change survives a restart. */
    @Test public void completeReopenAndTrashSurviveRestart() {
        View root = start(null);
        newTask(root, "Pay rent", 0, 0, null, "");
        newTask(root, "Call mum", 0, 0, null, "");
        // The card's first child is the tick; clicking it marks Pay rent done.
        card(root, "Pay rent").getChildAt(0).performClick();
        // idleFor advances the clock by 500 ms, so work scheduled later than now also runs before
        // the counts are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(texts(root).containsAll(List.of("1 active", "1 done")));
        // A new activity rereads the stored tasks, so these counts must come from what was saved.
        root = start(null);
        assertTrue(texts(root).toString(), texts(root).containsAll(List.of("1 active", "1 done", "Completed")));
        action(root, "Pay rent", "Mark as not done");
        action(root, "Call mum", "Move to trash");
        root = start(null);
        List<String> after = texts(root);
        // Pay rent is active again and Call mum is gone from the list, giving 1 active and 0 done.
        assertTrue(after.toString(), after.containsAll(List.of("Pay rent", "1 active", "0 done")));
        assertFalse(after.contains("Call mum"));
    }

    /** A category chosen in the editor is renamed and then deleted from its pill, tasks kept. */
    @Test public void categoryRenamedThenDeletedFromItsPill() {
        View root = start(null);
        newTask(root, "Fix sink", 0, 0, "Home", "");
        // The pill label has two spaces before the count; a long press opens its menu dialog.
        longPress(root, "Home  1");
        item("Edit category");
        // The rename dialog's first EditText takes the new name.
        first(Ui.dialogView(), EditText.class, e -> true).setText("House");
        button(DialogInterface.BUTTON_POSITIVE);
        root = start(null);
        // House must show on its own as well as in the pill, and the old pill must be gone.
        assertTrue(texts(root).toString(), texts(root).containsAll(List.of("House  1", "House", "Fix sink")));
        assertFalse(texts(root).contains("Home  1"));
        longPress(root, "House  1");
        item("Delete category");
        // Confirming deletion keeps Fix sink but removes House from every place it showed.
        button(DialogInterface.BUTTON_POSITIVE);
        root = start(null);
        List<String> after = texts(root);
        assertTrue(after.contains("Fix sink"));
        assertFalse(after.toString(), after.contains("House") || after.contains("House  1"));
    }

    /** Notes open in the editor and edits save; Cancel rolls an autosaved edit back; blank tasks aren't kept. */
    @Test public void editorNotesCancelAndBlank() {
        View root = start(null);
        tap(root, "Add");
        tap(root, "Save task");
        // An empty paragraph is the notes answer here; with no title either, the save must keep
        // nothing, leaving No tasks yet.
        answer(root, "<p><br></p>");
        assertTrue(texts(root).contains("No tasks yet"));

        newTask(root, "Plan trip", 0, 0, null, "<p>Book hotel</p>");
        tap(root, "Plan trip");
        tap(root, "Edit");
        // The editor WebView is loaded with the stored notes; the shadow records the data of the
        // last loadDataWithBaseURL call.
        assertTrue(shadowOf(web(root)).getLastLoadDataWithBaseURL().data.contains("<p>Book hotel</p>"));
        tap(root, "Save task");
        // The edited notes reach the app only through this answer, then a rebuild shows they were
        // saved.
        answer(root, "<p>Book hotel and train</p>");
        root = start(null);
        assertTrue(texts(root).contains("Book hotel and train"));

        tap(root, "Plan trip");
        tap(root, "Edit");
        byText(root, "Plan trip").setText("Plan holiday");
        // Advancing 900 ms lets a delayed autosave run; its HTML request is answered on the next
        // line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        // The autosave asks the WebView for its HTML just as Save task does, so answer can reply
        // to it.
        answer(root, "<p>Nothing booked</p>");
        // A separate activity sees Plan holiday, so the autosave already stored the new title.
        assertTrue(texts(start(null)).contains("Plan holiday"));
        // Cancel must restore the title and notes held before the edit, both on screen and after a
        // rebuild.
        tap(root, "Cancel task");
        assertTrue(texts(root).containsAll(List.of("Plan trip", "Book hotel and train")));
        List<String> after = texts(start(null));
        assertTrue(after.toString(), after.containsAll(List.of("Plan trip", "Book hotel and train")));
        assertFalse(after.contains("Plan holiday"));
    }

    /** A reminder's "open_task_id" opens that task, but not once it is in the trash. */
    @Test public void openTaskIdFromLaunchIntent() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = first.getWindow().getDecorView();
        newTask(root, "Water plants", 0, 0, null, "");
        // With a single task created, index 0 is Water plants.
        long id = first.todos.get(0).id;
        root = start(openTask(id));
        // The task page shows a Task label and the title as an EditText, and the list's Add
        // control is absent.
        assertNotNull(find(root, "Task"));
        assertNotNull(byText(root, "Water plants"));
        assertNull(find(root, "Add"));
        action(start(null), "Water plants", "Move to trash");
        // Once the task is trashed the same id opens nothing, and the list with Add shows instead.
        root = start(openTask(id));
        assertNull(find(root, "Task"));
        assertNotNull(find(root, "Add"));
    }

    /** The stored date forms and the reminder placeholders. */
    @Test public void dateAndReminderRules() {
        // Stored dates are yyyy-MM-dd with an optional HH:mm; months come back zero-based, so
        // March is Calendar.MARCH.
        Calendar c = TodoCalendarDates.parse("2026-03-05 14:30");
        assertEquals(List.of(2026, Calendar.MARCH, 5, 14, 30), List.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
        // Outer spaces are accepted, 2024 has a leap day, and a date without time gives hour 0.
        c = TodoCalendarDates.parse(" 2024-02-29 ");
        assertEquals(List.of(2024, Calendar.FEBRUARY, 29, 0), List.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY)));
        // Each form yields null: no value, empty, a leap day in a common year, month 13, hour 24,
        // minute 60, another field order and unpadded fields.
        for (String bad : new String[]{null, "", "2026-02-29", "2026-13-01", "2026-03-05 24:00", "2026-03-05 10:60", "5/3/2026", "2026-3-5"})
            assertNull(bad, TodoCalendarDates.parse(bad));
        assertTrue(TodoCalendarDates.hasTime("2026-03-05 14:30"));
        assertFalse(TodoCalendarDates.hasTime("2026-03-05"));
        // hasTime is false for an impossible date even when a time part is present.
        assertFalse(TodoCalendarDates.hasTime("2026-02-30 10:00"));
        // Null, blank and the placeholder labels, even padded, all count as no reminder.
        for (String none : new String[]{null, " ", "None", "no reminder", " Remind me "}) assertFalse(none, TodoReminderRules.hasReminder(none));
        assertTrue(TodoReminderRules.hasReminder("15 minutes before"));
        // A full date and time counts as a reminder, as does a relative one.
        assertTrue(TodoReminderRules.hasReminder("2026-03-05 14:30"));
    }

    // ----- helpers -----

    private static Intent openTask(long id) {
        // The same extra a reminder would carry to open one task at launch.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open_task_id", id);
    }

    private static View start(Intent intent) {
        // setup() creates, starts and resumes the activity and makes it visible, so its decor view
        // can be searched and tapped at once.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get().getWindow().getDecorView();
    }

    /** FAB → title → due (day of this month, hour or -1 for "No time"; day 0 = none) → category → notes → Save task. */
    private static void newTask(View root, String title, int day, int hour, String category, String notesHtml) {
        tap(root, "Add");
        byHint(root, "Title").setText(title);
        // Day 0 skips both pickers, leaving the task without a due date.
        if (day > 0) {
            tap(root, "Set due date");
            // Set due date shows the date picker as the latest dialog; confirming it makes a time
            // picker the latest one.
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            Calendar now = Calendar.getInstance();
            // Only the day changes; year and month stay current, so day must exist in this month.
            date.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), day);
            button(DialogInterface.BUTTON_POSITIVE);
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // Minute is fixed at 30, so hour 9 gives 09:30.
            if (hour >= 0) { time.updateTime(hour, 30); button(DialogInterface.BUTTON_POSITIVE); }
            else button(DialogInterface.BUTTON_NEGATIVE);
        }
        // The category button reads Category: All until one is picked; item then taps the named
        // row of its list dialog.
        if (category != null) { tap(root, "Category: All"); item(category); }
        tap(root, "Save task");
        // Save task leaves a getEditorHtml() request pending; answer replies with notesHtml, which
        // completes the save.
        answer(root, notesHtml);
    }

    private static WebView web(View root) { return first(root, WebView.class, w -> true); }

    /**
     * String.valueOf turns a null hint into the text null, so a hint argument of null would match
     * fields without hints.
     */
    private static EditText byHint(View root, String hint) { return first(root, EditText.class, e -> hint.equals(String.valueOf(e.getHint()))); }

    private static EditText byText(View root, String text) { return (EditText) find(root, text); }

    /** The list card holding the task titled title: tick first, options last. */
    private static ViewGroup card(View root, String title) {
        // The title view sits two levels below its card, so two getParent calls reach it.
        return (ViewGroup) find(root, title).getParent().getParent();
    }

    private static void action(View root, String title, String action) {
        ViewGroup card = card(root, title);
        // The card's last child is the options control; its list dialog offers the action that
        // item picks.
        card.getChildAt(card.getChildCount() - 1).performClick();
        item(action);
    }

    /** Scroll listeners on the window's tree observer, which outlive the views that add them. */
    private static int scrollListeners(View root) throws Exception {
        // Reads a hidden field by reflection; its type is not public API, so size() is also called
        // reflectively.
        Field field = ViewTreeObserver.class.getDeclaredField("mOnScrollChangedListeners");
        field.setAccessible(true);
        Object listeners = field.get(root.getViewTreeObserver());
        // The field stays null until a first listener is added, which counts as 0.
        if (listeners == null) return 0;
        Method size = listeners.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (int) size.invoke(listeners);
    }

    private static void longPress(View root, String label) {
        // Idling after the long press lets the menu dialog show before item reads it.
        find(root, label).performLongClick();
        idle();
    }

}
