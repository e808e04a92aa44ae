/*
 * Builds the backup page's cards into activity.content and handles what the document pickers and
 * the Google sign-in it starts send back. Every button passes through pro, which checks the
 * paywall, and then guard, which checks the app lock, before its action runs. Local backups and
 * exports both serialize the JSON that automatic backups write, then wrap it as plain or encrypted
 * text. Restores from a file and from Drive both go through restoreRaw and then restoreJson, which
 * counts the items, asks for confirmation and then replaces the activity's five item lists.
 * Automatic-backup settings live in prefs under an "auto_backup_" or "cloud_auto_backup_" prefix,
 * and setAuto writes them before it schedules.
 */
package com.quavavio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "Backup & restore" page: local backup, export, restore, automatic backup and Google Drive.
 * Every action is Pro and runs behind the app lock scope given for it.
 */
final class XNotesBackupPage {
    /**
     * These codes stay consecutive because onActivityResult claims a result only by checking that
     * its code lies between REQ_BACKUP_FOLDER and REQ_DRIVE_SIGN_IN; a code outside 8810..8814
     * would be passed on unhandled.
     */
    static final int REQ_BACKUP_FOLDER = 8810;
    static final int REQ_EXPORT = 8811;
    static final int REQ_RESTORE = 8812;
    static final int REQ_AUTO_FOLDER = 8813;
    static final int REQ_DRIVE_SIGN_IN = 8814;

    /**
     * MODES[i] is the value stored in prefs and MODE_LABELS[i] is its button text, so both arrays
     * need the same length and order, since autoControls walks them with one index.
     */
    private static final String[] MODES = {"off", "daily", "weekly", "monthly"};
    private static final String[] MODE_LABELS = {"Off", "Daily", "Weekly", "Monthly"};
    /**
     * The same keys, in the same order, that XNotesAutoBackupReceiver.createBackupBytes writes.
     */
    private static final String[] LIST_KEYS = {"notes", "folders", "todos", "lists", "diaries"};

    private final MainActivityCore activity;
    /**
     * Backup text built before the "create document" picker opens, written when it returns.
     */
    private String pendingExport;

    /**
     * The step that receives the finished backup text; it may throw, and withBackup turns any
     * exception into a "Backup failed" dialog.
     */
    private interface Work { void run(String value) throws Exception; }

    XNotesBackupPage(MainActivityCore activity) {
        this.activity = activity;
    }

    /**
     * Appends cards to activity.content without clearing it. When Drive is not connected it stops
     * after the Connect button, and without Pro it stops after the Drive buttons, so the storage
     * line and the cloud list only appear for a connected Pro user.
     */
    void render() {
        if (activity.content == null) return;
        // card always adds the title first, so child 0 is the title TextView being enlarged here.
        LinearLayout header = card("Backup & restore", "Keep a copy of your notes, tasks, lists and diary entries with their attachments, and restore it on this or another device.");
        ((TextView) header.getChildAt(0)).setTextSize(18);

        sectionTitle("Local Backup");
        LinearLayout local = card("Backup folder", folderLabel("backup_tree_uri"));
        local.addView(row(
                button("Choose folder", false, () -> pro("backup_action", () -> pickFolder(REQ_BACKUP_FOLDER))),
                button("Back up now", false, () -> pro("backup_action", this::backupNow))));
        LinearLayout export = card("Export", "Save a backup file to a place you choose.");
        export.addView(row(button("Export", false, () -> pro("export", this::export))));
        LinearLayout restore = card("Restore", "Replace all items with the contents of a backup file.");
        restore.addView(row(button("Restore from file", false, () -> pro("backup_action", () ->
                activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_RESTORE)))));

        sectionTitle("Automatic Backup");
        LinearLayout auto = card("Automatic local backup", "Folder: " + folderLabel("auto_backup_tree_uri"));
        autoControls(auto, false);
        auto.addView(row(
                button("Choose folder", false, () -> pro("backup_action", () -> pickFolder(REQ_AUTO_FOLDER))),
                button("Run now", false, () -> pro("backup_action", () -> {
                    XNotesAutoBackupReceiver.runNow(activity, false);
                    toast("Automatic backup started");
                }))));
        status(auto, false);

        sectionTitle("Google Drive");
        boolean connected = XNotesDriveBackup.isConnected(activity);
        LinearLayout drive = card("Google Drive", connected ? "Connected as " + XNotesDriveBackup.accountLabel(activity) : "Not connected");
        // This card is created before the connection check, so the automatic cloud settings show
        // even while Drive is disconnected.
        LinearLayout cloudAuto = card("Automatic cloud backup", "Uploads a backup to Google Drive and keeps the five newest automatic ones.");
        autoControls(cloudAuto, true);
        status(cloudAuto, true);
        if (!connected) {
            drive.addView(row(button("Connect", false, () -> pro("backup_action", () ->
                    activity.startActivityForResult(XNotesDriveBackup.client(activity).getSignInIntent(), REQ_DRIVE_SIGN_IN)))));
            return;
        }
        drive.addView(row(
                button("Back up now", false, () -> pro("backup_action", this::driveBackupNow)),
                button("Disconnect", false, () -> guard("backup_action", () ->
                        XNotesDriveBackup.disconnect(activity, () -> activity.runOnUiThread(activity::render))))));
        if (!hasPro()) return;

        TextView space = activity.tv("Checking storage…", 12, activity.muted, false);
        space.setPadding(0, activity.dp(8), 0, 0);
        drive.addView(space);
        // Both Drive callbacks are wrapped in runOnUiThread before they touch views. The storage
        // text shows "used of … (… free)" only when the account reports a known limit, and "used"
        // alone otherwise.
        XNotesDriveBackup.space(activity, (s, e) -> activity.runOnUiThread(() -> space.setText(e != null
                ? XNotesDriveBackup.friendlyError(e)
                : s.hasKnownLimit()
                        ? "Google storage: " + size(s.usage) + " used of " + size(s.limit) + " (" + size(s.available()) + " free)"
                        : "Google storage: " + size(s.usage) + " used")));

        // "Loading…" is the card's description view at index 1, which cloudList later overwrites
        // with the count or an error.
        LinearLayout list = card("Cloud backups", "Loading…");
        XNotesDriveBackup.list(activity, (files, e) -> activity.runOnUiThread(() -> cloudList(list, files, e)));
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true for every code in its range, even when nothing is done, so the caller knows
        // the result was handled here; any other code gives false.
        if (requestCode < REQ_BACKUP_FOLDER || requestCode > REQ_DRIVE_SIGN_IN) return false;
        if (requestCode == REQ_DRIVE_SIGN_IN) {
            // Sign-in data is handed to GoogleSignIn; the page is re-rendered after both success
            // and failure so the Drive section shows the new state.
            if (data == null) return true;
            GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener(task -> activity.runOnUiThread(() -> {
                if (task.isSuccessful()) toast("Google Drive connected");
                else error("Google Drive", XNotesDriveBackup.friendlyError(task.getException()));
                activity.render();
            }));
            return true;
        }
        // The pending export is taken and cleared before anything else, so a cancelled picker or
        // any other result cannot leave old backup text behind for a later export.
        String export = pendingExport;
        pendingExport = null;
        // A cancelled picker or a missing URI ends here with nothing changed.
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) return true;
        if (requestCode == REQ_BACKUP_FOLDER || requestCode == REQ_AUTO_FOLDER) {
            try {
                // Taking a persistable grant keeps access to the chosen tree after the app
                // restarts; if the grant fails, the exception is swallowed and the URI is still
                // saved.
                activity.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException ignored) {
            }
            // The request code picks which folder pref is written: the one for manual backups or
            // the one for automatic backups.
            activity.prefs.edit().putString(requestCode == REQ_BACKUP_FOLDER ? "backup_tree_uri" : "auto_backup_tree_uri", uri.toString()).apply();
            activity.render();
        } else if (requestCode == REQ_EXPORT) {
            // Without pending text there is nothing to write, so the chosen document is left as
            // the picker created it.
            if (export == null) return true;
            try {
                write(uri, export);
                toast("Backup exported");
            } catch (Exception e) {
                error("Export failed", message(e));
            }
        } else if (requestCode == REQ_RESTORE) {
            try {
                restoreRaw(read(uri));
            } catch (Exception e) {
                error("Restore failed", message(e));
            }
        }
        return true;
    }

    private boolean hasPro() {
        // Counts as no Pro when there is no paywall object.
        return activity.paywall != null && activity.paywall.hasPro();
    }

    /**
     * Backup features are Pro: without it the paywall opens instead of the action.
     */
    private void pro(String scope, Runnable action) {
        if (!hasPro()) {
            // With no paywall object, the action is simply dropped.
            if (activity.paywall != null) activity.paywall.show();
            return;
        }
        guard(scope, action);
    }

    private void guard(String scope, Runnable action) {
        // When the lock demands an unlock for this scope, the action is handed to authenticate
        // instead of running at once.
        if (activity.lock != null && activity.lock.requiresUnlockFor(scope)) activity.lock.authenticate(action);
        else action.run();
    }

    private void pickFolder(int requestCode) {
        // The persistable flag is requested here so that takePersistableUriPermission in
        // onActivityResult can keep the grant.
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), requestCode);
    }

    private void backupNow() {
        String tree = activity.prefs.getString("backup_tree_uri", "");
        // With no folder saved, this opens the folder picker instead of backing up, so the user
        // has to press "Back up now" again after choosing.
        if (tree == null || tree.isEmpty()) {
            toast("Choose a backup folder first");
            pickFolder(REQ_BACKUP_FOLDER);
            return;
        }
        withBackup("Back up now", "Back up", content -> {
            Uri treeUri = Uri.parse(tree);
            // The backup file is created in the root document of the saved tree, under the default
            // backup file name.
            Uri parent = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
            Uri file = DocumentsContract.createDocument(activity.getContentResolver(), parent,
                    "application/octet-stream", XNotesAutoBackupReceiver.defaultBackupFileName());
            // This exception reaches withBackup's catch, and message() shows its text in the
            // "Backup failed" dialog.
            if (file == null) throw new IOException("Could not create the backup file in the chosen folder");
            write(file, content);
            toast("Backup saved");
        });
    }

    private void export() {
        withBackup("Export backup", "Export", content -> {
            // Kept in a field because the text is only written once REQ_EXPORT returns with the
            // document the user created.
            pendingExport = content;
            activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/octet-stream")
                    .putExtra(Intent.EXTRA_TITLE, XNotesAutoBackupReceiver.defaultBackupFileName()), REQ_EXPORT);
        });
    }

    /**
     * Asks an optional password, then builds the backup text from the same JSON that automatic
     * backups write: blank gives a plain backup, anything else an encrypted one (the manager
     * refuses fewer than 6 characters with its own message).
     */
    private void withBackup(String title, String okLabel, Work work) {
        EditText input = passwordField("Password (optional, at least 6 characters)");
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage("Leave the password empty for an unencrypted backup.")
                .setView(input)
                .setPositiveButton(okLabel, (d, w) -> {
                    // Only the emptiness test trims the password: "   " gives a plain backup,
                    // while " abc1234" is passed with its spaces kept.
                    String password = input.getText().toString();
                    try {
                        String json = new String(XNotesAutoBackupReceiver.createBackupBytes(activity), StandardCharsets.UTF_8);
                        work.run(password.trim().isEmpty()
                                ? XNotesBackupManager.createPlainBackup(activity, json)
                                : XNotesBackupManager.createEncryptedBackup(activity, json, password));
                    } catch (Exception e) {
                        error("Backup failed", message(e));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void driveBackupNow() {
        byte[] data;
        try {
            // The raw createBackupBytes output is uploaded as it is, with no password step such as
            // withBackup offers.
            data = XNotesAutoBackupReceiver.createBackupBytes(activity);
        } catch (Exception e) {
            error("Backup failed", message(e));
            return;
        }
        toast("Uploading backup…");
        XNotesDriveBackup.upload(activity, XNotesAutoBackupReceiver.defaultBackupFileName(), data, (file, e) -> activity.runOnUiThread(() -> {
            if (e != null) {
                error("Google Drive", XNotesDriveBackup.friendlyError(e));
                return;
            }
            toast("Backup uploaded to Google Drive");
            activity.render();
        }));
    }

    private void cloudList(LinearLayout list, List<XNotesDriveBackup.CloudFile> files, Exception error) {
        // Index 1 is the description TextView that card adds right after the title.
        TextView summary = (TextView) list.getChildAt(1);
        if (error != null) {
            summary.setText(XNotesDriveBackup.friendlyError(error));
            return;
        }
        // A null list shows "No cloud backups yet." and returns before the loop, just like an
        // empty one leaves the loop with nothing to add.
        summary.setText(files == null || files.isEmpty() ? "No cloud backups yet." : files.size() + " backups in Google Drive");
        if (files == null) return;
        for (XNotesDriveBackup.CloudFile file : files) {
            TextView name = activity.tv(file.name, 14, activity.text, true);
            name.setPadding(0, activity.dp(10), 0, 0);
            list.addView(name);
            // The date part is added only for a positive modified time, for example "1.2 MB  •  "
            // followed by the formatted date.
            list.addView(activity.tv(size(file.size) + (file.modified > 0L ? "  •  " + date(file.modified) : ""), 12, activity.muted, false));
            list.addView(row(
                    button("Restore", false, () -> pro("backup_action", () ->
                            XNotesDriveBackup.download(activity, file.id, (bytes, e) -> activity.runOnUiThread(() -> {
                                if (e != null) error("Google Drive", XNotesDriveBackup.friendlyError(e));
                                else restoreRaw(new String(bytes, StandardCharsets.UTF_8));
                            })))),
                    button("Delete", false, () -> pro("backup_action", () -> new AlertDialog.Builder(activity)
                            .setTitle("Delete cloud backup?")
                            .setMessage(file.name + " will be removed from Google Drive.")
                            .setPositiveButton("Delete", (d, w) -> XNotesDriveBackup.delete(activity, file.id, (ok, e) -> activity.runOnUiThread(() -> {
                                if (e != null) {
                                    error("Google Drive", XNotesDriveBackup.friendlyError(e));
                                    return;
                                }
                                toast("Cloud backup deleted");
                                activity.render();
                            })))
                            .setNegativeButton("Cancel", null)
                            .show()))));
        }
    }

    /**
     * One restore path for files and cloud downloads. Nothing changes until the confirmation.
     */
    private void restoreRaw(String raw) {
        // Plain backups go straight to restoreJson; encrypted ones first ask for the password, and
        // a wrong one shows the GeneralSecurityException text from message().
        if (!XNotesBackupManager.isEncrypted(raw)) {
            try {
                restoreJson(XNotesBackupManager.readPlainBackup(raw));
            } catch (Exception e) {
                error("Restore failed", message(e));
            }
            return;
        }
        EditText input = passwordField("Backup password");
        new AlertDialog.Builder(activity)
                .setTitle("Encrypted backup")
                .setMessage("Enter the password used for this backup.")
                .setView(input)
                .setPositiveButton("Restore", (d, w) -> {
                    try {
                        restoreJson(XNotesBackupManager.decryptToJson(raw, input.getText().toString()));
                    } catch (Exception e) {
                        error("Restore failed", message(e));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void restoreJson(JSONObject root) throws Exception {
        boolean any = false;
        // At least one of the five keys must hold an array, otherwise the JSONException becomes
        // "This file is not a valid xNotes backup." Keys that are missing just count as no items.
        for (String key : LIST_KEYS) any |= root.optJSONArray(key) != null;
        if (!any) throw new JSONException("no item lists");
        int total = 0;
        for (String key : LIST_KEYS) {
            ArrayList<XNotesItem> items = new ArrayList<>();
            XNotesAutoBackupReceiver.fromJson(root.optJSONArray(key), items);
            total += items.size();
        }
        new AlertDialog.Builder(activity)
                .setTitle("Restore backup?")
                .setMessage("This replaces all current notes, folders, tasks, lists and diary entries with the " + total + " items in the backup.")
                .setPositiveButton("Restore", (d, w) -> {
                    // Every list is built in full before any current list is cleared, so a failure
                    // in preparing attachments or parsing leaves the current data as it was.
                    ArrayList<ArrayList<XNotesItem>> restored = new ArrayList<>();
                    try {
                        // Attachment files are written only once the restore is confirmed.
                        JSONObject prepared = XNotesBackupManager.prepareRestoreWithAttachments(activity, root);
                        for (String key : LIST_KEYS) {
                            ArrayList<XNotesItem> items = new ArrayList<>();
                            XNotesAutoBackupReceiver.fromJson(prepared.optJSONArray(key), items);
                            // Every restored body is passed through restorePortableCredentials
                            // before it is stored.
                            for (XNotesItem item : items) item.body = XNotesBackupManager.restorePortableCredentials(item.body);
                            restored.add(items);
                        }
                    } catch (Exception e) {
                        error("Restore failed", message(e));
                        return;
                    }
                    replace(activity.notes, restored.get(0));
                    replace(activity.folders, restored.get(1));
                    replace(activity.todos, restored.get(2));
                    replace(activity.lists, restored.get(3));
                    replace(activity.diaries, restored.get(4));
                    // save runs after all five lists are replaced, so the stored data never holds
                    // a mix of old and new lists.
                    activity.save();
                    activity.render();
                    toast("Backup restored");
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static void replace(ArrayList<XNotesItem> target, ArrayList<XNotesItem> items) {
        // Clears and refills the existing list object instead of assigning a new one, so any code
        // that holds a reference to activity.notes or the other lists sees the restored items.
        target.clear();
        target.addAll(items);
    }

    /**
     * Mode choices and time for automatic backup. The receiver reads the same prefs when it
     * reschedules, so they are stored before schedule runs.
     */
    private void autoControls(LinearLayout card, boolean cloud) {
        // Defaults are "off" at 02:00 when nothing has been stored yet.
        String prefix = cloud ? "cloud_auto_backup_" : "auto_backup_";
        String mode = activity.prefs.getString(prefix + "mode", "off");
        int hour = activity.prefs.getInt(prefix + "hour", 2);
        int minute = activity.prefs.getInt(prefix + "minute", 0);
        TextView[] choices = new TextView[MODES.length];
        for (int i = 0; i < MODES.length; i++) {
            String value = MODES[i];
            // Each choice captures the hour and minute read at render time; the button whose value
            // equals the stored mode is drawn as selected.
            choices[i] = button(MODE_LABELS[i], value.equals(mode), () -> pro("backup_action", () -> setAuto(cloud, value, hour, minute)));
        }
        card.addView(row(choices));
        // The time picker reads the mode from prefs when the time is set, so it keeps whatever
        // mode is stored at that moment; the label pads to two digits, so hour 2 and minute 0 read
        // "Time 02:00".
        card.addView(row(button("Time " + String.format(Locale.getDefault(), "%02d:%02d", hour, minute), false, () -> pro("backup_action", () ->
                new TimePickerDialog(activity, (view, h, m) -> setAuto(cloud, activity.prefs.getString(prefix + "mode", "off"), h, m),
                        hour, minute, android.text.format.DateFormat.is24HourFormat(activity)).show()))));
    }

    private void setAuto(boolean cloud, String mode, int hour, int minute) {
        String prefix = cloud ? "cloud_auto_backup_" : "auto_backup_";
        // All three values are stored with apply before schedule is called, then the page
        // re-renders to show the new selection and time.
        activity.prefs.edit().putString(prefix + "mode", mode).putInt(prefix + "hour", hour).putInt(prefix + "minute", minute).apply();
        XNotesAutoBackupReceiver.schedule(activity, cloud, mode, hour, minute);
        activity.render();
    }

    /**
     * The status texts the receiver writes after each run.
     */
    private void status(LinearLayout card, boolean cloud) {
        // The cloud status prefix "cloud_backup_" differs from the settings prefix
        // "cloud_auto_backup_", while local status and settings both use "auto_backup_".
        String prefix = cloud ? "cloud_backup_" : "auto_backup_";
        long last = activity.prefs.getLong(prefix + "last_success_time", 0L);
        TextView t = activity.tv(last > 0L ? "Last automatic backup: " + date(last) : "No automatic backup yet", 12, activity.muted, false);
        t.setPadding(0, activity.dp(8), 0, 0);
        card.addView(t);
        // The warning line comes before the failure line; empty or missing texts are skipped, so a
        // clean run shows only the last-success line.
        for (String key : new String[]{prefix + "warning", prefix + "failure"}) {
            String text = activity.prefs.getString(key, "");
            if (text == null || text.isEmpty()) continue;
            TextView w = activity.tv(text, 12, activity.orange, true);
            w.setPadding(0, activity.dp(4), 0, 0);
            card.addView(w);
        }
    }

    private String folderLabel(String key) {
        String value = activity.prefs.getString(key, "");
        if (value == null || value.isEmpty()) return "No folder chosen";
        try {
            // The tree's document id is shown as the folder label; if the saved string can't be
            // parsed as a tree URI, it is shown as it is.
            return DocumentsContract.getTreeDocumentId(Uri.parse(value));
        } catch (Exception e) {
            return value;
        }
    }

    private String read(Uri uri) throws Exception {
        // Reads the whole file into memory in 32 KiB chunks; a null stream from the resolver
        // becomes an IOException with a readable message.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Could not open the backup file");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[32 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private void write(Uri uri, String content) throws Exception {
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            if (out == null) throw new IOException("Could not write the backup file");
            // The whole backup is written as UTF-8 in one call; try-with-resources closes the
            // stream after the flush.
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private static String message(Exception e) {
        // Crypto failures and malformed JSON get fixed texts; any other exception shows its own
        // message, or a generic line when that message is null or blank.
        if (e instanceof GeneralSecurityException) return "Wrong password, or the backup file is damaged.";
        if (e instanceof JSONException) return "This file is not a valid xNotes backup.";
        String m = e.getMessage();
        return m == null || m.trim().isEmpty() ? "Something went wrong. Please try again." : m;
    }

    private void error(String title, String message) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    private String size(long bytes) {
        // Formatted with the device locale and short units, for example "1.2 MB".
        return Formatter.formatShortFileSize(activity, bytes);
    }

    private static String date(long millis) {
        // Medium date with short time in the default locale.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
    }

    private EditText passwordField(String hint) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setSingleLine(true);
        // The password variation hides the typed characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTextColor(activity.text);
        input.setHintTextColor(activity.muted);
        input.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
        return input;
    }

    private void sectionTitle(String s) {
        TextView t = activity.tv(s, 13, activity.muted, true);
        t.setPadding(activity.dp(2), activity.dp(11), 0, activity.dp(6));
        activity.content.addView(t);
    }

    /**
     * A card with a title and a muted line, added to the page; controls are added below them.
     */
    private LinearLayout card(String title, String desc) {
        // The card is added to activity.content as soon as it is built, so the order of card calls
        // in render is the order on the page.
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(activity.cardBg());
        c.setPadding(activity.dp(12), activity.dp(11), activity.dp(12), activity.dp(12));
        c.addView(activity.tv(title, 15, activity.text, true));
        TextView d = activity.tv(desc, 12, activity.muted, false);
        d.setPadding(0, activity.dp(4), 0, 0);
        c.addView(d);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, activity.dp(7));
        activity.content.addView(c, lp);
        return c;
    }

    private LinearLayout row(TextView... buttons) {
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setPadding(0, activity.dp(9), 0, 0);
        for (TextView b : buttons) r.addView(b);
        return r;
    }

    private TextView button(String label, boolean selected, Runnable click) {
        // A width of 0 with weight 1 makes all buttons in a row share its width equally; a
        // selected button is filled with the primary colour and has white text.
        TextView b = activity.tv(label, 12, selected ? Color.WHITE : activity.text, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
        b.setBackground(activity.round(selected ? activity.primary : Color.rgb(244, 246, 250), activity.dp(14), selected ? activity.primary : activity.line, 1));
        b.setOnClickListener(v -> click.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, activity.dp(36), 1);
        lp.setMargins(activity.dp(2), 0, activity.dp(2), 0);
        b.setLayoutParams(lp);
        return b;
    }
}
