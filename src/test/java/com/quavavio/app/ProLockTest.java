/*
 * Robolectric tests drive MainActivity by tapping views found by their text, covering onboarding,
 * the Pro paywall, donations, the rating popup and App Lock. Before each test, setUp aligns the
 * clock, empties TestBillingPurchases and marks onboarding and terms as done, so a test sees
 * onboarding only if it clears the prefs itself. The helpers start and focus the activity, seed
 * rating counters and tasks, and simulate leaving the app by stopping it, advancing the clock and
 * resuming it. Lock state is read from whether the "xNotes is locked" text is on screen.
 */
package com.quavavio.app;

import static com.quavavio.app.Ui.dialogView;
import static com.quavavio.app.Ui.find;
import static com.quavavio.app.Ui.idle;
import static com.quavavio.app.Ui.tap;
import static com.quavavio.app.Ui.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.android.billingclient.api.TestBillingPurchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Onboarding, xNotes Pro, donations, the rating popup and App Lock.
 * The app's classes are instrumented so that their System.currentTimeMillis follows Robolectric's
 * clock, which each test sets to the real time first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.quavavio.app")
public class ProLockTest {
    /**
     * Milliseconds in a day (86,400,000) as a long, so daysSinceFirstSeen * DAY is long
     * arithmetic; in int, 25 days (2,160,000,000) would already overflow.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Before public void setUp() {
        // Robolectric's clock does not start at the wall time, so it is set to it first; times
        // seeded from System.currentTimeMillis and times the app reads then agree until advanceBy
        // moves the clock on.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        TestBillingPurchases.clear();
        onboarded();
    }

    /** A fresh start walks onboarding; terms must be ticked; a saved step resumes; done shows Tasks once. */
    @Test public void onboardingWalksToTasksOnce() {
        // Wipes the flags setUp wrote, so this start must walk onboarding from its first step.
        prefs().edit().clear().commit();
        MainActivity a = start().get();
        View d = dialogView();
        assertTrue(texts(d).contains("Welcome to xNotes"));
        tap(d, "Continue");
        tap(d, "Notifications");
        // The Notifications button requests POST_NOTIFICATIONS, read back from the activity
        // shadow's last permission request.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        tap(d, "Continue");
        tap(d, "Start using xNotes");
        // Terms are not ticked yet, so finishing is refused with a toast and the dialog stays
        // open.
        assertEquals("Please accept the Terms and Privacy Policy to continue", ShadowToast.getTextOfLatestToast());
        assertNotNull(dialogView());

        // A new activity resumes at the saved third step instead of the welcome page.
        a = start().get();
        d = dialogView();
        assertTrue(texts(d).toString(), texts(d).contains("SETUP  •  3 OF 3"));
        find(d, "I agree to the Terms of Use and Privacy Policy").performClick();
        tap(d, "Start using xNotes");
        assertNull(dialogView());
        assertTrue(texts(a.getWindow().getDecorView()).containsAll(List.of("Tasks", "No tasks yet")));
        // Once onboarding is done, a further start shows no dialog at all.
        start();
        assertNull(dialogView());
    }

    /** The paywall shows the stand-in's price and offer; Buy ends unpaid; Restore finds none, then a test purchase. */
    @Test public void paywallPriceBuyAndRestore() {
        MainActivity a = start().get();
        menu(a, "xNotes Pro");
        View pay = dialogView();
        assertTrue(texts(pay).toString(), texts(pay).containsAll(List.of("$4.99", "$9.99", "-50%", "50% OFF", "LIMITED-TIME LAUNCH OFFER")));
        // Buying with no purchase recorded leaves Pro off, shows no toast and keeps the paywall
        // open.
        tap(pay, "LIFETIME BACKUP");
        assertEquals("no error toast from the purchase flow", 0, ShadowToast.shownToastCount());
        assertFalse(a.paywall.hasPro());
        assertNotNull(dialogView());
        tap(pay, "Restore");
        assertEquals("No active xNotes Backup purchase was found.", ShadowToast.getTextOfLatestToast());

        // With a lifetime purchase present, Restore grants Pro, closes the paywall and
        // acknowledges the purchase.
        TestBillingPurchases.addPurchase("xnotes_lifetime");
        tap(pay, "Restore");
        assertNull(dialogView());
        assertTrue(a.paywall.hasPro());
        assertTrue(TestBillingPurchases.isAcknowledged("xnotes_lifetime"));
        tap(a.getWindow().getDecorView(), "Menu");
        assertTrue(texts(dialogView()).contains("Pro is active"));
        // With Pro active, the menu's Pro row only toasts instead of reopening the paywall.
        tap(dialogView(), "xNotes Pro");
        assertEquals("xNotes Pro is active", ShadowToast.getTextOfLatestToast());
    }

    /** Support xNotes lists four prices; a tap ends cancelled; an owned donation is consumed; destroy is safe. */
    @Test public void donationPricesCancelConsumeAndDestroy() {
        // The controller is kept so the activity can be destroyed while the donation dialog is up.
        ActivityController<MainActivity> c = start();
        menu(c.get(), "Support xNotes");
        View d = dialogView();
        assertTrue(texts(d).toString(), texts(d).containsAll(List.of("$2.99", "$5.99", "$11.99", "$23.99")));
        tap(d, "$5.99");
        // The tap ends cancelled, and the message shows both as a toast and inside the dialog.
        assertEquals("Donation cancelled.", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(d).contains("Donation cancelled."));

        // An owned donation found when Support xNotes is opened is consumed, thanked for, and the
        // dialog is not shown.
        TestBillingPurchases.addPurchase("xnotes_donate_599");
        tap(d, "CANCEL");
        menu(c.get(), "Support xNotes");
        assertEquals("Thank you for supporting xNotes!", ShadowToast.getTextOfLatestToast());
        assertFalse(TestBillingPurchases.isOwned("xnotes_donate_599"));
        assertNull(dialogView());

        menu(c.get(), "Support xNotes");
        // Destroying the activity with the dialog open, then running queued work, must leave no
        // dialog behind.
        c.pause().stop().destroy();
        idle();
        assertNull(dialogView());
    }

    /** With its gates met, going Back from a task to the list shows the rating popup. */
    @Test public void ratingPopupAfterReturningFromTask() {
        // Five sessions, eight days since first seen and three tasks meet every gate.
        seedRating(5, 8, 3);
        View root = start().get().getWindow().getDecorView();
        // Gates alone do not show the popup on launch; it waits for a return from a task.
        assertNull(dialogView());
        openTaskAndBack(root);
        assertTrue(String.valueOf(texts(dialogView())), texts(dialogView()).containsAll(List.of("Improve xNotes", "Rate on Google Play", "Remind me later")));
    }

    /** Each single unmet gate keeps the popup away, and "Remind me later" puts it off. */
    @Test public void ratingGates() {
        // Each row lowers one gate by one from the passing set: sessions 4, days 6, or tasks 2.
        for (int[] gates : new int[][]{{4, 8, 3}, {5, 6, 3}, {5, 8, 2}}) {
            seedRating(gates[0], gates[1], gates[2]);
            openTaskAndBack(start().get().getWindow().getDecorView());
            assertNull("sessions, days, items " + Arrays.toString(gates), dialogView());
        }
        seedRating(5, 8, 3);
        MainActivity a = start().get();
        // A direct call with false, labelled not a safe moment by the assertion, shows nothing
        // even with all gates met.
        a.rating.maybeShow(false, 3);
        assertNull("not at a safe moment", dialogView());
        openTaskAndBack(a.getWindow().getDecorView());
        tap(dialogView(), "Remind me later");
        // Runs main-looper work due within 300 ms so the dismissal finishes before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(dialogView());
        // After Remind me later, the next qualifying return shows nothing.
        openTaskAndBack(a.getWindow().getDecorView());
        assertNull("postponed", dialogView());
    }

    /** App Lock needs Pro and an unlock; leaving past the timeout locks until unlock, even after a failed one; "Close app" closes on failure. */
    @Test public void appLockNeedsProLocksAfterTimeoutAndCloses() {
        // App Lock is turned on only on a device with a secure keyguard.
        secureDevice();
        ActivityController<MainActivity> c = start();
        View root = c.get().getWindow().getDecorView();
        menu(c.get(), "App lock");
        lockSwitch(root, "App Lock").performClick();
        idle();
        // Without Pro, the switch stays off and the lock paywall opens instead.
        assertFalse(lockSwitch(root, "App Lock").isChecked());
        View pay = dialogView();
        assertTrue(texts(pay).contains("Protect your notes"));

        TestBillingPurchases.addPurchase("xnotes_lifetime");
        tap(pay, "Restore");
        lockSwitch(root, "App Lock").performClick();
        idle();
        // With Pro, the switch stays off until the biometric prompt succeeds.
        assertFalse(lockSwitch(root, "App Lock").isChecked());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(lockSwitch(root, "App Lock").isChecked());

        // 31 s away is past the 30 s timeout, so the app comes back locked.
        leave(c, 31_000);
        assertTrue(locked(root));
        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle();
        assertTrue(locked(root));
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        idle();
        // After a cancelled unlock, even a 1 s absence comes back locked, because the lock was
        // never lifted.
        leave(c, 1_000);
        assertTrue("a failed unlock stays locked within the timeout", locked(root));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertFalse(locked(root));

        // Picks the Close app choice, after which a cancelled unlock finishes the activity.
        tap(root, "Close app");
        leave(c, 31_000);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        idle();
        assertTrue(c.get().isFinishing());
    }

    /** checkLockOnResume: within the timeout no lock; Immediate locks; screen off locks only with its switch on. */
    @Test public void lockTimingRules() {
        secureDevice();
        // Enabling the lock directly in its prefs makes the very first open lock.
        RuntimeEnvironment.getApplication().getSharedPreferences("my_notes_lock", 0).edit().putBoolean("enabled", true).commit();
        ActivityController<MainActivity> c = start();
        View root = c.get().getWindow().getDecorView();
        assertTrue("locks on open", locked(root));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();

        // 10 s is within the 30 s timeout, so there is no lock.
        leave(c, 10_000);
        assertFalse("within 30 s", locked(root));

        menu(c.get(), "App lock");
        tap(root, "Immediate");
        leave(c, 1_000);
        assertTrue("Immediate", locked(root));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();

        tap(root, "5 min");
        // With a 5 min timeout, a screen-off broadcast still locks after 1 s because the
        // screen-off switch is on.
        screenOff();
        leave(c, 1_000);
        assertTrue("screen off", locked(root));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();

        // With the screen-off switch turned off, a 1 s absence after screen off is well inside 5
        // min and does not lock.
        lockSwitch(root, "Lock when screen turns off").performClick();
        screenOff();
        leave(c, 1_000);
        assertFalse("screen off, switch off", locked(root));
    }

    // ----- helpers -----

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("my_notes_data", 0);
    }

    private static void onboarded() {
        // The two flags that skip onboarding and the terms step.
        prefs().edit().putBoolean("onboarding_complete_v1", true).putBoolean("terms_accepted", true).commit();
    }

    /** Starts MainActivity and gives its window focus, as a device does once it is shown. */
    private static ActivityController<MainActivity> start() {
        // setup() runs the lifecycle to resume, and window focus is then granted explicitly before
        // queued work runs.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        idle();
        return c;
    }

    private static void menu(MainActivity a, String row) {
        // Opens the menu from the main screen, then taps the named row in the menu dialog.
        tap(a.getWindow().getDecorView(), "Menu");
        tap(dialogView(), row);
    }

    /** Rating prefs for a start that counts one more session, and that many active tasks. */
    private static void seedRating(int sessionsAfterStart, int daysSinceFirstSeen, int tasks) {
        // Starts from empty prefs, then restores the onboarding flags the clear removed.
        prefs().edit().clear().commit();
        onboarded();
        // Stores one fewer session because the start counts one more; for example, 5 becomes 4
        // stored and 5 after launch. First seen is now minus days × DAY.
        prefs().edit().putInt("rate_prompt_sessions", sessionsAfterStart - 1)
                .putLong("rate_prompt_first_seen", System.currentTimeMillis() - daysSinceFirstSeen * DAY).commit();
        ArrayList<XNotesItem> todos = new ArrayList<>();
        // Tasks are titled "Task 1" onward, which openTaskAndBack relies on.
        for (int i = 1; i <= tasks; i++) todos.add(new XNotesItem(i, "Task " + i, "", "task", false, i));
        XNotesDatabase db = new XNotesDatabase(RuntimeEnvironment.getApplication());
        // The tasks go in as the third list, the one later read as tasks.
        db.saveAll(new ArrayList<>(), new ArrayList<>(), todos, new ArrayList<>(), new ArrayList<>());
        db.close();
    }

    private static void openTaskAndBack(View root) {
        tap(root, "Task 1");
        tap(root, "Back");
    }

    private static void secureDevice() {
        Context app = RuntimeEnvironment.getApplication();
        // Marks the keyguard as secure so App Lock can be enabled.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
    }

    private static Switch lockSwitch(View root, String title) {
        // Relies on the layout: the row is the title's grandparent, and its last child is the
        // switch.
        ViewGroup row = (ViewGroup) find(root, title).getParent().getParent();
        return (Switch) row.getChildAt(row.getChildCount() - 1);
    }

    private static boolean locked(View root) {
        return find(root, "xNotes is locked") != null;
    }

    private static void screenOff() {
        // Sends the screen-off broadcast and lets the app handle it before the next step.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
    }

    /** Leaves the app for ms and comes back. */
    private static void leave(ActivityController<MainActivity> c, long ms) {
        // Stops the activity, moves the clock on by ms, then restarts, resumes and refocuses it,
        // running the same checks a return from the background runs.
        c.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        c.restart().resume().windowFocusChanged(true);
        idle();
    }
}
