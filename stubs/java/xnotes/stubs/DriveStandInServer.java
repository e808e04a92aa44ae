// Stand-in for Google Drive's REST API (v3), which cannot be reached here: a small HTTP server on
// 127.0.0.1 that answers the calls XNotesDriveBackup makes (list, multipart upload, download,
// delete, about/storageQuota), keeps the files in memory, enforces a storage quota and answers
// errors in Drive's JSON shape. Tests and the start run it and point the app at it through the
// system property xnotes.drive.baseUrl (useForDriveBackup()).
package xnotes.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class DriveStandInServer {
    /** The system property XNotesDriveBackup reads its base address from. */
    public static final String PROPERTY = "xnotes.drive.baseUrl";

    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files";
    private static final String ABOUT = "/drive/v3/about";
    private static final String APP_DATA = "appDataFolder";

    private static final class StoredFile {
        final String id;
        final String name;
        final byte[] data;
        final boolean inAppData;
        final long modified;
        final long order;

        StoredFile(String id, String name, byte[] data, boolean inAppData, long modified, long order) {
            this.id = id;
            this.name = name;
            this.data = data;
            this.inAppData = inAppData;
            this.modified = modified;
            this.order = order;
        }
    }

    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Set<String> seenTokens = new HashSet<>();
    private final Set<String> expiredTokens = new HashSet<>();
    private long quotaLimit;
    private long otherUsage;
    private long lastModified;
    private long uploads;
    private HttpServer server;

    /** quotaLimit is the account's storage in bytes; 0 or less means unlimited. */
    public DriveStandInServer(long quotaLimit) {
        this.quotaLimit = quotaLimit;
    }

    /** Starts listening on 127.0.0.1 on a free port. */
    public synchronized DriveStandInServer start() throws IOException {
        if (server != null) return this;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** Stops the server; clears the system property when it still points here. */
    public synchronized void stop() {
        if (server == null) return;
        if (baseUrl().equals(System.getProperty(PROPERTY))) System.clearProperty(PROPERTY);
        server.stop(0);
        server = null;
    }

    /** "http://127.0.0.1:port", the base that Drive's paths (/drive/v3/..., /upload/drive/v3/...) follow. */
    public synchronized String baseUrl() {
        if (server == null) throw new IllegalStateException("The Drive stand-in server is not started");
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points XNotesDriveBackup at this server (sets the system property xnotes.drive.baseUrl). */
    public void useForDriveBackup() {
        System.setProperty(PROPERTY, baseUrl());
    }

    public synchronized void setQuota(long limit) {
        quotaLimit = limit;
    }

    /** Bytes the account uses outside these files (mail, photos), counted in the usage. */
    public synchronized void setOtherUsage(long bytes) {
        otherUsage = bytes;
    }

    /** From now on this token gets 401. */
    public synchronized void expireToken(String token) {
        expiredTokens.add(token);
    }

    /** From now on every token that reached the server so far gets 401; newly issued ones pass. */
    public synchronized void expireSeenTokens() {
        expiredTokens.addAll(seenTokens);
    }

    /** Accepts every stand-in token again. */
    public synchronized void acceptTokens() {
        expiredTokens.clear();
    }

    /** The names of the stored files, oldest upload first. */
    public synchronized List<String> fileNames() {
        List<String> names = new ArrayList<>();
        for (StoredFile file : files.values()) names.add(file.name);
        return names;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            String token = bearer(exchange);
            if (token == null || !token.startsWith(SignInStandIn.TOKEN_PREFIX) || expiredTokens.contains(token)) {
                error(exchange, 401, "authError", "Invalid Credentials");
                return;
            }
            seenTokens.add(token);
            if (path.equals(FILES) && method.equals("GET")) {
                list(exchange, query);
            } else if (path.equals(UPLOAD) && method.equals("POST")) {
                upload(exchange, query);
            } else if (path.startsWith(FILES + "/") && path.length() > FILES.length() + 1) {
                String id = URLDecoder.decode(path.substring(FILES.length() + 1), "UTF-8");
                StoredFile file = files.get(id);
                if (method.equals("GET") && file != null) {
                    if ("media".equals(query.get("alt"))) send(exchange, 200, "application/octet-stream", file.data);
                    else sendJson(exchange, 200, describe(file, fieldList(query.get("fields"), "id,name,mimeType")));
                } else if (method.equals("DELETE") && file != null) {
                    files.remove(id);
                    exchange.sendResponseHeaders(204, -1);
                } else if (method.equals("GET") || method.equals("DELETE")) {
                    error(exchange, 404, "notFound", "File not found: " + id + ".");
                } else {
                    error(exchange, 405, "methodNotAllowed", "Method not allowed");
                }
            } else if (path.equals(ABOUT) && method.equals("GET")) {
                about(exchange, query);
            } else {
                error(exchange, 404, "notFound", "Not Found");
            }
        } catch (JSONException | IllegalArgumentException bad) {
            error(exchange, 400, "badRequest", "Bad Request: " + bad.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        String q = query.get("q");
        // Only the query trashed = false is understood; Drive's full q search syntax, such as name
        // or parent terms, gets 400 here.
        if (q != null && !q.trim().replaceAll("\\s+", " ").equals("trashed = false")) {
            error(exchange, 400, "invalid", "Invalid Value");
            return;
        }
        String spaces = query.get("spaces");
        boolean appData = spaces != null && spaces.equals(APP_DATA);
        // spaces takes one value here; Drive accepts a comma-separated list such as
        // drive,appDataFolder.
        if (spaces != null && !appData && !spaces.equals("drive")) {
            error(exchange, 400, "invalid", "Invalid Value");
            return;
        }
        List<StoredFile> found = new ArrayList<>();
        for (StoredFile file : files.values()) if (file.inAppData == appData) found.add(file);
        Comparator<StoredFile> order = orderBy(query.get("orderBy"));
        if (order == null) {
            error(exchange, 400, "invalid", "Invalid Value");
            return;
        }
        found.sort(order);
        int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        if (pageSize < 1 || pageSize > 1000) {
            error(exchange, 400, "invalid", "Invalid Value");
            return;
        }
        String fields = query.get("fields");
        // Drive's default per-file fields also include kind, which is missing from this default
        // and from the one used by get and upload.
        List<String> fileFields = Arrays.asList("id", "name", "mimeType");
        if (fields != null) {
            // Only the text inside files(...) is used; other selected fields such as nextPageToken
            // are ignored, and nested parentheses are not handled.
            int open = fields.indexOf("files(");
            int close = fields.indexOf(')', open);
            if (open < 0 || close < 0) {
                error(exchange, 400, "invalidParameter", "Invalid field selection " + fields);
                return;
            }
            fileFields = fieldList(fields.substring(open + "files(".length(), close), null);
        }
        JSONArray items = new JSONArray();
        // Results beyond pageSize are dropped: no nextPageToken is returned, and the reply has no
        // kind or incompleteSearch fields as Drive's has.
        for (int i = 0; i < found.size() && i < pageSize; i++) items.put(describe(found.get(i), fileFields));
        sendJson(exchange, 200, new JSONObject().put("files", items));
    }

    /** Newest first for "modifiedTime desc"; ties keep upload order (the later upload counts as newer). */
    private static Comparator<StoredFile> orderBy(String orderBy) {
        Comparator<StoredFile> byUpload = Comparator.comparingLong(file -> file.order);
        if (orderBy == null) return byUpload;
        // One sort key only; Drive accepts a comma-separated list of keys and more kinds of key,
        // such as createdTime.
        String[] words = orderBy.trim().split("\\s+");
        boolean descending = words.length == 2 && words[1].equals("desc");
        if (words.length > 2 || (words.length == 2 && !descending)) return null;
        Comparator<StoredFile> order;
        if (words[0].equals("modifiedTime")) order = Comparator.<StoredFile>comparingLong(file -> file.modified).thenComparing(byUpload);
        else if (words[0].equals("name")) order = Comparator.<StoredFile, String>comparing(file -> file.name).thenComparing(byUpload);
        else return null;
        return descending ? order.reversed() : order;
    }

    private void upload(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        // Drive also serves uploadType=media and resumable uploads.
        if (!"multipart".equals(query.get("uploadType"))) {
            error(exchange, 400, "badRequest", "Only uploadType=multipart is served by the stand-in");
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (type == null || !type.startsWith("multipart/related") || at < 0) {
            error(exchange, 400, "badContent", "Multipart upload needs Content-Type multipart/related with a boundary");
            return;
        }
        String boundary = type.substring(at + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        List<byte[]> parts = parts(readAll(exchange.getRequestBody()), boundary);
        if (parts == null || parts.size() != 2) {
            error(exchange, 400, "badContent", "Multipart upload needs a metadata part and a media part");
            return;
        }
        JSONObject metadata = new JSONObject(new String(parts.get(0), StandardCharsets.UTF_8));
        byte[] data = parts.get(1);
        if (quotaLimit > 0 && usage() + data.length > quotaLimit) {
            error(exchange, 403, "storageQuotaExceeded", "The user's Drive storage quota has been exceeded.");
            return;
        }
        JSONArray parents = metadata.optJSONArray("parents");
        boolean inAppData = parents != null && parents.length() == 1 && APP_DATA.equals(parents.optString(0));
        // Drive would accept any folder id as a parent; here every parent but appDataFolder is
        // refused, while a file sent with no parents is kept outside appDataFolder and listed
        // under the drive space.
        if (parents != null && !inAppData) {
            error(exchange, 403, "insufficientFilePermissions", "The stand-in keeps files only in the appDataFolder.");
            return;
        }
        // Modified times strictly increase, so "modifiedTime desc" always lists the latest upload first.
        lastModified = Math.max(System.currentTimeMillis(), lastModified + 1);
        uploads++;
        // Ids are sequential here; Drive's ids are opaque strings.
        StoredFile file = new StoredFile("standin-file-" + uploads, metadata.optString("name", "Untitled"), data, inAppData, lastModified, uploads);
        files.put(file.id, file);
        sendJson(exchange, 200, describe(file, fieldList(query.get("fields"), "id,name,mimeType")));
    }

    private void about(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        String fields = query.get("fields");
        if (fields == null || !fields.contains("storageQuota")) {
            error(exchange, 400, "required", "The 'fields' parameter is required for this method.");
            return;
        }
        long inDrive = 0;
        for (StoredFile file : files.values()) inDrive += file.data.length;
        JSONObject quota = new JSONObject()
                .put("usage", String.valueOf(usage()))
                .put("usageInDrive", String.valueOf(inDrive));
        // Drive leaves out the limit of an unlimited account.
        if (quotaLimit > 0) quota.put("limit", String.valueOf(quotaLimit));
        sendJson(exchange, 200, new JSONObject().put("storageQuota", quota));
    }

    private long usage() {
        long total = otherUsage;
        for (StoredFile file : files.values()) total += file.data.length;
        return total;
    }

    private static JSONObject describe(StoredFile file, List<String> fields) throws JSONException {
        JSONObject json = new JSONObject();
        for (String field : fields) {
            switch (field) {
                case "kind": json.put("kind", "drive#file"); break;
                case "id": json.put("id", file.id); break;
                case "name": json.put("name", file.name); break;
                // Always this type, whatever the upload said; Drive takes the mimeType from the
                // metadata or from the media part's Content-Type.
                case "mimeType": json.put("mimeType", "application/octet-stream"); break;
                case "size": json.put("size", String.valueOf(file.data.length)); break;
                case "modifiedTime": json.put("modifiedTime", driveTime(file.modified)); break;
                case "parents": json.put("parents", new JSONArray().put(file.inAppData ? APP_DATA : "root")); break;
                default: throw new IllegalArgumentException("Invalid field selection " + field);
            }
        }
        return json;
    }

    private static List<String> fieldList(String fields, String fallback) {
        String list = fields == null ? fallback : fields;
        List<String> result = new ArrayList<>();
        for (String field : list.split(",")) if (!field.trim().isEmpty()) result.add(field.trim());
        return result;
    }

    private static String driveTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** The parts' bodies of a multipart body, or null when it is malformed. */
    private static List<byte[]> parts(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] separator = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        int start = indexOf(body, delimiter, 0);
        if (start < 0) return null;
        while (true) {
            int after = start + delimiter.length;
            if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-') return parts;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), after);
            if (next < 0) return null;
            int headersEnd = indexOf(body, separator, after);
            if (headersEnd < 0 || headersEnd > next) return null;
            parts.add(Arrays.copyOfRange(body, headersEnd + separator.length, next));
            start = next + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring("Bearer ".length()).trim() : null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    /** Drive's error shape: {"error": {"code", "message", "errors": [{"domain", "reason", "message"}]}}. */
    private static void error(HttpExchange exchange, int code, String reason, String message) throws IOException {
        try {
            JSONObject detail = new JSONObject().put("domain", "global").put("reason", reason).put("message", message);
            JSONObject error = new JSONObject().put("code", code).put("message", message).put("errors", new JSONArray().put(detail));
            sendJson(exchange, code, new JSONObject().put("error", error));
        } catch (JSONException impossible) {
            throw new IOException(impossible);
        }
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
