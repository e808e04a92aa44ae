/*
 * Backs up .xnotes files to the Google Drive app-data folder using plain HTTP calls, and turns
 * each failure it catches into a DriveException with a kind, status code and user-facing message.
 * Each public operation passes a TokenWork to execute. On the one shared background thread,
 * execute checks connectivity and sign-in, fetches an OAuth token, runs the work and posts the
 * value or error to the main thread. The work opens requests through open and reads them through
 * readText or readBytes. These throw UnauthorizedException on 401, so execute can retry once with
 * a new token, and use requestError for other non-2xx codes. Operations run one at a time, in the
 * order they were submitted.
 */
package com.quavavio.app;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class XNotesDriveBackup {
    static final String DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.appdata";
    private static final Scope DRIVE_SCOPE_OBJECT = new Scope(DRIVE_SCOPE);
    /**
     * A single thread runs every Drive operation in submission order, so one slow request delays
     * all the requests queued behind it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Headroom added to the payload size before upload compares it with free quota; for example,
     * 1,000,000 bytes of data needs at least 1,262,144 bytes available.
     */
    private static final long SPACE_SAFETY_BYTES = 256L * 1024L;
    /** Base of every Drive request; the system property xnotes.drive.baseUrl points it at a stand-in server. */
    private static String driveBaseUrl() { return System.getProperty("xnotes.drive.baseUrl", "https://www.googleapis.com"); }

    /**
     * One backup entry as Drive reports it: size is in bytes and falls back to 0 when unparsable,
     * and modified is epoch milliseconds, or 0 when the time could not be parsed.
     */
    static final class CloudFile {
        final String id;
        final String name;
        final long size;
        final long modified;

        CloudFile(String id, String name, long size, long modified) {
            this.id = id;
            this.name = name;
            this.size = size;
            this.modified = modified;
        }
    }

    /**
     * Quota snapshot in bytes, where a limit of 0 or less means Drive reported no limit, so
     * available() returns Long.MAX_VALUE and upload skips its space check. A usage above the limit
     * clamps to 0; for example, limit 100 and usage 120 gives 0 available.
     */
    static final class DriveSpace {
        final long limit;
        final long usage;
        DriveSpace(long limit, long usage) { this.limit = limit; this.usage = usage; }
        boolean hasKnownLimit() { return limit > 0L; }
        long available() { return hasKnownLimit() ? Math.max(0L, limit - usage) : Long.MAX_VALUE; }
    }

    enum ErrorKind { AUTH, PERMISSION, NO_NETWORK, TIMEOUT, STORAGE_FULL, RATE_LIMIT, SERVICE, NOT_FOUND, INVALID_RESPONSE, UNKNOWN }

    /**
     * Carries the failure category, the HTTP status (0 when no response was involved) and whether
     * repeating the same call may succeed; getMessage() is the text shown to the user.
     */
    static final class DriveException extends Exception {
        final ErrorKind kind;
        final int httpCode;
        final boolean retryable;
        DriveException(ErrorKind kind, String message, int httpCode, boolean retryable) { this(kind, message, httpCode, retryable, null); }
        DriveException(ErrorKind kind, String message, int httpCode, boolean retryable, Throwable cause) {
            super(message, cause);
            this.kind = kind;
            this.httpCode = httpCode;
            this.retryable = retryable;
        }
    }

    /**
     * Runs on the main thread after an operation finishes: error is null on success, and value is
     * null when error is set.
     */
    interface Callback<T> {
        void done(T value, Exception error);
    }

    /**
     * A request body that receives the bearer token; throwing UnauthorizedException from it makes
     * execute clear that token and run it once more.
     */
    private interface TokenWork<T> { T run(String token) throws Exception; }
    private static final class UnauthorizedException extends Exception {}

    private XNotesDriveBackup() {}

    static GoogleSignInAccount account(Context context) {
        return GoogleSignIn.getLastSignedInAccount(context);
    }

    /**
     * Both a signed-in account and a granted Drive scope are required, so an account that declined
     * the scope counts as not connected.
     */
    static boolean isConnected(Context context) {
        GoogleSignInAccount account = account(context);
        return account != null && GoogleSignIn.hasPermissions(account, DRIVE_SCOPE_OBJECT);
    }

    /**
     * Prefers a non-blank email, then a non-blank display name, then a generic connected label.
     */
    static String accountLabel(Activity activity) {
        GoogleSignInAccount account = account(activity);
        if (account == null) return "Not connected";
        if (account.getEmail() != null && !account.getEmail().trim().isEmpty()) return account.getEmail();
        if (account.getDisplayName() != null && !account.getDisplayName().trim().isEmpty()) return account.getDisplayName();
        return "Google Drive connected";
    }

    /**
     * Sign-in options that ask for email and the Drive app-data scope, which isConnected and
     * execute later check for.
     */
    static GoogleSignInClient client(Activity activity) {
        return GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(DRIVE_SCOPE_OBJECT)
                .build());
    }

    /**
     * The done callback runs after sign-out completes, whether it succeeded or failed, and is
     * bound to the activity's lifecycle.
     */
    static void disconnect(Activity activity, Runnable done) {
        client(activity).signOut().addOnCompleteListener(activity, task -> {
            if (done != null) done.run();
        });
    }

    /**
     * Walks the cause chain to the first DriveException and uses its prepared message; otherwise
     * falls back to the top-level message or, if that is blank, a generic retry prompt.
     */
    static String friendlyError(Exception error) {
        Throwable current = error;
        while (current != null && !(current instanceof DriveException) && current.getCause() != current) current = current.getCause();
        if (current instanceof DriveException) return current.getMessage();
        String message = error == null ? null : error.getMessage();
        return message == null || message.trim().isEmpty() ? "Google Drive request failed. Please try again." : message;
    }

    /**
     * Transient kinds (network, timeout, rate limit, service) retry in 15 minutes, and storage,
     * auth and permission problems retry in 6 hours. NOT_FOUND, INVALID_RESPONSE, UNKNOWN and any
     * non-Drive error get 30 minutes.
     */
    static long suggestedRetryDelayMs(Exception error) {
        Throwable current = error;
        while (current != null && !(current instanceof DriveException) && current.getCause() != current) current = current.getCause();
        if (current instanceof DriveException) {
            DriveException drive = (DriveException) current;
            if (drive.kind == ErrorKind.NO_NETWORK || drive.kind == ErrorKind.TIMEOUT || drive.kind == ErrorKind.RATE_LIMIT || drive.kind == ErrorKind.SERVICE) return 15L * 60L * 1000L;
            if (drive.kind == ErrorKind.STORAGE_FULL || drive.kind == ErrorKind.AUTH || drive.kind == ErrorKind.PERMISSION) return 6L * 60L * 60L * 1000L;
        }
        return 30L * 60L * 1000L;
    }

    /**
     * Reads only the first page of up to 100 untrashed app-data files, newest first, and keeps
     * those with an id whose name ends in .xnotes, compared case-insensitively. A file with no
     * name gets the default name and is therefore kept.
     */
    static void list(Context context, Callback<List<CloudFile>> callback) {
        execute(context, callback, token -> {
            String fields = "files(id,name,size,modifiedTime)";
            URL url = new URL(driveBaseUrl() + "/drive/v3/files?spaces=appDataFolder&q="
                    + URLEncoder.encode("trashed = false", "UTF-8")
                    + "&pageSize=100&fields=" + URLEncoder.encode(fields, "UTF-8")
                    + "&orderBy=" + URLEncoder.encode("modifiedTime desc", "UTF-8"));
            JSONArray files = new JSONObject(readText(open(url, "GET", token))).optJSONArray("files");
            ArrayList<CloudFile> result = new ArrayList<>();
            if (files != null) {
                for (int i = 0; i < files.length(); i++) {
                    JSONObject file = files.optJSONObject(i);
                    if (file == null) continue;
                    String id = file.optString("id", "");
                    String name = file.optString("name", "Backup.xnotes");
                    if (id.isEmpty() || !name.toLowerCase(Locale.US).endsWith(".xnotes")) continue;
                    result.add(new CloudFile(id, name, parseLong(file.optString("size", "0")), parseDriveTime(file.optString("modifiedTime", ""))));
                }
            }
            return result;
        });
    }

    static void space(Context context, Callback<DriveSpace> callback) {
        execute(context, callback, XNotesDriveBackup::loadSpace);
    }

    /**
     * The free-space check costs an extra quota request before every upload. After a 401, execute
     * reruns this whole lambda, so the quota request is repeated too.
     */
    static void upload(Context context, String name, byte[] data, Callback<CloudFile> callback) {
        execute(context, callback, token -> {
            byte[] safeData = data == null ? new byte[0] : data;
            DriveSpace space = loadSpace(token);
            long required = safeData.length + SPACE_SAFETY_BYTES;
            // The check is skipped when the limit is unknown; the 403 code mirrors Drive's own
            // quota error, and the exception is marked not retryable.
            if (space.hasKnownLimit() && space.available() < required) {
                throw new DriveException(ErrorKind.STORAGE_FULL,
                        "Not enough Google storage. Free some space in your Google account, then try again.", 403, false);
            }
            return uploadOnce(token, name, safeData);
        });
    }

    /**
     * Sends one multipart/related POST: a JSON metadata part that places the file under
     * appDataFolder, followed by the raw bytes as an octet-stream part.
     */
    private static CloudFile uploadOnce(String token, String name, byte[] data) throws Exception {
        // The boundary comes from the clock, so it is not checked against the payload contents.
        String boundary = "xnotes_" + System.currentTimeMillis();
        HttpURLConnection c = open(new URL(driveBaseUrl() + "/upload/drive/v3/files?uploadType=multipart&fields=id,name,size,modifiedTime"), "POST", token);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/related; boundary=" + boundary);
        JSONObject metadata = new JSONObject();
        metadata.put("name", name);
        JSONArray parents = new JSONArray();
        parents.put("appDataFolder");
        metadata.put("parents", parents);
        try (OutputStream os = c.getOutputStream()) {
            writeAscii(os, "--" + boundary + "\r\n");
            writeAscii(os, "Content-Type: application/json; charset=UTF-8\r\n\r\n");
            os.write(metadata.toString().getBytes(StandardCharsets.UTF_8));
            writeAscii(os, "\r\n--" + boundary + "\r\n");
            writeAscii(os, "Content-Type: application/octet-stream\r\n\r\n");
            os.write(data);
            writeAscii(os, "\r\n--" + boundary + "--\r\n");
        }
        // Reading the response also checks the status code, so a rejected upload surfaces here as
        // UnauthorizedException or a DriveException.
        JSONObject json = new JSONObject(readText(c));
        String id = json.optString("id", "");
        if (id.isEmpty()) throw new DriveException(ErrorKind.INVALID_RESPONSE, "Google Drive returned an incomplete backup response. Please try again.", 0, true);
        // If Drive omits the size, the size of the data that was sent is used instead.
        return new CloudFile(id, json.optString("name", name), parseLong(json.optString("size", String.valueOf(data.length))), parseDriveTime(json.optString("modifiedTime", "")));
    }

    /**
     * The id is URL-encoded into the path, and the whole file is buffered in memory before the
     * callback receives it.
     */
    static void download(Context context, String id, Callback<byte[]> callback) {
        execute(context, callback, token -> readBytes(open(new URL(driveBaseUrl() + "/drive/v3/files/" + URLEncoder.encode(id, "UTF-8") + "?alt=media"), "GET", token)));
    }

    static void delete(Context context, String id, Callback<Boolean> callback) {
        execute(context, callback, token -> {
            HttpURLConnection c = open(new URL(driveBaseUrl() + "/drive/v3/files/" + URLEncoder.encode(id, "UTF-8")), "DELETE", token);
            // The status is checked directly rather than through readText, so a 401 here goes
            // through requestError and does not trigger execute's token retry.
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw requestError(c, code);
            c.disconnect();
            return true;
        });
    }

    /**
     * Keeps the newest max(1, keepCount) files whose names match AUTO_BACKUP_NAME and deletes the
     * older ones one by one. With keepCount 3 and five matches, the 4th and 5th newest are
     * deleted; keepCount 0 still keeps one. Only the first page of 100 files is examined.
     */
    static void pruneAutomaticBackups(Context context, int keepCount, Callback<Boolean> callback) {
        execute(context, callback, token -> {
            String fields = "files(id,name,modifiedTime)";
            URL url = new URL(driveBaseUrl() + "/drive/v3/files?spaces=appDataFolder&q="
                    + URLEncoder.encode("trashed = false", "UTF-8")
                    + "&pageSize=100&fields=" + URLEncoder.encode(fields, "UTF-8")
                    + "&orderBy=" + URLEncoder.encode("modifiedTime desc", "UTF-8"));
            JSONArray files = new JSONObject(readText(open(url, "GET", token))).optJSONArray("files");
            int autoBackupsSeen = 0;
            if (files == null) return true;
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.optJSONObject(i);
                if (file == null) continue;
                String id = file.optString("id", "");
                String name = file.optString("name", "");
                if (id.isEmpty() || !AUTO_BACKUP_NAME.matcher(name).matches()) continue;
                autoBackupsSeen++;
                if (autoBackupsSeen <= Math.max(1, keepCount)) continue;
                HttpURLConnection c = open(new URL(driveBaseUrl() + "/drive/v3/files/" + URLEncoder.encode(id, "UTF-8")), "DELETE", token);
                int code = c.getResponseCode();
                // A failed delete throws at once; deletions that already happened stay done, and
                // later files are left in place.
                if (code < 200 || code >= 300) throw requestError(c, code);
                c.disconnect();
            }
            return true;
        });
    }

    /**
     * Only names in this exact timestamped form can be pruned, so manually named backups are never
     * deleted.
     */
    private static final Pattern AUTO_BACKUP_NAME = Pattern.compile("Auto_Backup_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.xnotes");

    /**
     * Drive returns limit and usage as strings; a missing storageQuota or unparsable values become
     * 0, which DriveSpace treats as an unknown limit.
     */
    private static DriveSpace loadSpace(String token) throws Exception {
        HttpURLConnection c = open(new URL(driveBaseUrl() + "/drive/v3/about?fields=storageQuota(limit,usage)"), "GET", token);
        JSONObject quota = new JSONObject(readText(c)).optJSONObject("storageQuota");
        if (quota == null) return new DriveSpace(0L, 0L);
        return new DriveSpace(parseLong(quota.optString("limit", "0")), parseLong(quota.optString("usage", "0")));
    }

    private static <T> void execute(Context context, Callback<T> callback, TokenWork<T> work) {
        EXECUTOR.execute(() -> {
            T value = null;
            Exception error = null;
            try {
                // The connectivity check fails fast before any token request. It is retryable
                // because the device may reconnect.
                if (!hasInternet(context)) throw new DriveException(ErrorKind.NO_NETWORK,
                        "No internet connection. Connect to the internet and try again.", 0, true);
                GoogleSignInAccount account = account(context);
                if (account == null || account.getAccount() == null || !GoogleSignIn.hasPermissions(account, DRIVE_SCOPE_OBJECT))
                    throw new DriveException(ErrorKind.AUTH, "Google Drive is not connected. Sign in again to continue.", 401, false);
                // GoogleAuthUtil.getToken blocks, which is one reason all of this runs on the
                // executor thread and not on the main thread.
                String token = GoogleAuthUtil.getToken(context, account.getAccount(), "oauth2:" + DRIVE_SCOPE);
                try {
                    value = work.run(token);
                } catch (UnauthorizedException expired) {
                    // The cached token was rejected: drop it and retry once with a fresh one.
                    GoogleAuthUtil.clearToken(context, token);
                    // Only one retry is made: a second 401 escapes as UnauthorizedException,
                    // reaches the generic catch, and becomes UNKNOWN because its class name
                    // matches neither auth pattern.
                    value = work.run(GoogleAuthUtil.getToken(context, account.getAccount(), "oauth2:" + DRIVE_SCOPE));
                }
            } catch (DriveException drive) {
                error = drive;
            } catch (SocketTimeoutException timeout) {
                error = new DriveException(ErrorKind.TIMEOUT, "Google Drive took too long to respond. Please try again.", 0, true, timeout);
            } catch (IOException network) {
                error = new DriveException(ErrorKind.NO_NETWORK, "Could not reach Google Drive. Check your connection and try again.", 0, true, network);
            } catch (Exception unknown) {
                String className = unknown.getClass().getSimpleName();
                // Auth failures from GoogleAuthUtil are recognised by class name, so exceptions
                // such as UserRecoverableAuthException map to a non-retryable AUTH error.
                if (className.contains("UserRecoverableAuth") || className.contains("GoogleAuth")) {
                    error = new DriveException(ErrorKind.AUTH, "Google authorization expired. Disconnect Google Drive and sign in again.", 401, false, unknown);
                } else {
                    error = new DriveException(ErrorKind.UNKNOWN, "Google Drive operation failed. Please try again.", 0, true, unknown);
                }
            }
            T finalValue = value;
            Exception finalError = error;
            // The result and error are copied into final locals because the posted lambda can only
            // capture effectively final variables.
            MAIN.post(() -> callback.done(finalValue, finalError));
        });
    }

    /**
     * The method assumes it is online when the connectivity service is missing or throws, and lets
     * the request itself fail later. It reports offline only when there is no active network or
     * that network lacks internet capability.
     */
    private static boolean hasInternet(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            Network active = cm.getActiveNetwork();
            if (active == null) return false;
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(active);
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Only configures the request; no network traffic happens until the caller reads the status or
     * opens a stream. The connect and read timeouts are 20 s and 30 s.
     */
    private static HttpURLConnection open(URL url, String method, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(20000);
        c.setReadTimeout(30000);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Accept", "application/json");
        return c;
    }

    /**
     * A 401 becomes UnauthorizedException so execute can refresh the token, and any other non-2xx
     * code becomes a categorised DriveException. The connection is closed on each of these paths.
     */
    private static String readText(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        if (code == 401) {
            c.disconnect();
            throw new UnauthorizedException();
        }
        if (code < 200 || code >= 300) throw requestError(c, code);
        byte[] data = readAll(c.getInputStream());
        c.disconnect();
        return new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        if (code == 401) {
            c.disconnect();
            throw new UnauthorizedException();
        }
        if (code < 200 || code >= 300) throw requestError(c, code);
        byte[] data = readAll(c.getInputStream());
        c.disconnect();
        return data;
    }

    /**
     * Reads the error body and extracts error.message and the reason of errors[0], then matches
     * the lowercased pair in a fixed order. Storage is tested first, so a 403 with reason
     * storageQuotaExceeded becomes STORAGE_FULL and not PERMISSION.
     */
    private static DriveException requestError(HttpURLConnection c, int code) {
        String body = "";
        try {
            InputStream error = c.getErrorStream();
            body = error == null ? "" : new String(readAll(error), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        } finally {
            c.disconnect();
        }
        String googleMessage = "";
        String googleReason = "";
        try {
            JSONObject root = new JSONObject(body);
            JSONObject error = root.optJSONObject("error");
            if (error != null) {
                googleMessage = error.optString("message", "");
                JSONArray details = error.optJSONArray("errors");
                // A first entry that is not an object throws here; the exception is swallowed, and
                // any message already read is kept.
                if (details != null && details.length() > 0) googleReason = details.optJSONObject(0).optString("reason", "");
            }
        } catch (Exception ignored) {
        }
        String lower = (googleReason + " " + googleMessage).toLowerCase(Locale.US);
        if (lower.contains("storagequotaexceeded") || lower.contains("storage quota") || lower.contains("storage limit")) {
            return new DriveException(ErrorKind.STORAGE_FULL, "Your Google account does not have enough storage for this backup. Free some space and try again.", code, false);
        }
        // A permission failure is recognised only on 403 with matching text; a 403 without that
        // text can still become RATE_LIMIT, or else UNKNOWN.
        if ((code == 403) && (lower.contains("insufficientpermission") || lower.contains("insufficient permission") || lower.contains("access denied"))) {
            return new DriveException(ErrorKind.PERMISSION, "xNotes no longer has permission to use its Google Drive backup area. Disconnect Drive and sign in again.", code, false);
        }
        // Either a 429 status or rate-limit wording in the reason or message counts, so a 403
        // userRateLimitExceeded also lands here.
        if (code == 429 || lower.contains("ratelimit") || lower.contains("rate limit") || lower.contains("userratelimit")) {
            return new DriveException(ErrorKind.RATE_LIMIT, "Google Drive is temporarily busy. Wait a moment and try again.", code, true);
        }
        if (lower.contains("dailylimit") || lower.contains("quota exceeded")) {
            return new DriveException(ErrorKind.RATE_LIMIT, "Google Drive's temporary request limit was reached. Try again later.", code, true);
        }
        if (code == 404) {
            return new DriveException(ErrorKind.NOT_FOUND, "This cloud backup no longer exists in Google Drive. Refresh the backup list.", code, false);
        }
        if (code >= 500) {
            return new DriveException(ErrorKind.SERVICE, "Google Drive is temporarily unavailable. Please try again later.", code, true);
        }
        // For codes that match no rule, such as a 400, Google's own message is shown when there is
        // one; only 408 is marked retryable here.
        String actionable = !googleMessage.isEmpty() ? googleMessage : "Google Drive request failed (" + code + "). Please try again.";
        return new DriveException(ErrorKind.UNKNOWN, actionable, code, code >= 500 || code == 408);
    }

    /**
     * Reads to end of stream in 8 KiB chunks and closes the input through try-with-resources.
     */
    private static byte[] readAll(InputStream input) throws Exception {
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) output.write(buffer, 0, n);
            return output.toByteArray();
        }
    }

    private static void writeAscii(OutputStream os, String value) throws Exception {
        os.write(value.getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Null or malformed text gives 0, which callers treat as unknown size, limit or usage.
     */
    private static long parseLong(String value) { try { return Long.parseLong(value); } catch (Exception ignored) { return 0L; } }

    /**
     * Tries RFC 3339 with milliseconds first, then without, both in UTC; XXX accepts a trailing Z.
     * An empty or unmatched value returns 0.
     */
    private static long parseDriveTime(String value) {
        if (value == null || value.isEmpty()) return 0L;
        String[] formats = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"};
        for (String f : formats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = sdf.parse(value);
                if (d != null) return d.getTime();
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }
}
