/*
 * Uses MainActivity's Diary and Trash pages under Robolectric: writing and editing diary entries,
 * moving items to trash, restoring them, deleting them forever or emptying the trash, App Lock
 * switches for each page, and the 30-day purge at start. Items are seeded straight into
 * XNotesDatabase or, for import, into the "data" preference. Most checks start a new activity to
 * show the change was stored. The diary editor's WebView is driven through its "Android"
 * JavaScript bridge, and biometric unlocks are completed with ShadowBiometricPrompt.
 */
package com.quavavio.app;

import static com.quavavio.app.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.android.billingclient.api.TestBillingPurchases;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The Diary and Trash pages and their App Lock scopes, used from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DiaryTrashTest {
    /**
     * One day in milliseconds, used to set trash ages.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Clears any purchase left by another test and sets the first-run flags, so the main screen
     * opens directly.
     */
    @Before public void setUp() {
        TestBillingPurchases.clear();
        RuntimeEnvironment.getApplication().getSharedPreferences("my_notes_data", 0).edit()
                .putBoolean("onboarding_complete_v1", true).putBoolean("terms_accepted", true).commit();
    }

    /** Two entries are written (stats line live), one edited; the list is newest first; a blank entry is not kept. */
    @Test public void entriesWrittenEditedAndListedNewestFirst() throws Exception {
        View root = start();
        page(root, "Diary");
        assertTrue(texts(root).contains("No diary entries yet"));
        tap(root, "Add");
        first(root, EditText.class).setText("Morning run");
        // "5 km by the river" has 5 words and 17 characters, which the stats line shows as soon as
        // the bridge reports the text.
        typeInPage(root, "5 km by the river");
        assertTrue(texts(root).contains("5 words · 17 characters"));
        tap(root, "Save entry");
        answer(root, "<p>5 km by the river</p>");
        tap(root, "Add");
        first(root, EditText.class).setText("Evening");
        tap(root, "Save entry");
        answer(root, "<p>Rainy</p>");
        // A third entry whose body is only an empty paragraph is left with Back, and the list
        // below shows it was not kept.
        tap(root, "Add");
        tap(root, "Back");
        answer(root, "<p><br></p>");
        // Evening was saved after Morning run, so it is listed first.
        assertEquals(List.of("Evening", "Morning run"), titlesIn(texts(root)));

        tap(root, "Morning run");
        // Opening the entry loads its saved body into the editor WebView.
        assertTrue(shadowOf(first(root, WebView.class)).getLastLoadDataWithBaseURL().data.contains("5 km by the river"));
        ((EditText) find(root, "Morning run")).setText("Long run");
        tap(root, "Save entry");
        answer(root, "<p>12 km</p>");
        root = start();
        page(root, "Diary");
        // Once edited, the entry is listed ahead of Evening, so the order follows the latest save
        // and not the first one.
        assertEquals(List.of("Long run", "Evening"), titlesIn(texts(root)));
        assertTrue(texts(root).containsAll(List.of("12 km", "Rainy")));
    }

    /** A task and an entry go to trash; one is restored, one deleted forever (a restart agrees); Empty trash asks first. */
    @Test public void trashRestoreDeleteForeverAndEmpty() {
        long now = System.currentTimeMillis();
        // Seeds a task, a diary entry and a note; the Trash list below shows the note is seeded
        // already in the trash.
        seed(new XNotesItem(now - 3000, "Pay rent", "", "task", false, now - 3000),
                new XNotesItem(now - 2000, "Dear diary", "<p>Secret</p>", "diary", false, now - 2000),
                new XNotesItem(now - 1000, "Old note", "", "note", false, now - 1000, false, true));
        View root = start();
        // The task card's last child is the button that opens its menu.
        ViewGroup task = (ViewGroup) find(root, "Pay rent").getParent().getParent();
        task.getChildAt(task.getChildCount() - 1).performClick();
        item("Move to trash");
        page(root, "Diary");
        ((View) find(root, "Dear diary").getParent()).performLongClick();
        item("Move to trash");
        assertTrue(texts(root).contains("No diary entries yet"));

        page(root, "Trash");
        // Trash lists the most recently trashed item first, with the seeded note last.
        assertEquals(List.of("Dear diary", "Pay rent", "Old note"), titlesIn(texts(root)));
        tap((View) find(root, "Pay rent").getParent(), "Restore");
        tap((View) find(root, "Dear diary").getParent(), "Delete forever");
        // Delete forever asks for confirmation; the positive button confirms it.
        button(DialogInterface.BUTTON_POSITIVE);

        // The diary entry stays gone after a restart, so the permanent delete was stored.
        root = start();
        page(root, "Diary");
        assertTrue(texts(root).contains("No diary entries yet"));
        page(root, "Trash");
        tap(root, "Empty trash");
        // Cancelling leaves the trash as it was.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("Old note"), titlesIn(texts(root)));
        tap(root, "Empty trash");
        button(DialogInterface.BUTTON_POSITIVE);
        root = start();
        // The restored task is back on the main list after a restart.
        assertTrue(texts(root).contains("Pay rent"));
        page(root, "Trash");
        assertTrue(texts(root).contains("Trash is empty"));
    }

    /** With App Lock on (Pro), each page's own switch makes it open only after a successful unlock; a failed one keeps the page. */
    @Test public void lockedDiaryAndTrashAskUnlockFirst() {
        TestBillingPurchases.addPurchase("xnotes_lifetime");
        // A secure keyguard is needed before App Lock can be turned on.
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        View root = start();
        page(root, "App lock");
        // Turning App Lock on first asks for an unlock, and the switch stays off until it
        // succeeds.
        toggle(root, "App Lock");
        assertFalse(toggleOf(root, "App Lock").isChecked());
        unlock(true);
        assertTrue(toggleOf(root, "App Lock").isChecked());
        // Only the Diary page is locked at this point, so Trash opens with no prompt.
        toggle(root, "Diary page");
        page(root, "Trash");
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertTrue(texts(root).contains("Trash is empty"));

        page(root, "Diary");
        // While the prompt is open the previous page stays on screen; the diary page appears only
        // after success.
        assertTrue(texts(root).contains("Trash is empty"));
        unlock(true);
        assertTrue(texts(root).contains("No diary entries yet"));
        page(root, "App lock");
        toggle(root, "Trash");
        page(root, "Trash");
        // A cancelled unlock leaves the App lock page showing, and opening Trash again asks again.
        unlock(false);
        assertTrue(texts(root).contains("System App Lock"));
        page(root, "Trash");
        assertTrue(texts(root).contains("System App Lock"));
        unlock(true);
        assertTrue(texts(root).contains("Trash is empty"));
    }

    /** At start, items trashed over 30 days ago (or with no time) are purged; newer trash stays, and an old entry trashed today is kept; imported legacy trash is purged at once. */
    @Test public void startPurgesTrashOlderThan30Days() {
        long now = System.currentTimeMillis();
        // Three trashed notes aged 31 days, 29 days and time 0, and a diary entry written 90 days
        // ago that is not in trash.
        seed(new XNotesItem(1, "Trashed 31 days ago", "", "note", false, now - 31 * DAY, false, true),
                new XNotesItem(2, "Trashed 29 days ago", "", "note", false, now - 29 * DAY, false, true),
                new XNotesItem(3, "Trashed undated", "", "note", false, 0, false, true),
                new XNotesItem(4, "Written 90 days ago", "", "diary", false, now - 90 * DAY));
        View root = start();
        page(root, "Trash");
        // Only the 29-day item survives the purge at start.
        assertEquals(List.of("Trashed 29 days ago"), titlesIn(texts(root)));
        page(root, "Diary");
        ((View) find(root, "Written 90 days ago").getParent()).performLongClick();
        item("Move to trash");
        root = start();
        page(root, "Trash");
        // The 90-day entry trashed just now survives a restart, so the age counts from when it was
        // trashed.
        assertEquals(List.of("Written 90 days ago", "Trashed 29 days ago"), titlesIn(texts(root)));

        // With the database removed, the next start imports the "data" preference instead.
        RuntimeEnvironment.getApplication().deleteDatabase("xnotes_secure_store.db");
        RuntimeEnvironment.getApplication().getSharedPreferences("my_notes_data", 0).edit().putString("data",
                "{\"notes\":[{\"id\":5,\"title\":\"Legacy trashed 40 days ago\",\"trashed\":true,\"time\":" + (now - 40 * DAY) + "}]}").commit();
        root = start();
        page(root, "Trash");
        assertTrue("the start that imports legacy data purges it too", texts(root).contains("Trash is empty"));
    }

    // ----- helpers -----

    private static View start() {
        // A newly built activity reads storage again, and idle() lets its posted work finish.
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        idle();
        return root;
    }

    /**
     * Pages are reached through the Menu dialog.
     */
    private static void page(View root, String name) {
        tap(root, "Menu");
        tap(Ui.dialogView(), name);
    }

    private static void seed(XNotesItem... items) {
        // XNotesDatabase.addToList places each item in one of the five lists, and saveAll writes
        // them before any activity starts.
        ArrayList<XNotesItem> notes = new ArrayList<>(), folders = new ArrayList<>(), todos = new ArrayList<>(), lists = new ArrayList<>(), diaries = new ArrayList<>();
        for (XNotesItem it : items) XNotesDatabase.addToList(it, notes, folders, todos, lists, diaries);
        XNotesDatabase db = new XNotesDatabase(RuntimeEnvironment.getApplication());
        db.saveAll(notes, folders, todos, lists, diaries);
        // Closing the database leaves the activity to open its own connection.
        db.close();
    }

    /** Card titles in page order (a card shows its title right before "kind • date"). */
    private static List<String> titlesIn(List<String> texts) {
        ArrayList<String> out = new ArrayList<>();
        // The match is case-insensitive. Example: ["Pay rent", "Task • 3 Jan"] adds "Pay rent".
        for (int i = 1; i < texts.size(); i++) if (texts.get(i).matches("(?i)(task|diary|note) • .*")) out.add(texts.get(i - 1));
        return out;
    }

    /** The page reports typing through its "Android" bridge, as the editor's script does. */
    private static void typeInPage(View root, String text) throws Exception {
        // Gets the object registered under "Android" and calls onTextChanged by reflection,
        // because its class is not visible here; setAccessible allows calling a non-public class.
        Object bridge = shadowOf(first(root, WebView.class)).getJavascriptInterface("Android");
        java.lang.reflect.Method m = bridge.getClass().getMethod("onTextChanged", String.class);
        m.setAccessible(true);
        m.invoke(bridge, text);
        idle();
    }

    private static void unlock(boolean ok) {
        // Fails the session with a user-cancelled error when ok is false.
        if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        idle();
        // Either outcome must close the prompt.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    /** The switch at the end of the App lock row titled title. */
    private static Switch toggleOf(View root, String title) {
        // The title's grandparent is the row, and its last child is the switch.
        ViewGroup row = (ViewGroup) find(root, title).getParent().getParent();
        return (Switch) row.getChildAt(row.getChildCount() - 1);
    }

    private static void toggle(View root, String title) {
        toggleOf(root, title).performClick();
        idle();
    }

}
