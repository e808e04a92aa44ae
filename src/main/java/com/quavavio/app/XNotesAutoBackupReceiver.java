/*
 * Schedules and runs automatic backups of the notes data in two separate streams: a local one
 * written into a user-chosen document tree, and a cloud one uploaded through XNotesDriveBackup.
 * Boot, package-replaced and reschedule broadcasts call scheduleAll, which reads each stream's
 * mode and time from the shared preferences file and arms one alarm per stream; when an alarm
 * fires, it delivers ACTION_LOCAL or ACTION_CLOUD back to this receiver. A run marks itself in
 * progress and builds its payload with createBackupBytes, then saves or uploads it under a
 * timestamped Auto_Backup name and trims older automatic backups to MAX_AUTO_BACKUPS. It then
 * records success or failure strings and calls schedule again to arm the next alarm. The
 * preferences file is the shared state between runs: the stored expected time and last-initiated
 * time are what schedule uses to detect a run that never started.
 */
package com.quavavio.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs local and cloud automatic backups and reschedules the next selected automatic backup.
 */
public class XNotesAutoBackupReceiver extends BroadcastReceiver {
    /**
     * The alarms and runNow both deliver ACTION_LOCAL and ACTION_CLOUD, while ACTION_RESCHEDULE is
     * handled exactly like a boot broadcast.
     */
    static final String ACTION_LOCAL = "com.quavavio.app.AUTO_BACKUP_LOCAL";
    static final String ACTION_CLOUD = "com.quavavio.app.AUTO_BACKUP_CLOUD";
    static final String ACTION_RESCHEDULE = "com.quavavio.app.AUTO_BACKUP_RESCHEDULE";

    private static final String PREFS = "my_notes_data";
    /**
     * Number of automatic backups kept, applied both by pruneLocalAutomaticBackups and by the
     * cloud prune call after a successful upload.
     */
    private static final int MAX_AUTO_BACKUPS = 5;
    /**
     * The request codes of the two alarms must stay distinct.
     */
    private static final int ALARM_REQUEST_LOCAL = 78101;
    private static final int ALARM_REQUEST_CLOUD = 78102;
    /**
     * Five minutes (5 * 60 * 1000 = 300000 ms) past the expected time before a run that was never
     * initiated counts as missed.
     */
    private static final long MISSED_GRACE_MS = 5L * 60L * 1000L;
    /**
     * Matches only names built by autoBackupFileName, so backups named by defaultBackupFileName
     * with the plain "Backup_" prefix, or any other file in the folder, are never pruned.
     */
    private static final Pattern AUTO_BACKUP_NAME =
            Pattern.compile("Auto_Backup_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.xnotes");

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // Each of these events re-arms both backup alarms and the reminders from stored settings,
        // without running a backup.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                || ACTION_RESCHEDULE.equals(action)) {
            scheduleAll(context);
            XNotesReminderManager.scheduleAllFromStorage(context);
            return;
        }
        if (ACTION_LOCAL.equals(action)) {
            goAsyncLocal(context);
            return;
        }
        // Any other action is ignored.
        if (ACTION_CLOUD.equals(action)) {
            goAsyncCloud(context);
        }
    }

    /**
     * Missing settings default to mode "off" at 02:00, and schedule treats "off" as
     * cancel-and-clear, so a stream that was never configured gets no alarm.
     */
    static void scheduleAll(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        schedule(context, false,
                prefs.getString("auto_backup_mode", "off"),
                prefs.getInt("auto_backup_hour", 2),
                prefs.getInt("auto_backup_minute", 0));
        schedule(context, true,
                prefs.getString("cloud_auto_backup_mode", "off"),
                prefs.getInt("cloud_auto_backup_hour", 2),
                prefs.getInt("cloud_auto_backup_minute", 0));
    }

    /**
     * Sends an explicit broadcast to this receiver, so a manual run goes through onReceive exactly
     * as a fired alarm does, including the reschedule at its end.
     */
    static void runNow(Context context, boolean cloud) {
        context.sendBroadcast(new Intent(context, XNotesAutoBackupReceiver.class)
                .setAction(cloud ? ACTION_CLOUD : ACTION_LOCAL));
    }

    static void schedule(Context context, boolean cloud, String mode, int hour, int minute) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String expectedKey = cloud ? "cloud_backup_expected_time" : "auto_backup_expected_time";
        String initiatedKey = cloud ? "cloud_backup_last_initiated_time" : "auto_backup_last_initiated_time";
        String warningKey = cloud ? "cloud_backup_warning" : "auto_backup_warning";
        long expected = prefs.getLong(expectedKey, 0L);
        long lastInitiated = prefs.getLong(initiatedKey, 0L);
        long now = System.currentTimeMillis();
        // Missed-run check before rescheduling. For example, with expected 02:00 and no initiation
        // since, a call at 02:10 stores the warning, while a call at 02:03 does not, because 02:05
        // is not yet past.
        if (!"off".equals(mode)
                && expected > 0L
                && expected + MISSED_GRACE_MS < now
                && lastInitiated < expected) {
            prefs.edit().putString(warningKey, cloud
                    ? "Your scheduled cloud backup was not started."
                    : "Your scheduled local backup was not started.").apply();
        }

        // Cancelling first means a changed mode or time never leaves the old alarm armed beside
        // the new one.
        cancel(context, cloud);
        // Turning a stream off also drops its expected time and warning, so no stale missed-run
        // warning can be raised later.
        if ("off".equals(mode)) {
            if (cloud) prefs.edit().remove("cloud_backup_expected_time").remove("cloud_backup_warning").apply();
            else prefs.edit().remove("auto_backup_expected_time").remove("auto_backup_warning").apply();
            return;
        }
        long next = nextTime(mode, hour, minute, System.currentTimeMillis());
        // nextTime returns 0 for any mode other than daily, weekly or monthly, so such a mode arms
        // no alarm.
        if (next <= 0L) return;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // The request code, action and target class together identify this PendingIntent, so
        // cancel can rebuild a matching one.
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                cloud ? ALARM_REQUEST_CLOUD : ALARM_REQUEST_LOCAL,
                new Intent(context, XNotesAutoBackupReceiver.class)
                        .setAction(cloud ? ACTION_CLOUD : ACTION_LOCAL),
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
        try {
            // From Android 12, an app without exact-alarm permission falls back to an inexact
            // alarm that the system may defer. Both paths wake the device and are allowed while it
            // is idle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
            }
        } catch (SecurityException e) {
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi); }
            catch (Exception ignored) {}
        }
        // The next schedule call compares against this value when it checks for a missed run.
        prefs.edit().putLong(cloud ? "cloud_backup_expected_time" : "auto_backup_expected_time", next).apply();
    }

    static void cancel(Context context, boolean cloud) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                cloud ? ALARM_REQUEST_CLOUD : ALARM_REQUEST_LOCAL,
                new Intent(context, XNotesAutoBackupReceiver.class)
                        .setAction(cloud ? ACTION_CLOUD : ACTION_LOCAL),
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
        am.cancel(pi);
    }

    /**
     * Hour is clamped to 0..23 and minute to 0..59 (hour 25 becomes 23). In daily mode with now
     * 03:00 and hour 2, today's 02:00 has already passed, so the result is tomorrow at 02:00.
     */
    static long nextTime(String mode, int hour, int minute, long nowMillis) {
        Calendar base = Calendar.getInstance();
        base.setTimeInMillis(nowMillis);
        Calendar target = (Calendar) base.clone();
        target.set(Calendar.HOUR_OF_DAY, Math.max(0, Math.min(23, hour)));
        target.set(Calendar.MINUTE, Math.max(0, Math.min(59, minute)));
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);

        if ("daily".equals(mode)) {
            if (target.getTimeInMillis() <= nowMillis) target.add(Calendar.DAY_OF_YEAR, 1);
            return target.getTimeInMillis();
        }
        if ("weekly".equals(mode)) {
            // The weekday comes from now, so "weekly" means today at the set time, or the same
            // weekday one week later once that time has passed.
            target.set(Calendar.DAY_OF_WEEK, base.get(Calendar.DAY_OF_WEEK));
            if (target.getTimeInMillis() <= nowMillis) target.add(Calendar.WEEK_OF_YEAR, 1);
            return target.getTimeInMillis();
        }
        // Anchored to today's day of month and clamped to the month's length. If today is the 31st
        // and the time has passed, the next month is tried; in a 30-day month that gives the 30th.
        if ("monthly".equals(mode)) {
            int day = base.get(Calendar.DAY_OF_MONTH);
            target.set(Calendar.DAY_OF_MONTH,
                    Math.min(day, target.getActualMaximum(Calendar.DAY_OF_MONTH)));
            if (target.getTimeInMillis() <= nowMillis) {
                target.add(Calendar.MONTH, 1);
                target.set(Calendar.DAY_OF_MONTH,
                        Math.min(day, target.getActualMaximum(Calendar.DAY_OF_MONTH)));
            }
            return target.getTimeInMillis();
        }
        return 0L;
    }

    /**
     * goAsync keeps the broadcast alive until result.finish, and the backup work runs on a new
     * thread rather than the main thread.
     */
    private void goAsyncLocal(Context context) {
        final PendingResult result = goAsync();
        new Thread(() -> {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long expected = prefs.getLong("auto_backup_expected_time", 0L);
            // The initiated time is written before the work starts, so the reschedule at the end
            // sees a last-initiated time at or after the expected time and raises no missed-run
            // warning.
            prefs.edit()
                    .putBoolean("auto_backup_in_progress", true)
                    .putLong("auto_backup_last_initiated_time", System.currentTimeMillis())
                    .putLong("auto_backup_last_attempt_time", System.currentTimeMillis())
                    .remove("auto_backup_failure")
                    .apply();
            // createLocalBackup catches every exception and returns false, so this thread always
            // reaches the reschedule and finish below.
            boolean ok = createLocalBackup(context);
            long now = System.currentTimeMillis();
            if (ok) {
                prefs.edit()
                        .putLong("auto_backup_time", now)
                        .putLong("auto_backup_last_success_time", now)
                        .putBoolean("auto_backup_in_progress", false)
                        .remove("auto_backup_failure")
                        .remove("auto_backup_warning")
                        .apply();
            } else {
                prefs.edit()
                        .putBoolean("auto_backup_in_progress", false)
                        .putString("auto_backup_failure", "The scheduled local backup could not be saved.")
                        .putString("auto_backup_warning", "Local backup was not completed.")
                        .apply();
            }
            // The alarm is re-armed from the current settings whatever the outcome, and finish
            // comes last to release the broadcast.
            schedule(context, false,
                    prefs.getString("auto_backup_mode", "off"),
                    prefs.getInt("auto_backup_hour", 2),
                    prefs.getInt("auto_backup_minute", 0));
            result.finish();
        }).start();
    }

    /**
     * The in-progress flag and timestamps are written on the calling thread before the connection
     * check, so a disconnected attempt still counts as initiated.
     */
    private void goAsyncCloud(Context context) {
        final PendingResult result = goAsync();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean("cloud_backup_in_progress", true)
                .putLong("cloud_backup_last_initiated_time", System.currentTimeMillis())
                .putLong("cloud_backup_last_attempt_time", System.currentTimeMillis())
                .apply();
        // When not connected, the failure is recorded, the next alarm is armed, and the broadcast
        // finishes at once without starting a thread.
        if (!XNotesDriveBackup.isConnected(context)) {
            prefs.edit()
                    .putBoolean("cloud_backup_in_progress", false)
                    .putString("cloud_backup_failure", "Google Drive is not connected.")
                    .putString("cloud_backup_warning", "Cloud backup was not started.")
                    .apply();
            schedule(context, true,
                    prefs.getString("cloud_auto_backup_mode", "off"),
                    prefs.getInt("cloud_auto_backup_hour", 2),
                    prefs.getInt("cloud_auto_backup_minute", 0));
            result.finish();
            return;
        }
        // Each outcome ends by rescheduling and calling result.finish: an upload success (once
        // pruning has called back), an upload error, or an exception while preparing.
        new Thread(() -> {
            try {
                byte[] data = createBackupBytes(context);
                XNotesDriveBackup.upload(context, autoBackupFileName(), data, (file, error) -> {
                    SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                    long now = System.currentTimeMillis();
                    if (error == null && file != null) {
                        p.edit()
                                .putBoolean("cloud_backup_in_progress", false)
                                .putLong("cloud_backup_time", now)
                                .putLong("cloud_backup_last_success_time", now)
                                .remove("cloud_backup_failure")
                                .remove("cloud_backup_warning")
                                .remove("cloud_backup_next_retry_time")
                                .apply();
                        // Remote automatic backups are trimmed to MAX_AUTO_BACKUPS, and the
                        // reschedule inside the callback runs whether or not pruning reported an
                        // error.
                        XNotesDriveBackup.pruneAutomaticBackups(context, MAX_AUTO_BACKUPS, (pruned, e2) -> {
                            schedule(context, true,
                                    p.getString("cloud_auto_backup_mode", "off"),
                                    p.getInt("cloud_auto_backup_hour", 2),
                                    p.getInt("cloud_auto_backup_minute", 0));
                            result.finish();
                        });
                    } else {
                        // The retry time is set to now plus the delay XNotesDriveBackup suggests
                        // for this error. Here it is only stored; the next alarm still comes from
                        // schedule.
                        String message = XNotesDriveBackup.friendlyError(error);
                        p.edit()
                                .putBoolean("cloud_backup_in_progress", false)
                                .putString("cloud_backup_failure", message)
                                .putString("cloud_backup_warning", "Cloud backup was not completed.")
                                .putLong("cloud_backup_next_retry_time",
                                        now + XNotesDriveBackup.suggestedRetryDelayMs(error))
                                .apply();
                        schedule(context, true,
                                p.getString("cloud_auto_backup_mode", "off"),
                                p.getInt("cloud_auto_backup_hour", 2),
                                p.getInt("cloud_auto_backup_minute", 0));
                        result.finish();
                    }
                });
            } catch (Exception e) {
                SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                p.edit()
                        .putBoolean("cloud_backup_in_progress", false)
                        .putString("cloud_backup_failure", "Could not prepare the cloud backup.")
                        .putString("cloud_backup_warning", "Cloud backup was not completed.")
                        .apply();
                schedule(context, true,
                        p.getString("cloud_auto_backup_mode", "off"),
                        p.getInt("cloud_auto_backup_hour", 2),
                        p.getInt("cloud_auto_backup_minute", 0));
                result.finish();
            }
        }).start();
    }

    /**
     * The folder comes from "backup_tree_uri", falling back to "auto_backup_tree_uri"; if both are
     * null or blank, the result is false. The new file is created directly under the tree's root
     * document.
     */
    static boolean createLocalBackup(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String uriText = prefs.getString("backup_tree_uri", null);
            if (uriText == null || uriText.trim().isEmpty()) {
                uriText = prefs.getString("auto_backup_tree_uri", null);
            }
            if (uriText == null || uriText.trim().isEmpty()) return false;
            Uri treeUri = Uri.parse(uriText);
            String treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
            Uri parentDoc = DocumentsContract.buildDocumentUriUsingTree(treeUri, treeDocumentId);
            Uri file = DocumentsContract.createDocument(
                    context.getContentResolver(),
                    parentDoc,
                    "application/octet-stream",
                    autoBackupFileName());
            if (file == null) return false;
            try (OutputStream out = context.getContentResolver().openOutputStream(file)) {
                if (out == null) return false;
                out.write(createBackupBytes(context));
                out.flush();
            }
            // Pruning runs after the write, so the new file is counted among the kept backups. Any
            // pruning failure leaves the result true.
            pruneLocalAutomaticBackups(context, treeUri, treeDocumentId);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Lists the direct children of the tree root and keeps only automatic backup names. For
     * example, with seven matches, the two oldest (sorted positions 5 and 6) are deleted.
     */
    private static void pruneLocalAutomaticBackups(Context context, Uri treeUri, String treeDocId) {
        Cursor c = null;
        try {
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, treeDocId);
            String[] cols = {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED
            };
            c = context.getContentResolver().query(childrenUri, cols, null, null, null);
            if (c == null) return;
            ArrayList<LocalBackupFile> files = new ArrayList<>();
            int idCol = c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
            int nameCol = c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            int modifiedCol = c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
            while (c.moveToNext()) {
                String name = c.getString(nameCol);
                if (name == null || !AUTO_BACKUP_NAME.matcher(name).matches()) continue;
                files.add(new LocalBackupFile(c.getString(idCol), name, c.getLong(modifiedCol)));
            }
            // Newest first; everything past the kept count is deleted.
            files.sort((a, b) -> {
                int byTime = Long.compare(b.modified, a.modified);
                if (byTime != 0) return byTime;
                // Ties on modification time fall back to the name, whose embedded
                // yyyy-MM-dd_HH-mm-ss stamp sorts later times after earlier ones, so this
                // descending order still puts newer first.
                return b.name.compareTo(a.name);
            });
            for (int i = MAX_AUTO_BACKUPS; i < files.size(); i++) {
                Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, files.get(i).documentId);
                // A failed delete is skipped so that the remaining deletions still run.
                try { DocumentsContract.deleteDocument(context.getContentResolver(), fileUri); }
                catch (Exception ignored) {}
            }
        } catch (Exception ignored) {
        } finally {
            // The cursor is closed in finally, on every path including an early return or an
            // exception.
            if (c != null) c.close();
        }
    }

    /**
     * Reads from the database when it holds any items; otherwise it falls back to the JSON string
     * stored under "data", which defaults to "{}" and then yields five empty lists.
     */
    static byte[] createBackupBytes(Context context) throws Exception {
        XNotesDatabase db = new XNotesDatabase(context);
        ArrayList<XNotesItem> notes = new ArrayList<>();
        ArrayList<XNotesItem> folders = new ArrayList<>();
        ArrayList<XNotesItem> todos = new ArrayList<>();
        ArrayList<XNotesItem> lists = new ArrayList<>();
        ArrayList<XNotesItem> diaries = new ArrayList<>();

        if (db.countItems() > 0) {
            db.loadInto(notes, folders, todos, lists, diaries);
        } else {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONObject old = new JSONObject(prefs.getString("data", "{}"));
            fromJson(old.optJSONArray("notes"), notes);
            fromJson(old.optJSONArray("folders"), folders);
            fromJson(old.optJSONArray("todos"), todos);
            fromJson(old.optJSONArray("lists"), lists);
            fromJson(old.optJSONArray("diaries"), diaries);
        }

        // An envelope with app name, format version 2, export time and the five item arrays.
        JSONObject data = new JSONObject();
        data.put("app", "xNotes");
        data.put("version", 2);
        data.put("exportedAt", System.currentTimeMillis());
        data.put("notes", toJson(notes));
        data.put("folders", toJson(folders));
        data.put("todos", toJson(todos));
        data.put("lists", toJson(lists));
        data.put("diaries", toJson(diaries));
        // The text returned by XNotesBackupManager.createPlainBackup is encoded as UTF-8; these
        // same bytes are what both the local write and the cloud upload use.
        String json = XNotesBackupManager.createPlainBackup(context, data.toString());
        return json.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes the same twelve keys per item that fromJson reads back, so the two stay symmetric.
     */
    static JSONArray toJson(ArrayList<XNotesItem> items) throws JSONException {
        JSONArray arr = new JSONArray();
        for (XNotesItem it : items) {
            JSONObject o = new JSONObject();
            o.put("id", it.id);
            o.put("title", it.title);
            o.put("body", it.body);
            o.put("type", it.type);
            o.put("done", it.done);
            o.put("time", it.time);
            o.put("folderId", it.folderId);
            o.put("archived", it.archived);
            o.put("trashed", it.trashed);
            o.put("pinned", it.pinned);
            o.put("folderColor", it.folderColor);
            o.put("folderStyle", it.folderStyle);
            arr.put(o);
        }
        return arr;
    }

    /**
     * A null array adds nothing. Missing keys become 0, "" or false, with folderColor 0 and
     * folderStyle "classic". An element that is not an object makes getJSONObject throw, and that
     * exception propagates out of createBackupBytes.
     */
    static void fromJson(JSONArray arr, ArrayList<XNotesItem> out) throws JSONException {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            XNotesItem it = new XNotesItem(
                    o.optLong("id"),
                    o.optString("title"),
                    o.optString("body"),
                    o.optString("type"),
                    o.optBoolean("done"),
                    o.optLong("time"),
                    o.optLong("folderId", 0L),
                    o.optBoolean("archived"),
                    o.optBoolean("trashed"),
                    o.optBoolean("pinned"));
            it.folderColor = o.optInt("folderColor", 0);
            it.folderStyle = o.optString("folderStyle", "classic");
            out.add(it);
        }
    }

    /**
     * Locale.US keeps the digits ASCII, so these names always match AUTO_BACKUP_NAME. The stamp
     * uses the device's default time zone and has one-second resolution.
     */
    private static String autoBackupFileName() {
        return "Auto_Backup_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
                .format(new Date()) + ".xnotes";
    }

    /**
     * The "Backup_" prefix never matches AUTO_BACKUP_NAME, so files with this name are left out of
     * automatic pruning.
     */
    static String defaultBackupFileName() {
        return "Backup_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())
                .format(new Date()) + ".xnotes";
    }

    /**
     * Returns the same flag for every call, and every PendingIntent built here, in both schedule
     * and cancel, uses it.
     */
    static int immutableFlag() {
        return PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * Holds the document id used for deletion, plus the name and last-modified time used for
     * sorting.
     */
    private static final class LocalBackupFile {
        final String documentId;
        final String name;
        final long modified;

        LocalBackupFile(String documentId, String name, long modified) {
            this.documentId = documentId;
            this.name = name;
            this.modified = modified;
        }
    }
}
