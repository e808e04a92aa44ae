/*
 * Provides an Activity base with helpers for an HTML note editor page, plus the dialogs for the
 * page's password cards. The text helpers turn text into JavaScript string literals, decode values
 * returned by evaluateJavascript, and count words and characters. The attachment helpers find a
 * file's display name and open attachments stored in the "xnotes_attachments" folder, which is
 * also the base URL of editor pages. The card dialogs collect fields, encrypt the password through
 * CredentialCrypto, and then call XNotesRichEditor methods that insert, update, move, rename or
 * remove cards.
 */
package com.quavavio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The activity base that owns XNotesRichEditor: the helpers its page needs and the password card
 * dialogs that the page's buttons open.
 */
class NotesEditorCore extends Activity {
    /**
     * Opaque ARGB colours for the dialog fields' text and hints and for the "Show password"
     * checkbox text.
     */
    private static final int TEXT = 0xff1f2937, HINT = 0xff9ca3af;

    /** A double-quoted JavaScript string literal for any text; null gives "". */
    String jsString(String value) {
        String s = value == null ? "" : value;
        // The 16 extra characters leave some room for escapes, so short strings seldom need the
        // builder to grow.
        StringBuilder out = new StringBuilder(s.length() + 16).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c == '\n') out.append("\\n");
            else if (c == '\r') out.append("\\r");
            else if (c == '\t') out.append("\\t");
            else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\'' || (c >= 0x7f && c <= 0x9f)
                    || c == '\u2028' || c == '\u2029' || Character.isSurrogate(c)) {
                out.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
            } else out.append(c);
        }
        return out.append('"').toString();
    }

    /** The value evaluateJavascript hands back: a JSON string is decoded, null or "null" gives "". */
    String fromJsResult(String value) {
        // "undefined" is treated like null, so a script that returns nothing gives an empty
        // string.
        if (value == null || value.equals("null") || value.equals("undefined")) return "";
        try {
            // nextValue reads one JSON value, so a quoted result such as "\"a\\nb\"" comes back as
            // a, a newline and b, with its escapes decoded.
            Object parsed = new JSONTokener(value).nextValue();
            if (parsed instanceof String) return (String) parsed;
            if (parsed == JSONObject.NULL) return "";
        } catch (Exception ignored) {
        }
        // Numbers, booleans, objects and text that does not parse are returned as raw text, for
        // example "42" or "true".
        return value;
    }

    /**
     * Uses the attribute escaper, so body text and attribute values are escaped alike.
     */
    String escapeHtml(String text) {
        return XNotesEditorHtml.escapeHtmlAttr(text);
    }

    String escapeHtmlAttr(String text) {
        return XNotesEditorHtml.escapeHtmlAttr(text);
    }

    /** The base URL of editor pages: the attachment folder, so its file:// attachments load. */
    String editorBaseUrl() {
        // The trailing slash matters: without it, relative names would resolve against the
        // folder's parent instead of the folder itself.
        return Uri.fromFile(new File(getFilesDir(), "xnotes_attachments")).toString() + "/";
    }

    /** "12 words · 68 characters"; characters are code points, line breaks not counted. */
    String noteStats(String plainText) {
        // No-break and zero-width spaces become plain spaces, so they separate words and are
        // removed by trim at either end.
        String text = plainText == null ? "" : plainText.replace('\u00a0', ' ').replace('\u200b', ' ').trim();
        // The empty check is needed because "".split gives one empty element. For "hello
        // world\nagain", the split gives 3 words.
        int words = text.isEmpty() ? 0 : text.split("\\s+").length;
        // Only CR and LF are removed, so spaces and tabs still count as characters.
        String chars = text.replaceAll("[\\r\\n]", "");
        // Counts code points, so an emoji stored as a surrogate pair counts as 1, not 2.
        int count = chars.codePointCount(0, chars.length());
        // For a single word of five letters, this gives "1 word · 5 characters".
        return words + (words == 1 ? " word · " : " words · ") + count + (count == 1 ? " character" : " characters");
    }

    /** The file name the provider reports, else the last path segment, else "attachment". */
    String displayName(Uri uri) {
        String name = null;
        if (uri == null) return "attachment";
        // try-with-resources closes the cursor. A provider that refuses the query, or a Uri with
        // no provider, lands in the empty catch and falls through to the path segment.
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) name = c.getString(0);
        } catch (Exception ignored) {
        }
        if (name == null || name.trim().isEmpty()) name = uri.getLastPathSegment();
        // Keeps only the text after the last '/', because a decoded segment may still hold
        // slashes: "folder/report.pdf" becomes "report.pdf".
        if (name != null) name = name.substring(name.lastIndexOf('/') + 1).trim();
        return name == null || name.isEmpty() ? "attachment" : name;
    }

    /**
     * Opens an attachment with ACTION_VIEW and read permission. A file in the app's attachment
     * folder is shared through androidx FileProvider (authority: package + ".fileprovider");
     * a Toast says so when nothing can open it.
     */
    void openNoteAttachment(String value) {
        if (value == null || value.trim().isEmpty()) return;
        try {
            Uri uri = Uri.parse(value.trim());
            String type = null;
            if ("file".equals(uri.getScheme())) {
                // Canonical paths resolve ".." and symbolic links before the folder check, so the
                // check sees where the file really is.
                File file = new File(uri.getPath() == null ? "" : uri.getPath()).getCanonicalFile();
                File dir = new File(getFilesDir(), "xnotes_attachments").getCanonicalFile();
                // Appending the separator means a sibling folder such as "xnotes_attachments_old"
                // does not pass the prefix test. Paths outside the folder and missing files both
                // get the "missing" toast.
                if (!file.getPath().startsWith(dir.getPath() + File.separator) || !file.isFile()) {
                    Toast.makeText(this, "This attachment is missing", Toast.LENGTH_SHORT).show();
                    return;
                }
                String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
                try {
                    // The authority must match a FileProvider declared in the manifest. The call
                    // throws IllegalArgumentException when the file lies outside that provider's
                    // configured paths.
                    uri = androidx.core.content.FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                } catch (IllegalArgumentException noProvider) {
                    // No FileProvider declared: the file Uri is tried as it is.
                }
            }
            if (type == null && "content".equals(uri.getScheme())) type = getContentResolver().getType(uri);
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(uri, type == null ? "*/*" : type);
            // The read grant lets the receiving app open a content Uri that it has no permission
            // for on its own.
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(view);
        } catch (Exception e) {
            // Catches ActivityNotFoundException when no app matches, and IOException from
            // getCanonicalFile.
            Toast.makeText(this, "No app can open this attachment", Toast.LENGTH_SHORT).show();
        }
    }

    /** Insert tab "Password": asks title, website, username, password and group, then inserts a card. */
    void newCredentialDialog(XNotesRichEditor editor) {
        // A null oldPayload makes the dialog insert a new card; the empty strings leave the fields
        // blank.
        credentialDialog(editor, "New password", "", "", "", "", "", null);
    }

    void addCredentialToGroup(XNotesRichEditor editor, String credentialGroup) {
        // Prefills the group field, so the card lands in that group unless the user edits it.
        credentialDialog(editor, "Add password", "", "", "", "", credentialGroup, null);
    }

    /** password is normally "" (the page holds none): the payload is decrypted to fill the field. */
    void editCredentialDialog(XNotesRichEditor editor, String payload, String title, String username,
                              String password, String website, String credentialGroup) {
        // The decrypted text is also used later as the "unchanged" reference: saving the same
        // password keeps the old payload.
        String current = password == null || password.isEmpty() ? CredentialCrypto.decrypt(this, payload) : password;
        credentialDialog(editor, "Edit password", title, website, username, current, credentialGroup, payload);
    }

    /**
     * One dialog for new and edited cards. An empty title or password is refused with a Toast and
     * the dialog stays open. oldPayload null inserts a card, else the card holding it is replaced,
     * keeping the payload when the password is unchanged.
     */
    private void credentialDialog(XNotesRichEditor editor, String heading, String title, String website,
                                  String username, String password, String group, String oldPayload) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        EditText titleIn = field(box, "Title", title, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        EditText siteIn = field(box, "Website (optional)", website, InputType.TYPE_TEXT_VARIATION_URI);
        EditText userIn = field(box, "Username or email", username, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Starts masked; the checkbox below switches between the masked and visible password
        // variations.
        EditText passIn = field(box, "Password", password, InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CheckBox show = new CheckBox(this);
        show.setText("Show password");
        show.setTextColor(TEXT);
        show.setOnCheckedChangeListener((b, on) -> {
            // The class bit must be set together with the variation. Changing the input type moves
            // the cursor, so the next line puts it back at the end.
            passIn.setInputType(InputType.TYPE_CLASS_TEXT | (on ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    : InputType.TYPE_TEXT_VARIATION_PASSWORD));
            passIn.setSelection(passIn.getText().length());
        });
        box.addView(show);
        EditText groupIn = field(box, "Group (optional)", group, InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        // Save gets a null listener here, because the default listener would dismiss the dialog
        // before validation can run. The real listener is attached once the dialog is shown, since
        // getButton returns null until then.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(heading).setView(scroll)
                .setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The password is not trimmed, so leading and trailing spaces stay part of it; every
            // other field is trimmed.
            String t = titleIn.getText().toString().trim(), p = passIn.getText().toString();
            String site = siteIn.getText().toString().trim(), user = userIn.getText().toString().trim();
            String g = groupIn.getText().toString().trim();
            if (t.isEmpty() || p.isEmpty()) {
                Toast.makeText(this, t.isEmpty() ? "Enter a title" : "Enter a password", Toast.LENGTH_SHORT).show();
                (t.isEmpty() ? titleIn : passIn).requestFocus();
                return;
            }
            String cipher = oldPayload;
            // Encrypts for a new card or a changed password. An edit that keeps the password
            // reuses oldPayload, and the equals check below then picks the plain update.
            if (oldPayload == null || !p.equals(password)) {
                try {
                    cipher = CredentialCrypto.encrypt(this, p);
                } catch (RuntimeException e) {
                    // Returns without dismissing, so the user's input stays in the dialog.
                    Toast.makeText(this, "Could not encrypt the password", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (oldPayload == null) {
                editor.insertCredentialCard(t, site, user, cipher, g);
            } else if (cipher.equals(oldPayload)) {
                editor.updateCredentialCard(oldPayload, t, site, user, g);
            } else {
                // A re-encrypted password is passed as a one-element accounts array of username
                // and cipher, along with an extra "" argument.
                JSONObject account = new JSONObject();
                try {
                    // JSONObject.put declares a checked JSONException, which the empty catch
                    // absorbs.
                    account.put("username", user).put("cipher", cipher);
                } catch (Exception ignored) {
                }
                editor.updateCredentialCard(oldPayload, t, site, new JSONArray().put(account), g, "");
            }
            // Dismisses only after the editor call, so a rejected input never closes the dialog.
            dialog.dismiss();
        }));
        dialog.show();
    }

    /** Moves to newGroup when given, else lets the user pick another group, no group, or a new one. */
    void moveCredentialDialog(XNotesRichEditor editor, String payload, String title, String username,
                              String password, String website, String oldGroup, String newGroup) {
        // A group given by the caller is applied directly, with no dialog.
        if (newGroup != null && !newGroup.trim().isEmpty()) {
            editor.updateCredentialCard(payload, title, website, username, newGroup.trim());
            return;
        }
        String from = oldGroup == null ? "" : oldGroup.trim();
        // The group list arrives through a callback, and the choice dialog is built inside it.
        editor.getCredentialGroups(groups -> {
            ArrayList<String> choices = new ArrayList<>();
            // Leaves out the card's current group, ignoring case.
            for (String g : groups) if (!g.equalsIgnoreCase(from)) choices.add(g);
            // Example: with groups [Work, Home] and from "Work", choices are [Home, No group, New
            // group…] and noGroup is 1. When the card has no group, noGroup is -1 and "No group"
            // is not offered.
            int noGroup = from.isEmpty() ? -1 : choices.size();
            if (noGroup >= 0) choices.add("No group");
            choices.add("New group…");
            new AlertDialog.Builder(this).setTitle("Move to group")
                    .setItems(choices.toArray(new String[0]), (d, which) -> {
                        // The last item is always "New group…", which asks for a name before
                        // moving the card.
                        if (which == choices.size() - 1) {
                            askName("New group", "", name -> editor.updateCredentialCard(payload, title, website, username, name));
                        } else {
                            // Picking "No group" passes "", which moves the card out of its group.
                            editor.updateCredentialCard(payload, title, website, username, which == noGroup ? "" : choices.get(which));
                        }
                    })
                    .setNegativeButton("Cancel", null).show();
        });
    }

    void showCredentialGroupOptions(XNotesRichEditor editor, String credentialGroup) {
        // A null group is treated as "", and the dialog is titled "Passwords" in that case.
        String group = credentialGroup == null ? "" : credentialGroup.trim();
        new AlertDialog.Builder(this).setTitle(group.isEmpty() ? "Passwords" : group)
                .setItems(new String[]{"Add password", "Rename group", "Delete group"}, (d, which) -> {
                    // Index 0 adds, 1 renames and 2 asks for confirmation before deleting the
                    // group and its cards.
                    if (which == 0) addCredentialToGroup(editor, group);
                    else if (which == 1) askName("Rename group", group, name -> editor.renameCredentialGroup(group, name));
                    else new AlertDialog.Builder(this).setTitle("Delete group?")
                            .setMessage("“" + group + "” and every password in it will be removed from this note.")
                            .setPositiveButton("Delete", (x, y) -> editor.deleteCredentialGroup(group))
                            .setNegativeButton("Cancel", null).show();
                })
                .setNegativeButton("Cancel", null).show();
    }

    void deleteCredentialDialog(XNotesRichEditor editor, String payload) {
        // The card is removed by its payload, and only after the user confirms.
        new AlertDialog.Builder(this).setTitle("Delete password?")
                .setMessage("This password will be removed from the note.")
                .setPositiveButton("Delete", (d, w) -> editor.removeCredentialCard(payload))
                .setNegativeButton("Cancel", null).show();
    }

    /** Opens the website in a browser; a bare host gets https://. */
    void openCredentialWebsite(String website) {
        String site = website == null ? "" : website.trim();
        if (site.isEmpty()) {
            Toast.makeText(this, "No website saved", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!site.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) site = "https://" + site;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(site)));
        } catch (Exception e) {
            Toast.makeText(this, "No app can open this website", Toast.LENGTH_SHORT).show();
        }
    }

    /** Puts value on the clipboard (marked sensitive for "Password") and says so. */
    void copyCredentialValue(String label, String value) {
        if (value == null || value.isEmpty()) {
            // An empty value gets a different message when the label is "Password" than for other
            // fields.
            Toast.makeText(this, "Password".equals(label) ? "Could not read this password" : "Nothing to copy",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service, the method returns without any toast.
        if (clipboard == null) return;
        ClipData clip = ClipData.newPlainText(label, value);
        // ClipDescription.setExtras needs API 24. The sensitive flag asks the system to hide the
        // copied text in clipboard previews.
        if ("Password".equals(label) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(extras);
        }
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, label + " copied", Toast.LENGTH_SHORT).show();
    }

    /** A one-field dialog; an empty name is refused and the dialog stays open. */
    private void askName(String heading, String current, Consumer<String> done) {
        // Uses the same layout and field helpers as the credential dialog, with a single "Group
        // name" field.
        LinearLayout box = new LinearLayout(this);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        EditText input = field(box, "Group name", current, InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Selects the whole current name on focus, so when renaming, typing replaces it.
        input.setSelectAllOnFocus(true);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(heading).setView(box)
                .setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
        // Overrides the Save button after showing, as credentialDialog does, so an empty name
        // keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = input.getText().toString().trim();
            if (name.isEmpty()) {
                Toast.makeText(this, "Enter a group name", Toast.LENGTH_SHORT).show();
                return;
            }
            // Dismisses before calling done, so a dialog opened by the callback does not appear
            // under this one.
            dialog.dismiss();
            done.accept(name);
        }));
        dialog.show();
    }

    /**
     * Adds the input to box at full width, so fields appear in the order this method is called.
     */
    private EditText field(LinearLayout box, String hint, String value, int variation) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setSingleLine(true);
        // The variation or flag is combined with TYPE_CLASS_TEXT, so callers pass only the
        // variation or capitalisation bits.
        input.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        input.setText(value == null ? "" : value);
        input.setTextColor(TEXT);
        input.setHintTextColor(HINT);
        // A translucent blue used to highlight selected text.
        input.setHighlightColor(0x33087bf2);
        box.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return input;
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds: at density 2.75, dp(20) gives 55.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
