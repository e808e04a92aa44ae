/*
 * Drives MainActivity's Backup & restore page and the XNotesDriveBackup calls against a
 * DriveStandInServer with a 10_000_000 byte quota. The tests cover connecting, manual and daily
 * backups, listing, restore, delete, quota and token errors, error classification and pruning.
 * Before each test, setUp seeds the "my_notes_data" preferences with onboarding done and one task,
 * gives the active network internet capability and starts the server. tearDown stops the server
 * and clears the property that holds its address. UI steps tap by visible text and poll with
 * await, which idles the main looper each round so asynchronous Drive callbacks land before
 * assertions; result does the same for direct API calls.
 */
package com.quavavio.app;

import static com.quavavio.app.Ui.dialogView;
import static com.quavavio.app.Ui.find;
import static com.quavavio.app.Ui.idle;
import static com.quavavio.app.Ui.tap;
import static com.quavavio.app.Ui.texts;
import static com.quavavio.app.XNotesDriveBackup.ErrorKind.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.TestBillingPurchases;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import xnotes.stubs.DriveStandInServer;
import xnotes.stubs.SignInStandIn;

/** Google Drive backup and automatic cloud backup against the Drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    /**
     * Status line of the signed-in account card; parent(root, ANN) is that card, which holds Back
     * up now and Disconnect.
     */
    private static final String ANN = "Connected as ann@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private DriveStandInServer server;

    @Before public void setUp() throws Exception {
        xnotes.stubs.AndroidKeyStoreStandIn.install();
        TestBillingPurchases.clear();
        // The one stored task, "Buy milk", is what the restore step later brings back; commit
        // writes the values before MainActivity reads them.
        app.getSharedPreferences("my_notes_data", 0).edit()
                .putBoolean("onboarding_complete_v1", true).putBoolean("terms_accepted", true)
                .putString("data", "{\"todos\":[{\"id\":1,\"title\":\"Buy milk\",\"type\":\"task\"}]}").commit();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Gives the active network the internet capability before any activity is built.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The 10_000_000 byte quota is what the page later reports as "10 MB"; requestErrorKinds
        // shows that DriveStandInServer.PROPERTY holds the base address Drive calls go to.
        server = new DriveStandInServer(10_000_000L).start();
        server.useForDriveBackup();
    }

    @After public void tearDown() {
        server.stop();
        // Clearing the property keeps one test's server address, including the one
        // requestErrorKinds sets, out of the next test.
        System.clearProperty(DriveStandInServer.PROPERTY);
    }

    /** Connect, back up twice, list with size and date, restore after a change, delete one, disconnect. */
    @Test public void connectBackUpListRestoreDeleteDisconnect() throws Exception {
        // The lifetime purchase is recorded before the activity starts, as connectedBackupPage
        // also does.
        TestBillingPurchases.addPurchase("xnotes_lifetime");
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        openPage(root, "Backup & restore");
        tap(root, "Connect");
        // Connect starts an activity for result; answering it with SignInStandIn's result for the
        // account completes the connection, after which the card shows ANN.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, SignInStandIn.answer(a, started, "ann@example.com"));
        await(() -> find(root, ANN) != null);
        // Each pass waits until the list shows i backups, so the second upload starts only after
        // the first is listed.
        for (int i = 1; i <= 2; i++) {
            tap(parent(root, ANN), "Back up now");
            String listed = i + " backups in Google Drive";
            await(() -> find(root, listed) != null);
        }
        String today = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
        List<String> page = texts(root);
        // A row reads as a size, a unit ending in B, two spaces, a bullet, two spaces, then text
        // with today's date in the device's medium format, for example "12 KB  •  " and the date;
        // both uploads were made today, so exactly two rows match.
        assertEquals(page.toString(), 2, page.stream().filter(t -> t.matches("[1-9][\\d.,]* \\w*B  •  .*") && t.contains(today)).count());
        assertTrue(page.toString(), page.stream().anyMatch(t -> t.startsWith("Google storage: ") && t.contains(" used of 10 MB (")));

        openPage(root, "Tasks");
        ((ViewGroup) find(root, "Buy milk").getParent().getParent()).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(texts(root).contains("0 active"));
        openPage(root, "Backup & restore");
        await(() -> find(root, "2 backups in Google Drive") != null);
        // Restore opens a "Restore backup?" dialog; only confirming there puts the stored data
        // back.
        tap(parent(root, "2 backups in Google Drive"), "Restore");
        await(() -> dialogView() != null && find(dialogView(), "Restore backup?") != null);
        tap(dialogView(), "Restore");
        openPage(root, "Tasks");
        assertTrue(texts(root).toString(), texts(root).containsAll(List.of("Buy milk", "1 active")));

        openPage(root, "Backup & restore");
        await(() -> find(root, "2 backups in Google Drive") != null);
        // Delete also asks for confirmation; the page keeps its plural wording, so one file shows
        // as "1 backups".
        tap(parent(root, "2 backups in Google Drive"), "Delete");
        tap(dialogView(), "Delete");
        await(() -> find(root, "1 backups in Google Drive") != null);

        tap(parent(root, ANN), "Disconnect");
        await(() -> find(root, "Not connected") != null);
        // After disconnecting, Connect returns and the "Cloud backups" heading is gone, while the
        // "Automatic cloud backup" setting stays visible.
        assertTrue(find(root, "Connect") != null && find(root, "Cloud backups") == null && find(root, "Automatic cloud backup") != null);
    }

    /** A full quota refuses the upload with the storage message; an expired token is refreshed and the upload succeeds. */
    @Test public void fullQuotaRefusesThenExpiredTokenIsRefreshed() throws Exception {
        // With a 200_000 byte quota the upload is refused with the storage dialog and the server
        // holds no file.
        server.setQuota(200_000L);
        View root = connectedBackupPage();
        tap(parent(root, ANN), "Back up now");
        await(() -> dialogView() != null);
        assertTrue(texts(dialogView()).contains("Not enough Google storage. Free some space in your Google account, then try again."));
        tap(dialogView(), "OK");
        assertTrue(server.fileNames().isEmpty());

        // setQuota(0L) lets the next upload through, while expireSeenTokens rejects the token
        // already used; the upload still lands, so the app got a fresh token and retried.
        server.setQuota(0L);
        server.expireSeenTokens();
        tap(parent(root, ANN), "Back up now");
        await(() -> find(root, "1 backups in Google Drive") != null);
    }

    /** Daily cloud backup: each alarm uploads an Auto_ backup, and only the five newest stay. */
    @Test public void automaticCloudBackupUploadsAndKeepsFive() throws Exception {
        View root = connectedBackupPage();
        // Choosing Daily schedules an alarm; each pass fires it and waits until the next one is
        // scheduled, which marks the end of that run. Run 6 uploads a sixth file and pruning
        // leaves min(6, 5) = 5.
        tap(parent(root, "Automatic cloud backup"), "Daily");
        AlarmManager am = app.getSystemService(AlarmManager.class);
        for (int run = 1; run <= 6; run++) {
            shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
            await(() -> shadowOf(am).peekNextScheduledAlarm() != null);
            assertEquals(Math.min(run, 5), server.fileNames().size());
        }
        assertTrue(server.fileNames().stream().allMatch(n -> n.startsWith("Auto_Backup_")));
        openPage(root, "Backup & restore");
        await(() -> find(root, "5 backups in Google Drive") != null);
        assertTrue(texts(root).stream().anyMatch(t -> t.startsWith("Last automatic backup: ")));
    }

    /** requestError's kinds from Drive's error answers, their retry delays, and the single token refresh on 401. */
    @Test public void requestErrorKinds() throws Exception {
        SignInStandIn.signIn(app, "ann@example.com", XNotesDriveBackup.DRIVE_SCOPE);
        AtomicInteger hits = new AtomicInteger();
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // Port 0 picks a free port; every path answers with the code and body held in answer, and
        // hits counts requests for the 401 check.
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", x -> {
            hits.incrementAndGet();
            byte[] body = ((String) answer.get()[1]).getBytes(StandardCharsets.UTF_8);
            // -1 tells HttpServer the reply has no body, as for the 429 and 503 rows.
            x.sendResponseHeaders((int) answer.get()[0], body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        fake.start();
        System.setProperty(DriveStandInServer.PROPERTY, "http://127.0.0.1:" + fake.getAddress().getPort());
        // The reason inside the JSON body, not the status alone, picks the kind: a 403 becomes
        // STORAGE_FULL, PERMISSION or RATE_LIMIT by reason, and a 408 with a non-JSON body falls
        // to UNKNOWN with the generic message.
        Object[][] cases = {   // code, body, kind, retryable, retry delay in minutes, message
                {403, error("storageQuotaExceeded", "Quota exceeded"), STORAGE_FULL, false, 360, null},
                {403, error("insufficientPermissions", ""), PERMISSION, false, 360, null},
                {403, error("userRateLimitExceeded", ""), RATE_LIMIT, true, 15, null},
                {429, "", RATE_LIMIT, true, 15, null},
                {403, error("dailyLimitExceeded", ""), RATE_LIMIT, true, 15, null},
                {404, error("notFound", ""), NOT_FOUND, false, 30, null},
                {503, "", SERVICE, true, 15, null},
                {400, error("badRequest", "Invalid name"), UNKNOWN, false, 30, "Invalid name"},
                {408, "not json", UNKNOWN, true, 30, "Google Drive request failed (408). Please try again."},
        };
        try {
            for (Object[] c : cases) {
                answer.set(c);
                XNotesDriveBackup.DriveException e = (XNotesDriveBackup.DriveException) result(cb -> XNotesDriveBackup.download(app, "x", cb));
                String what = c[0] + " " + c[1];
                // Minutes become milliseconds, for example 15 × 60_000 = 900_000; comparing one
                // list reports all three values on failure.
                assertEquals(what, List.of(c[2], c[3], 60_000L * (int) c[4]), List.of(e.kind, e.retryable, XNotesDriveBackup.suggestedRetryDelayMs(e)));
                if (c[5] != null) assertEquals(what, c[5], XNotesDriveBackup.friendlyError(e));
            }
            // Every answer is 401, so download refreshes the token, retries once and gives up with
            // UNKNOWN after two requests; once the sign-in preferences are cleared, the same
            // answer yields AUTH.
            answer.set(new Object[]{401, error("authError", "Invalid Credentials")});
            hits.set(0);
            assertEquals(UNKNOWN, ((XNotesDriveBackup.DriveException) result(cb -> XNotesDriveBackup.download(app, "x", cb))).kind);
            assertEquals("a rejected token is refreshed exactly once", 2, hits.get());
            SignInStandIn.prefs(app).edit().clear().commit();
            assertEquals(AUTH, ((XNotesDriveBackup.DriveException) result(cb -> XNotesDriveBackup.download(app, "x", cb))).kind);
        } finally {
            fake.stop(0);
        }
    }

    /** Pruning keeps the newest automatic backups (at least one) and leaves manual and look-alike files alone. */
    @Test public void pruneKeepsNewestAutomaticOnly() throws Exception {
        SignInStandIn.signIn(app, "ann@example.com", XNotesDriveBackup.DRIVE_SCOPE);
        // Three names must survive every prune: a manual backup, an automatic name without a time
        // and one with an extra suffix. Seven automatic names, one per day, follow at indices 3 to
        // 9; keeping 5 drops indices 3 and 4, the oldest.
        List<String> names = new ArrayList<>(List.of("Backup_2024-01-01_09-00-00.xnotes", "Auto_Backup_2024-01-01.xnotes", "Auto_Backup_2024-01-01_09-00-00.xnotes.old"));
        for (int day = 1; day <= 7; day++) names.add("Auto_Backup_2024-01-0" + day + "_02-00-00.xnotes");
        for (String name : names) result(cb -> XNotesDriveBackup.upload(app, name, new byte[]{1}, cb));
        assertEquals(true, result(cb -> XNotesDriveBackup.pruneAutomaticBackups(app, 5, cb)));
        names.subList(3, 5).clear();   // the two oldest automatic ones
        // Comparing lists also checks that the server keeps upload order.
        assertEquals(names, server.fileNames());
        // Keeping 0 still leaves the newest automatic backup: of the five left at indices 3 to 7,
        // clearing subList(3, 7) drops four.
        result(cb -> XNotesDriveBackup.pruneAutomaticBackups(app, 0, cb));
        names.subList(3, 7).clear();
        assertEquals(names, server.fileNames());
    }

    // ----- helpers -----

    /** Pro, signed in to Drive, on the Backup & restore page with the cloud list loaded. */
    private View connectedBackupPage() throws Exception {
        TestBillingPurchases.addPurchase("xnotes_lifetime");
        SignInStandIn.signIn(app, "ann@example.com", XNotesDriveBackup.DRIVE_SCOPE);
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        openPage(root, "Backup & restore");
        // This text appears only once the empty list has loaded, so callers start from a loaded
        // page.
        await(() -> find(root, "No cloud backups yet.") != null);
        return root;
    }

    private static void openPage(View root, String title) {
        // Idling first lets pending work finish before Menu is tapped; the page is then picked in
        // the menu dialog.
        idle();
        tap(root, "Menu");
        tap(dialogView(), title);
    }

    /** The card holding the text. */
    private static View parent(View root, String text) {
        // Throws NullPointerException if the text is not on screen.
        return (View) find(root, text).getParent();
    }

    /** Runs one Drive call and waits for its callback: the value, or the error. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object result(Consumer<XNotesDriveBackup.Callback> call) throws Exception {
        AtomicReference<Object> out = new AtomicReference<>();
        // Stores the error if there is one, else the value; a call ending with a null value and no
        // error never sets out, so await times out.
        call.accept((XNotesDriveBackup.Callback<Object>) (value, error) -> out.set(error != null ? error : value));
        await(() -> out.get() != null);
        return out.get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 2000 rounds of idle plus a 10 ms sleep, about 20 seconds; the sleep lets HTTP
        // threads progress between main-looper runs.
        for (int i = 0; i < 2000; i++) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private static String error(String reason, String message) {
        // The reason goes into errors[0].reason, which the cases above show decides the kind;
        // message is inserted unescaped, so it must contain no double quotes.
        return "{\"error\":{\"code\":0,\"message\":\"" + message + "\",\"errors\":[{\"domain\":\"global\",\"reason\":\"" + reason + "\"}]}}";
    }
}
