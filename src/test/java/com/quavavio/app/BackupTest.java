/*
 * Drives MainActivity's "Backup & restore" page under Robolectric as a user would, with the Folder
 * documents provider over a temp directory acting as the chosen folder and answer() replying to
 * each system picker. setUp seeds one task whose body embeds an image URI pointing at a real
 * attachment file, so a restore can be checked by deleting that file and seeing it return. The
 * SqlQuery shadow routes Robolectric's SQL-style queries into the Bundle form, so the app can list
 * Folder's children. Folder.dir and the billing purchases are static, and setUp resets both before
 * each test.
 */
package com.quavavio.app;

import static com.quavavio.app.Ui.*;
import static com.quavavio.app.XNotesAutoBackupReceiver.nextTime;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.TestBillingPurchases;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The "Backup & restore" page, used from MainActivity as a new user would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackupTest.SqlQuery.class)
public class BackupTest {
    /**
     * TemporaryFolder gives each test an empty Backups directory, so the file counts asserted
     * below start from zero.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * These are the preferences MainActivity reads; setUp writes the first-run flags and the
     * stored data here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("my_notes_data", 0);
    /**
     * Five known bytes form the attachment, and the restore test compares the file against them
     * byte for byte.
     */
    private final byte[] picture = {1, 2, 3, 4, 5};
    private File pic;

    @Before public void setUp() throws Exception {
        xnotes.stubs.AndroidKeyStoreStandIn.install();
        // The purchase store is static, so clearing it here keeps a Pro purchase made in one test
        // out of the next.
        TestBillingPurchases.clear();
        // The provider reads the static Folder.dir, so pointing it at a new temp folder gives each
        // test its own backup location.
        Folder.dir = tmp.newFolder("Backups");
        ProviderInfo info = new ProviderInfo();
        info.authority = Folder.AUTHORITY;
        // The exported, grantUriPermissions and MANAGE_DOCUMENTS settings match how a documents
        // provider is declared, so the tree and document URIs the page receives resolve to Folder.
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        // create(info) registers Folder under AUTHORITY, so content resolver calls for its URIs
        // reach this provider.
        Robolectric.buildContentProvider(Folder.class).create(info);
        pic = new File(app.getFilesDir(), "xnotes_attachments/pic.png");
        pic.getParentFile().mkdirs();
        Files.write(pic.toPath(), picture);
        // The two flags skip onboarding and the terms screen. The single task's body has an img
        // pointing at pic's file URI, and a restore must bring back both the link and the file
        // behind it.
        prefs.edit().putBoolean("onboarding_complete_v1", true).putBoolean("terms_accepted", true)
                .putString("data", "{\"todos\":[{\"id\":1,\"type\":\"task\",\"title\":\"Buy milk\",\"body\":\"<img src=\\\""
                        + Uri.fromFile(pic) + "\\\">\"}]}").commit();
    }

    /** Without Pro every backup action opens the paywall and nothing else happens. */
    @Test public void withoutProActionsOpenThePaywall() {
        MainActivity a = openPage();
        View root = a.getWindow().getDecorView();
        // button() clicks the first clickable TextView with exactly this label, and each of these
        // actions is expected to open the paywall.
        for (String action : new String[]{"Choose folder", "Back up now", "Export", "Restore from file", "Daily", "Run now"}) {
            assertTrue(action, button(root, action));
            assertTrue(action, texts(dialogView()).contains("xNotes Pro"));
            // Dismissing the paywall makes the next action's dialog the latest one for
            // dialogView().
            ShadowDialog.getLatestDialog().dismiss();
            idle();
        }
        // No picker was started, and the mode check and empty folder below show that nothing was
        // saved or written.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals("off", prefs.getString("auto_backup_mode", "off"));
        assertEquals(0, Folder.dir.list().length);
    }

    /** Pro: a folder is picked, backups with and without a password and an export are written, both backups restore the task and its attachment. */
    @Test public void backupsWithAndWithoutPasswordRestoreItemsAndAttachments() throws Exception {
        // An owned lifetime purchase is what the page treats as Pro in these tests.
        TestBillingPurchases.addPurchase("xnotes_lifetime");
        MainActivity a = openPage();
        View root = a.getWindow().getDecorView();
        tap(root, "Choose folder");
        // answer() returns the tree URI as the picked folder, and the page then shows the folder's
        // name, "Backups".
        answer(a, Intent.ACTION_OPEN_DOCUMENT_TREE, Folder.tree());
        assertTrue(texts(root).contains("Backups"));
        backUpNow(root, "secret1");
        // Only one file exists after the first backup, so index 0 is the encrypted one.
        String encrypted = Folder.dir.list()[0];
        backUpNow(root, "");
        // Directory listing order is not fixed, so the plain backup is whichever of the two names
        // is not the encrypted one.
        String plain = Folder.dir.list()[Folder.dir.list()[0].equals(encrypted) ? 1 : 0];
        // Uses button() rather than tap() because "Export" is also a card title. The click opens a
        // dialog whose own Export button starts the CREATE_DOCUMENT picker.
        assertTrue(button(root, "Export"));
        tap(dialogView(), "Export");
        answer(a, Intent.ACTION_CREATE_DOCUMENT, Folder.doc("exported.xnotes"));
        // Concatenating the two names lets one regex check that both start with "Backup_" and end
        // in ".xnotes".
        assertTrue(encrypted + plain, (encrypted + plain).matches("Backup_.*\\.xnotesBackup_.*\\.xnotes"));
        // The password backup carries the "XNOTES2:" prefix and no readable title, while the plain
        // backup and the export are JSON that contains it.
        assertTrue(read(encrypted).startsWith("XNOTES2:") && !read(encrypted).contains("Buy milk"));
        for (String p : new String[]{plain, "exported.xnotes"}) assertTrue(read(p).startsWith("{") && read(p).contains("Buy milk"));

        // Each round empties the list, saves and deletes the attachment, so anything present
        // afterwards has to come from the backup file.
        for (String file : new String[]{encrypted, plain}) {
            a.todos.clear();
            a.save();
            assertTrue(pic.delete());
            tap(root, "Restore from file");
            answer(a, Intent.ACTION_OPEN_DOCUMENT, Folder.doc(file));
            // Only the encrypted file asks for its password before the summary dialog appears.
            if (file.equals(encrypted)) {
                assertTrue(texts(dialogView()).contains("Encrypted backup"));
                edit().setText("secret1");
                tap(dialogView(), "Restore");
            }
            assertTrue(texts(dialogView()).toString().contains("with the 1 items in the backup"));
            // The summary dialog comes first, and the attachment must still be missing until
            // Restore in that dialog is tapped.
            assertFalse("nothing is written before Restore is confirmed", pic.exists());
            tap(dialogView(), "Restore");
            assertArrayEquals(picture, Files.readAllBytes(pic.toPath()));
            // A newly built activity reads storage again, which shows the restore was saved and
            // not only displayed.
            MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(texts(again.getWindow().getDecorView()).contains("Buy milk"));
            assertTrue(again.todos.get(0).body.contains(Uri.fromFile(pic).toString()));
        }
    }

    /** A short password, a wrong password and a damaged file each show their error and change nothing. */
    @Test public void errorPathsShowTheirMessageAndChangeNothing() throws Exception {
        TestBillingPurchases.addPurchase("xnotes_lifetime");
        MainActivity a = openPage();
        View root = a.getWindow().getDecorView();
        tap(root, "Back up now");
        // Backing up with no folder chosen gives only a toast, and no picker or password dialog
        // appears.
        assertEquals("Choose a backup folder first", ShadowToast.getTextOfLatestToast());
        answer(a, Intent.ACTION_OPEN_DOCUMENT_TREE, Folder.tree());
        // A five-character password is refused, because six is the minimum, and no file is
        // written.
        backUpNow(root, "12345");
        assertTrue(texts(dialogView()).containsAll(List.of("Backup failed", "Backup password must be at least 6 characters")));
        assertEquals(0, Folder.dir.list().length);
        backUpNow(root, "secret1");
        String file = Folder.dir.list()[0];
        Files.write(new File(Folder.dir, "damaged.xnotes").toPath(), "{\"todos\":[1]}".getBytes(StandardCharsets.UTF_8));
        // The title is changed after the backup, so if a failed restore had written anything, "Buy
        // bread" would be gone after the restart below.
        a.todos.get(0).title = "Buy bread";
        a.save();

        tap(root, "Restore from file");
        answer(a, Intent.ACTION_OPEN_DOCUMENT, Folder.doc(file));
        // Wrong password for a file saved with "secret1".
        edit().setText("secret2");
        tap(dialogView(), "Restore");
        assertTrue(texts(dialogView()).containsAll(List.of("Restore failed", "Wrong password, or the backup file is damaged.")));
        tap(root, "Restore from file");
        answer(a, Intent.ACTION_OPEN_DOCUMENT, Folder.doc("damaged.xnotes"));
        assertTrue(texts(dialogView()).contains("This file is not a valid xNotes backup."));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(texts(again.getWindow().getDecorView()).contains("Buy bread"));
        assertEquals(1, again.todos.size());
    }

    /** Daily backup at a chosen time sets its alarm; when it fires an Auto_Backup_ file is written, the five newest kept, the status shown. */
    @Test public void dailyAutomaticBackupSchedulesRunsAndPrunes() throws Exception {
        TestBillingPurchases.addPurchase("xnotes_lifetime");
        // Six older automatic backups named for 2020-01-01 to 06 are created. Their modification
        // times are one day apart (86,400,000 ms) and in day order, so days 1 and 2 are the
        // oldest.
        for (int i = 1; i <= 6; i++) {
            assertTrue(old(i).createNewFile());
            assertTrue(old(i).setLastModified(1_600_000_000_000L + i * 86_400_000L));
        }
        // This manual backup is still there in the count below, so pruning leaves Backup_ files
        // alone.
        assertTrue(new File(Folder.dir, "Backup_2019-01-01_02-00-00.xnotes").createNewFile());
        MainActivity a = openPage();
        View root = a.getWindow().getDecorView();
        // The automatic-backup card has its own Choose folder button, and tapping within its
        // parent keeps the tap inside that card.
        View auto = (View) find(root, "Automatic local backup").getParent();
        tap(auto, "Choose folder");
        answer(a, Intent.ACTION_OPEN_DOCUMENT_TREE, Folder.tree());
        // The automatic card shows its folder while the manual card still shows "No folder
        // chosen", so the two folder choices are stored separately.
        assertTrue(texts(root).containsAll(List.of("Folder: Backups", "No folder chosen")));
        tap(root, "Daily");
        // The time button starts at 02:00; the picker is set to 07:45 and confirmed with its
        // positive button.
        tap(root, "Time 02:00");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 45);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(texts(root).contains("Time 07:45"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The one alarm fires at the time nextTime gives for daily at 07:45, counted from the
        // current clock.
        assertEquals(nextTime("daily", 7, 45, System.currentTimeMillis()), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // The loop below polls this key to learn when the background run has finished.
        prefs.edit().remove("auto_backup_expected_time").commit(); // the run sets it again as its last step
        // Sending the alarm's PendingIntent delivers it as the alarm manager would when the alarm
        // fires.
        alarms.peekNextScheduledAlarm().operation.send();
        // Polls up to 500 times, 10 ms apart (about 5 seconds), idling the main looper each time,
        // until the run stores the expected time again.
        for (int i = 0; i < 500 && prefs.getLong("auto_backup_expected_time", 0L) == 0L; i++) { Thread.sleep(10); idle(); }
        assertEquals(Arrays.toString(Folder.dir.list()), 6, Folder.dir.list().length); // the new one, four old ones, the manual one
        // Days 1 and 2 are deleted and days 3 to 6 kept, which with the new file leaves five
        // automatic backups.
        for (int i = 1; i <= 6; i++) assertEquals(i > 2, old(i).exists());
        // The new file is the only Auto_Backup_ name outside the seeded 2020-01-0x set.
        File made = Folder.dir.listFiles((d, n) -> n.startsWith("Auto_Backup_") && !n.contains("_2020-01-0"))[0];
        assertTrue(read(made.getName()).contains("Buy milk"));
        // After the run there is still exactly one alarm, so the next run is scheduled in place of
        // the one that fired.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(texts(openPage().getWindow().getDecorView()).toString().contains("Last automatic backup: "));
    }

    /** nextTime: today or next day / week / month at the chosen time, clamped, 0 for other modes. */
    @Test public void scheduleTimes() {
        // Reference point is Wednesday 31 January 2024 at 10:00 local time.
        long now = at(1, 31, 10, 0);
        assertEquals(at(1, 31, 11, 30), nextTime("daily", 11, 30, now));
        // A time equal to now is not in the future, so 10:00 moves to 1 February.
        assertEquals(at(2, 1, 10, 0), nextTime("daily", 10, 0, now));
        // Hour 30 and minute 99 are clamped to 23:59.
        assertEquals(at(1, 31, 23, 59), nextTime("daily", 30, 99, now));
        assertEquals(at(1, 31, 12, 0), nextTime("weekly", 12, 0, now));
        // 09:00 has already passed today, so weekly goes seven days on, to 7 February.
        assertEquals(at(2, 7, 9, 0), nextTime("weekly", 9, 0, now));
        assertEquals(at(1, 31, 12, 0), nextTime("monthly", 12, 0, now));
        // Monthly at 09:00 from 31 January falls in February, which has 29 days in 2024, so the
        // day is clamped to the 29th.
        assertEquals(at(2, 29, 9, 0), nextTime("monthly", 9, 0, now));
        // From 31 March the next month is April, which has 30 days, so the result is 30 April.
        assertEquals(at(4, 30, 9, 0), nextTime("monthly", 9, 0, at(3, 31, 10, 0)));
        assertEquals(0L, nextTime("off", 9, 0, now));
        // Modes other than daily, weekly and monthly give 0, meaning no schedule.
        assertEquals(0L, nextTime("hourly", 9, 0, now));
    }

    // ----- helpers -----

    /** Starts MainActivity and opens "Backup & restore" from the menu. */
    private static MainActivity openPage() {
        // setup() runs the activity to resumed, and idle() lets posted work finish before the menu
        // is tapped.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        tap(a.getWindow().getDecorView(), "Menu");
        tap(dialogView(), "Backup & restore");
        return a;
    }

    /**
     * An empty password makes a plain backup; any other text is used as the backup password.
     */
    private static void backUpNow(View root, String password) {
        tap(root, "Back up now");
        edit().setText(password);
        tap(dialogView(), "Back up");
    }

    /** Answers the system picker the page just opened. */
    private static void answer(Activity a, String action, Uri picked) {
        // Takes the latest activity started for a result; fails if none was started or if its
        // action differs from the expected one.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        // Delivers RESULT_OK with the picked URI to the activity's result handling, as the system
        // picker would.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }

    /** Taps the page button labelled label (for "Export", not the card title of that name). */
    private static boolean button(View v, String label) {
        // Only clickable TextViews count, which skips a plain heading with the same text. The
        // search is depth-first, and the first match is clicked and the looper idled.
        if (v.hasOnClickListeners() && v instanceof TextView && label.contentEquals(((TextView) v).getText())) { v.performClick(); idle(); return true; }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (button(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }

    /** The password field of the dialog on screen. */
    private static EditText edit() {
        // Expects the dialog's custom view to have the EditText as the first child of
        // android.R.id.custom.
        return (EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
    }

    /**
     * The day number is one digit, so these names cover days 1 to 9 of January 2020.
     */
    private static File old(int day) { return new File(Folder.dir, "Auto_Backup_2020-01-0" + day + "_02-00-00.xnotes"); }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Folder.dir, name).toPath()), StandardCharsets.UTF_8);
    }

    /** Local time in 2024 (a leap year); month 1 = January. */
    private static long at(int month, int d, int h, int min) {
        // clear() zeroes seconds and milliseconds, so results compare exactly with whole-minute
        // nextTime values.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, month - 1, d, h, min);
        return c.getTimeInMillis();
    }

    /** Robolectric hands DocumentsProvider the SQL-style query it refuses; a device passes a Bundle. */
    @Implements(DocumentsProvider.class)
    public static class SqlQuery {
        @RealObject DocumentsProvider real;

        /**
         * Packs selection, args and sort into a Bundle with createSqlQueryBundle and calls the
         * four-argument query, which is the form DocumentsProvider handles.
         */
        @Implementation protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return real.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sort), null);
        }
    }

    /** A one-level document folder over a temp directory: root id "Backups", child ids are file names. */
    public static class Folder extends DocumentsProvider {
        /**
         * Must match the authority registered in setUp.
         */
        static final String AUTHORITY = "com.quavavio.app.test.documents";
        /**
         * Static so the test body and the provider instance Robolectric creates share one
         * directory.
         */
        static File dir;
        static Uri tree() { return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "Backups"); }
        static Uri doc(String name) { return DocumentsContract.buildDocumentUri(AUTHORITY, name); }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor queryRoots(String[] projection) { return null; }
        @Override public Cursor queryDocument(String id, String[] projection) { return null; }
        /**
         * Every id counts as a child of "Backups", the only folder, so documents built by doc()
         * belong to the chosen tree.
         */
        @Override public boolean isChildDocument(String parent, String id) { return "Backups".equals(parent); }
        /**
         * Deletes the file with that name, so documents the app deletes are gone from dir.
         */
        @Override public void deleteDocument(String id) { new File(dir, id).delete(); }

        /**
         * Adds one row per file in dir with id, display name and last-modified time; MatrixCursor
         * keeps only the columns in the requested projection.
         */
        @Override public Cursor queryChildDocuments(String parent, String[] projection, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (File f : dir.listFiles())
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getName()).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
            return c;
        }

        /** Like a real folder, a taken name gets " (1)" and so on. */
        @Override public String createDocument(String parent, String mimeType, String name) throws FileNotFoundException {
            File f = new File(dir, name);
            // Example: if "Backup.xnotes" exists, "Backup (1).xnotes" is tried, then "Backup
            // (2).xnotes", until a free name is found.
            for (int n = 1; f.exists(); n++) f = new File(dir, name.replace(".", " (" + n + ")."));
            // createDocument may only throw FileNotFoundException, so the IOException's message is
            // passed on in one.
            try { f.createNewFile(); } catch (IOException e) { throw new FileNotFoundException(e.getMessage()); }
            return f.getName();
        }

        @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
            // parseMode turns the mode string, such as "r" or "w", into the flags that open()
            // takes.
            return ParcelFileDescriptor.open(new File(dir, id), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
