/*
 * Turns a notes JSON export and the files in the app's private xnotes_attachments folder into one
 * backup string, then reads such strings back. A plain backup is the JSON with base64 attachments
 * added; an encrypted one is MAGIC followed by a JSON envelope whose data is the gzipped JSON,
 * AES-GCM encrypted with a PBKDF2 key from the password. To restore, decryptToJson or
 * readPlainBackup yields the root, prepareRestoreWithAttachments writes the files back and points
 * note bodies at them, and restorePortableCredentials re-wraps account passwords body by body. All
 * writers share the attachment folder and finish files through a ".pending" name that
 * collectAttachments skips.
 */
package com.quavavio.app;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * xNotes backup manager.
 * Produces encrypted or plain JSON backups (including private attachments) and reads them back.
 */
class XNotesBackupManager {
    /**
     * Prefix that marks an encrypted backup; isEncrypted and decryptToJson test for it after
     * trimming, and readPlainBackup refuses input that carries it.
     */
    static final String MAGIC = "XNOTES2:";
    /**
     * PBKDF2 iteration count, used to derive the key and also written to the envelope.
     */
    private static final int ITER = 120000;
    private static final int KEY_BITS = 256;

    /**
     * The JSON is parsed twice: once as the root that is changed and encrypted, and once as the
     * raw string handed to collectAttachments.
     */
    static String createEncryptedBackup(Context context, String json, String password) throws Exception {
        JSONObject root = new JSONObject(json);
        root.put("backupFormat", 2);
        root.put("encrypted", true);
        // Adds each account's decrypted password to the root before it is serialised, so that the
        // plain text only exists inside the encrypted payload.
        makeCredentialPasswordsPortable(context, root);
        root.put("attachments", collectAttachments(context, json));
        // Compression comes before encryption because ciphertext does not shrink under gzip.
        byte[] plain = gzip(root.toString().getBytes(StandardCharsets.UTF_8));
        // A fresh 16-byte salt and 12-byte IV for each backup mean two backups of the same data
        // with the same password have different keys and ciphertext; both are stored in the
        // envelope because decryption needs them.
        byte[] salt = random(16);
        byte[] iv = random(12);
        SecretKeySpec key = key(password, salt);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(plain);
        JSONObject outer = new JSONObject();
        outer.put("app", "xNotes");
        outer.put("format", 2);
        outer.put("cipher", "AES-256-GCM");
        outer.put("kdf", "PBKDF2WithHmacSHA256");
        outer.put("iterations", ITER);
        outer.put("salt", b64(salt));
        outer.put("iv", b64(iv));
        outer.put("data", b64(encrypted));
        // SHA-256 of the ciphertext, in base64, lets decryptToJson reject damaged data before
        // running the slow key derivation.
        outer.put("checksum", sha256(encrypted));
        return MAGIC + outer.toString();
    }

    static String createPlainBackup(Context context, String json) throws Exception {
        JSONObject root = new JSONObject(json);
        root.put("backupFormat", 2);
        root.put("encrypted", false);
        // Saved passwords stay as this device's ciphers: only an encrypted backup carries them
        // readable.
        root.put("attachments", collectAttachments(context, json));
        return root.toString();
    }

    /**
     * Scans the body of every entry in the four arrays for data-accounts attributes and adds a
     * backupPassword field to each account whose cipher decrypts to a non-empty string. The cipher
     * field itself is kept.
     */
    private static void makeCredentialPasswordsPortable(Context context, JSONObject root) {
        String[] arrays = new String[]{"notes", "diaries", "lists", "todos"};
        for (String arrayName : arrays) {
            JSONArray entries = root.optJSONArray(arrayName);
            if (entries == null) continue;
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) continue;
                String body = XNotesEditorHtml.migrateLegacyCredentialCards(entry.optString("body", ""));
                // The value is matched up to the next double quote; it is entity-decoded before
                // JSON parsing and escaped again when written back.
                Matcher matcher = Pattern.compile("data-accounts=\\\"([^\\\"]*)\\\"").matcher(body);
                StringBuffer out = new StringBuffer();
                while (matcher.find()) {
                    try {
                        JSONArray accounts = new JSONArray(XNotesEditorHtml.decodeHtmlEntities(matcher.group(1)));
                        for (int j = 0; j < accounts.length(); j++) {
                            JSONObject account = accounts.optJSONObject(j);
                            if (account == null) continue;
                            String cipher = account.optString("cipher", "");
                            if (!cipher.isEmpty()) {
                                String plain = CredentialCrypto.decrypt(context, cipher);
                                if (!plain.isEmpty()) account.put("backupPassword", plain);
                            }
                        }
                        matcher.appendReplacement(out, Matcher.quoteReplacement("data-accounts=\"" + XNotesEditorHtml.escapeHtmlAttr(accounts.toString()) + "\""));
                    } catch (Exception ignored) {
                        // If the attribute cannot be parsed or decrypted, the matched text goes
                        // back unchanged, so one bad card does not stop the rest of the body.
                        matcher.appendReplacement(out, Matcher.quoteReplacement(matcher.group()));
                    }
                }
                matcher.appendTail(out);
                // The body is written back even when nothing matched, after passing through
                // migrateLegacyCredentialCards.
                try { entry.put("body", out.toString()); } catch (Exception ignored) {}
            }
        }
    }

    static String restorePortableCredentials(String body) {
        // Fast path: a body with no backupPassword text is returned as it is, and null becomes "".
        if (body == null || body.isEmpty() || !body.contains("backupPassword")) return body == null ? "" : body;
        Matcher matcher = Pattern.compile("data-accounts=\\\"([^\\\"]*)\\\"").matcher(body);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            try {
                JSONArray accounts = new JSONArray(XNotesEditorHtml.decodeHtmlEntities(matcher.group(1)));
                for (int i = 0; i < accounts.length(); i++) {
                    JSONObject account = accounts.optJSONObject(i);
                    if (account == null || !account.has("backupPassword")) continue;
                    // The plain password is encrypted again into cipher and then removed, so the
                    // restored body no longer holds it readable.
                    account.put("cipher", CredentialCrypto.encrypt(null, account.optString("backupPassword", "")));
                    account.remove("backupPassword");
                }
                matcher.appendReplacement(out, Matcher.quoteReplacement("data-accounts=\"" + XNotesEditorHtml.escapeHtmlAttr(accounts.toString()) + "\""));
            } catch (Exception ignored) {
                matcher.appendReplacement(out, Matcher.quoteReplacement(matcher.group()));
            }
        }
        matcher.appendTail(out);
        return out.toString();
    }

    static JSONObject readPlainBackup(String rawBackup) throws Exception {
        String raw = rawBackup == null ? "" : rawBackup.trim();
        if (raw.startsWith(MAGIC)) {
            // Only plain JSON is read here; an encrypted backup must go through decryptToJson.
            throw new SecurityException("Encrypted backups are not supported in this simple backup flow");
        }
        return new JSONObject(raw);
    }

    static JSONObject decryptToJson(String rawBackup, String password) throws Exception {
        String raw = rawBackup == null ? "" : rawBackup.trim();
        // Input without the prefix is parsed as plain JSON, so this method reads both kinds of
        // backup.
        if (!raw.startsWith(MAGIC)) return new JSONObject(raw);
        JSONObject outer = new JSONObject(raw.substring(MAGIC.length()));
        byte[] encrypted = Base64.decode(outer.getString("data"), Base64.NO_WRAP);
        // This checksum check runs before key(), so a corrupted file fails with its own message
        // instead of a cipher error.
        if (!sha256(encrypted).equals(outer.optString("checksum"))) throw new SecurityException("Backup checksum failed");
        SecretKeySpec key = key(password, Base64.decode(outer.getString("salt"), Base64.NO_WRAP));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // With GCM, a wrong password or altered ciphertext makes doFinal throw instead of
        // returning garbage.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(outer.getString("iv"), Base64.NO_WRAP)));
        return new JSONObject(new String(gunzip(cipher.doFinal(encrypted)), StandardCharsets.UTF_8));
    }

    static boolean isEncrypted(String raw) {
        return raw != null && raw.trim().startsWith(MAGIC);
    }

    static JSONObject prepareRestoreWithAttachments(Context context, JSONObject root) throws Exception {
        // Works on a deep copy made by re-parsing, so the caller's root keeps its attachments
        // array.
        JSONObject prepared = new JSONObject(root.toString());
        JSONArray attachments = prepared.optJSONArray("attachments");
        if (attachments == null || attachments.length() == 0) {
            prepared.remove("attachments");
            return prepared;
        }

        File dir = attachmentDirectory(context);
        HashMap<String, String> uriMap = new HashMap<>();

        for (int i = 0; i < attachments.length(); i++) {
            JSONObject item = attachments.optJSONObject(i);
            // Every record is checked strictly: one bad record aborts the restore with an
            // IOException.
            if (item == null) throw new IOException("Invalid attachment record in backup");
            String rawName = item.optString("name", "").trim();
            String data = item.optString("data", "");
            // The raw name must be a single path segment; names with separators or equal to . or
            // .. are refused.
            if (rawName.isEmpty() || rawName.contains("/") || rawName.contains("\\")
                || ".".equals(rawName) || "..".equals(rawName) || data.isEmpty()) {
                throw new IOException("Invalid attachment entry in backup");
            }
            byte[] bytes;
            try {
                // Android's Base64.decode throws IllegalArgumentException on bad input; it is
                // rethrown as IOException so callers deal with one exception type.
                bytes = Base64.decode(data, Base64.DEFAULT);
            } catch (IllegalArgumentException exception) {
                throw new IOException("An attachment in the backup is damaged", exception);
            }
            // A missing size (default -1) or a missing sha256 (empty) skips that check.
            long expectedSize = item.optLong("size", -1L);
            if (expectedSize >= 0L && expectedSize != bytes.length) {
                throw new IOException("An attachment in the backup is incomplete");
            }
            String checksum = item.optString("sha256", "");
            if (!checksum.isEmpty() && !checksum.equals(sha256(bytes))) {
                throw new IOException("An attachment in the backup failed its integrity check");
            }

            // Example: "my photo(1).jpg" becomes "my_photo_1_.jpg", since every character outside
            // letters, digits, dot, underscore and dash is replaced.
            String cleanName = sanitize(rawName);
            if (cleanName.isEmpty() || ".".equals(cleanName) || "..".equals(cleanName)) cleanName = "attachment";
            File target = new File(dir, cleanName);
            String expectedHash = sha256(bytes);
            // An existing file with the same length and hash is reused, so restoring the same
            // backup twice does not duplicate files.
            if (target.isFile() && target.length() == bytes.length && expectedHash.equals(sha256(target))) {
                uriMap.put(rawName, Uri.fromFile(target).toString());
                continue;
            }
            // A different file with that name is kept, and the restored copy gets a random UUID
            // prefix.
            if (target.exists()) target = new File(dir, UUID.randomUUID().toString() + "_" + cleanName);
            // Bytes go to a .pending file that is synced and then renamed, so a half-written file
            // never has the final name.
            File pending = new File(dir, target.getName() + ".pending");
            try {
                try (FileOutputStream out = new FileOutputStream(pending)) {
                    out.write(bytes);
                    out.flush();
                    out.getFD().sync();
                }
                if (!pending.renameTo(target)) throw new IOException("Could not finalize restored attachment");
            } catch (Exception exception) {
                pending.delete();
                target.delete();
                throw exception;
            }
            // The map key is the raw name from the backup, because note bodies refer to the file
            // by that name and not by the cleaned one.
            uriMap.put(rawName, Uri.fromFile(target).toString());
        }

        String[] arrays = new String[]{"notes", "diaries", "lists", "todos"};
        for (String arrayName : arrays) {
            JSONArray entries = prepared.optJSONArray(arrayName);
            if (entries == null) continue;
            for (int j = 0; j < entries.length(); j++) {
                JSONObject entry = entries.optJSONObject(j);
                if (entry == null) continue;
                String body = entry.optString("body", "");
                for (java.util.Map.Entry<String, String> mapping : uriMap.entrySet()) {
                    String relative = "/xnotes_attachments/" + mapping.getKey();
                    int idx = body.indexOf(relative);
                    while (idx >= 0) {
                        // Extend the match back to the start of the surrounding path or URL
                        int start = idx;
                        while (start > 0) {
                            char ch = body.charAt(start - 1);
                            if (Character.isWhitespace(ch) || ch == '"' || ch == '\'' || ch == '<' || ch == '>') break;
                            start--;
                        }
                        int end = idx + relative.length();
                        String replacement = mapping.getValue();
                        body = body.substring(0, start) + replacement + body.substring(end);
                        // The search resumes after the inserted URI because that URI can itself
                        // contain the relative path; searching from start would match it again
                        // without end.
                        idx = body.indexOf(relative, start + replacement.length());
                    }
                }
                entry.put("body", body);
            }
        }
        // The attachments array is removed so the returned JSON holds only note data.
        prepared.remove("attachments");
        return prepared;
    }

    /**
     * Copies a content URI into the attachment folder through a .pending file and returns a file
     * URI. The UUID prefix gives each import its own name, so it never overwrites an existing
     * attachment.
     */
    static Uri copyAttachmentIntoApp(Context context, Uri source, String displayName) throws Exception {
        File dir = attachmentDirectory(context);
        String cleanName = sanitize(displayName == null ? "attachment" : displayName);
        if (cleanName.isEmpty() || ".".equals(cleanName) || "..".equals(cleanName)) cleanName = "attachment";
        File target = new File(dir, UUID.randomUUID().toString() + "_" + cleanName);
        File pending = new File(dir, target.getName() + ".pending");
        try (InputStream in = context.getContentResolver().openInputStream(source)) {
            if (in == null) throw new IOException("No input stream for attachment");
            try (FileOutputStream out = new FileOutputStream(pending)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                out.flush();
                out.getFD().sync();
            }
        } catch (Exception exception) {
            pending.delete();
            target.delete();
            throw exception;
        }
        // The file is renamed outside the try, so a failed rename gets its own cleanup and
        // message.
        if (!pending.renameTo(target)) {
            pending.delete();
            target.delete();
            throw new IOException("Could not save attachment in app storage");
        }
        return Uri.fromFile(target);
    }

    private static File attachmentDirectory(Context context) throws IOException {
        File dir = new File(context.getFilesDir(), "xnotes_attachments");
        // The second isDirectory check accepts a folder that mkdirs failed to create because it
        // already exists by then.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Could not create private attachment storage");
        }
        return dir;
    }

    private static JSONArray collectAttachments(Context context, String json) throws Exception {
        JSONArray attachments = new JSONArray();
        File dir = new File(context.getFilesDir(), "xnotes_attachments");
        File[] files = dir.listFiles();
        // listFiles returns null when the folder is missing (no attachments, empty array) or
        // cannot be read (error).
        if (files == null) {
            if (dir.exists()) throw new IOException("Could not read private attachment storage");
            return attachments;
        }
        for (File file : files) {
            // Skips subfolders and leftover .pending files from interrupted writes.
            if (!file.isFile() || file.getName().endsWith(".pending")) continue;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (FileInputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            }
            // Each file is read fully into memory and base64-encoded into the JSON, so backup size
            // grows with total attachment size.
            byte[] bytes = output.toByteArray();
            JSONObject attachment = new JSONObject();
            attachment.put("name", file.getName());
            attachment.put("size", bytes.length);
            attachment.put("sha256", sha256(bytes));
            attachment.put("data", b64(bytes));
            attachments.put(attachment);
        }
        return attachments;
    }

    private static SecretKeySpec key(String password, byte[] salt) throws Exception {
        // Passwords under 6 characters are refused here, which covers both creating and
        // decrypting.
        if (password == null || password.length() < 6) {
            throw new IllegalArgumentException("Backup password must be at least 6 characters");
        }
        // The same password and salt always give the same 256-bit key.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITER, KEY_BITS);
        byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(keyBytes, "AES");
    }
    /**
     * The GZIP stream must be closed (by try-with-resources) before toByteArray so the gzip
     * trailer is written.
     */
    private static byte[] gzip(byte[] input) throws Exception { ByteArrayOutputStream out = new ByteArrayOutputStream(); try (GZIPOutputStream gz = new GZIPOutputStream(out)) { gz.write(input); } return out.toByteArray(); }
    private static byte[] gunzip(byte[] input) throws Exception { ByteArrayOutputStream out = new ByteArrayOutputStream(); try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(input))) { byte[] buf = new byte[8192]; int n; while((n = gz.read(buf)) != -1) out.write(buf,0,n); } return out.toByteArray(); }
    private static byte[] random(int length) { byte[] output = new byte[length]; new SecureRandom().nextBytes(output); return output; }
    private static String b64(byte[] input) { return Base64.encodeToString(input, Base64.NO_WRAP); }
    private static String sha256(File file) throws Exception { MessageDigest digest = MessageDigest.getInstance("SHA-256"); try (FileInputStream input = new FileInputStream(file)) { byte[] buffer = new byte[32 * 1024]; int read; while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read); } return b64(digest.digest()); }
    /**
     * Digests are base64 (NO_WRAP), not hex; every checksum comparison in this class uses this
     * same format.
     */
    private static String sha256(byte[] input) throws Exception { return b64(MessageDigest.getInstance("SHA-256").digest(input)); }
    private static String sanitize(String name) { return name.replaceAll("[^a-zA-Z0-9._-]", "_"); }
}
