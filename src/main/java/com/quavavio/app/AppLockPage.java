/*
 * Runs the app-lock settings page and enforces the lock with Android system authentication,
 * keeping all options in the "my_notes_lock" preferences. The host activity reports leaving
 * through markBackgroundTime and returning through checkLockOnResume; together with a screen-off
 * receiver, these decide whether to cover the shell with a lock overlay and start authenticate.
 * authenticate stores a pendingAction and shows either a BiometricPrompt or the keyguard
 * credential screen, whose outcome comes back through onDeviceCredentialResult. Success runs the
 * pending action once through completeAuth, while failedAuth drops it and may finish the activity.
 * Fields such as authShowing, ignoreNextBackgroundMark and promptCanceledByLifecycle carry state
 * between these lifecycle callbacks and the prompt callbacks.
 */
package com.quavavio.app;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

class AppLockPage {
    /**
     * Request code for the confirm-credential activity started in showCredentialPrompt; it is
     * package-visible so the activity can route the matching result to onDeviceCredentialResult.
     */
    static final int REQ_DEVICE_CREDENTIAL = 8801;
    /**
     * The background time is persisted under this key, so a lock decision still works after the
     * process is recreated; the constructor and checkLockOnResume reload it.
     */
    private static final String KEY_BACKGROUND_AT = "background_at_ms";

    private final MainActivityCore activity;
    private final SharedPreferences prefs;
    /**
     * Runs the delayed prompt retries on the main thread, where the view and prompt calls must
     * happen.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null means an overlay was shown and not yet hidden; checkLockOnResume treats that as a
     * reason to ask for unlock again.
     */
    private View lockOverlay;
    /**
     * Work to run once after the next successful unlock; completeAuth runs and clears it, and
     * failedAuth only clears it.
     */
    private Runnable pendingAction;
    private long backgroundAt = 0L;
    /**
     * Start time of the latest prompt, used by handleLifecycleCancel to tell a quick cancel (700
     * ms or less) from a late one.
     */
    private long lastAuthStartAt = 0L;
    private boolean unlockedThisSession = false;
    /**
     * True while a prompt is on screen; it stops checkLockOnResume from stacking a second prompt
     * and keeps markBackgroundTime from recording the prompt as leaving the app.
     */
    private boolean authShowing = false;
    private boolean appInForeground = true;
    /**
     * Set when the biometric prompt reports BIOMETRIC_ERROR_CANCELED, so the next resume shows the
     * prompt again instead of running the timeout logic.
     */
    private boolean promptCanceledByLifecycle = false;
    private boolean screenWasOff = false;
    /**
     * One-shot flag set by authenticate, because opening a prompt or credential screen can pause
     * the activity without the user leaving.
     */
    private boolean ignoreNextBackgroundMark = false;
    private BroadcastReceiver screenOffReceiver;

    AppLockPage(MainActivityCore activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("my_notes_lock", MainActivityCore.MODE_PRIVATE);
        this.backgroundAt = prefs.getLong(KEY_BACKGROUND_AT, 0L);
        try {
            // The receiver is assigned inside the call's argument, so the field is set even if
            // registration throws; destroy's catch then absorbs the exception from unregistering a
            // receiver that was never registered.
            activity.registerReceiver(screenOffReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                        screenWasOff = true;
                        // screenWasOff is recorded even when the option is off, but
                        // checkLockOnResume only acts on it while lock_screen_off is true.
                        if (prefs.getBoolean("lock_screen_off", true)) unlockedThisSession = false;
                    }
                }
            }, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        } catch (Exception ignored) { }
    }

    /** Called from the activity's onDestroy, so a recreated activity leaves no receiver behind. */
    void destroy() {
        try { activity.unregisterReceiver(screenOffReceiver); } catch (Exception ignored) { }
    }

    /**
     * The whole page is rebuilt on each call; every listener below stores its value and calls
     * activity.render() so the checked and disabled states are redrawn from preferences.
     */
    void render() {
        applyPrivacyWindowFlags();
        if (activity.content == null) return;
        headerCard();

        sectionTitle("Main Lock");
        // The master switch defaults to off and stays clickable; the dependent switches below are
        // dimmed and disabled while it is off.
        switchCard("App Lock", "Require fingerprint, face, PIN, pattern, or password to open xNotes.", "enabled", false, true);

        sectionTitle("When To Lock");
        switchCard("Lock when app opens", "Ask for system unlock when xNotes is opened after leaving the app.", "lock_on_open", true, isEnabled());
        timeoutCard();
        switchCard("Lock when screen turns off", "Require unlock again after the device screen is turned off.", "lock_screen_off", true, isEnabled());

        sectionTitle("Privacy");
        switchCard("Hide app content in Recent Apps", "Prevent notes from appearing in Android recent-app previews.", "hide_recent", false, true);
        switchCard("Hide notification content", "Use private notification text for reminders and alerts.", "hide_notifications", true, isEnabled());

        sectionTitle("Require Unlock For");
        switchCard("Share or export", "Ask system unlock before sharing or exporting notes and backups.", "lock_share_export", true, isEnabled());
        switchCard("Backup and restore", "Ask system unlock before local backup, restore, or future cloud backup.", "lock_backup_restore", true, isEnabled());
        switchCard("Diary page", "Ask unlock before opening Diary.", "lock_diary", false, isEnabled());
        switchCard("Trash", "Ask unlock before opening deleted items.", "lock_trash", false, isEnabled());

        sectionTitle("Failed Unlock");
        choiceRow("Stay locked", "Keep xNotes protected until unlock succeeds.", "failed_action", "stay");
        choiceRow("Close app", "Close xNotes when system unlock is cancelled.", "failed_action", "close");
    }

    String menuSummary() {
        return isEnabled() ? "System lock enabled" : "System lock, privacy and unlock options";
    }

    boolean isEnabled() {
        return prefs.getBoolean("enabled", false);
    }

    /**
     * Returns false for any scope while the lock is off, and for unknown scope strings; backup and
     * share/export default to on, diary and trash to off.
     */
    boolean requiresUnlockFor(String scope) {
        if (!isEnabled()) return false;
        if ("diary".equals(scope)) return prefs.getBoolean("lock_diary", false);
        if ("trash".equals(scope)) return prefs.getBoolean("lock_trash", false);
        if ("backup_page".equals(scope)) return prefs.getBoolean("lock_backup_restore", true); // default ON for backup page
        if ("backup_action".equals(scope)) return prefs.getBoolean("lock_backup_restore", true);
        if ("export".equals(scope) || "share".equals(scope)) return prefs.getBoolean("lock_share_export", true);
        return false;
    }

    /**
     * appInForeground is cleared even when the mark is skipped, so handleLifecycleCancel knows not
     * to retry while the activity is hidden.
     */
    void markBackgroundTime() {
        appInForeground = false;
        // A pause caused by our own prompt is not an absence; the skip consumes the one-shot flag
        // so the next real pause is recorded.
        if (ignoreNextBackgroundMark || authShowing) {
            ignoreNextBackgroundMark = false;
            return;
        }
        backgroundAt = System.currentTimeMillis();
        prefs.edit().putLong(KEY_BACKGROUND_AT, backgroundAt).apply();
    }

    void checkLockOnResume() {
        appInForeground = true;
        applyPrivacyWindowFlags();
        // With the lock off, any stored absence and overlay are cleared so that turning it back on
        // starts clean.
        if (!isEnabled()) {
            backgroundAt = 0L;
            prefs.edit().remove(KEY_BACKGROUND_AT).apply();
            hideLockOverlay();
            return;
        }
        if (authShowing) return;

        // A prompt cancelled by the system reappears after 220 ms behind the overlay, reusing the
        // same pending action.
        if (promptCanceledByLifecycle && pendingAction != null) {
            final Runnable action = pendingAction;
            promptCanceledByLifecycle = false;
            showLockOverlay();
            // Show the prompt again after it was cancelled by the activity lifecycle.
            mainHandler.postDelayed(() -> authenticate(action), 220L);
            return;
        }

        long now = System.currentTimeMillis();
        // Reloads from preferences when the in-memory value is zero, as after the process was
        // recreated.
        if (backgroundAt <= 0L) backgroundAt = prefs.getLong(KEY_BACKGROUND_AT, 0L);

        long timeout = prefs.getLong("timeout_ms", 30000L);
        boolean lockOnOpen = prefs.getBoolean("lock_on_open", true);
        boolean awayFromApp = backgroundAt > 0L;
        // Example: left at 1000 and back at 31000 with the default 30000 ms timeout gives 30000 >=
        // 30000, so the app locks; back at 20000 gives 19000, so it does not.
        boolean expired = awayFromApp && timeout > 0L && (now - backgroundAt) >= timeout;
        // A timeout of zero or less ("Immediate") locks after any recorded absence, however short.
        expired = awayFromApp && timeout <= 0L || expired;
        boolean screenTriggered = screenWasOff && prefs.getBoolean("lock_screen_off", true);

        // Lock-on-open applies only when no background time is recorded, such as a fresh start.
        // After a recorded absence, the timeout, a screen-off or a still-shown overlay decides.
        if ((lockOnOpen && !unlockedThisSession && !awayFromApp) || expired || screenTriggered || lockOverlay != null) {
            showLockOverlay();
            // Only this unlock path marks the session unlocked and clears screenWasOff; a failed
            // unlock leaves the overlay up.
            authenticate(() -> {
                unlockedThisSession = true;
                screenWasOff = false;
                hideLockOverlay();
            });
        } else {
            // Returning within the timeout counts as still unlocked and consumes the recorded
            // absence so it is not measured again.
            if (awayFromApp) {
                backgroundAt = 0L;
                unlockedThisSession = true;
                prefs.edit().remove(KEY_BACKGROUND_AT).apply();
            }
            hideLockOverlay();
        }
    }

    /**
     * The credential screen has finished, so both prompt flags are cleared before the result is
     * handled, as the biometric callbacks do.
     */
    void onDeviceCredentialResult(boolean success) {
        authShowing = false;
        ignoreNextBackgroundMark = false;
        if (success) completeAuth();
        else failedAuth();
    }

    /**
     * Without a secure keyguard no prompt is possible, so the overlay is removed and the user is
     * sent to security settings; pendingAction is not stored in that case.
     */
    void authenticate(Runnable action) {
        if (!hasDeviceSecurity()) {
            hideLockOverlay();
            new AlertDialog.Builder(activity)
                    .setTitle("Set device lock first")
                    .setMessage("xNotes uses Android system security. Please set a phone PIN, pattern, password, fingerprint, or face unlock first.")
                    .setPositiveButton("Open settings", (d,w) -> activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)))
                    .setNegativeButton("Cancel", null)
                    .show();
            return;
        }
        pendingAction = action;
        authShowing = true;
        ignoreNextBackgroundMark = true;
        promptCanceledByLifecycle = false;
        lastAuthStartAt = System.currentTimeMillis();
        // API 28 and up use BiometricPrompt; older devices go straight to the keyguard credential
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) showBiometricPrompt();
        else showCredentialPrompt();
    }

    /**
     * FLAG_SECURE blocks screenshots and blanks the recent-apps preview; it is re-applied on each
     * render and resume so the window follows the stored option.
     */
    void applyPrivacyWindowFlags() {
        if (prefs.getBoolean("hide_recent", false)) activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * On API 29 and up the prompt itself accepts PIN, pattern or password; on API 28 a "Use PIN"
     * button opens the credential screen instead. A system cancel goes to handleLifecycleCancel,
     * any other error is a failed unlock, and a rejected finger or face only shows a toast while
     * the prompt stays open.
     */
    private void showBiometricPrompt() { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) { showCredentialPrompt(); return; } BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity).setTitle("Unlock xNotes").setSubtitle("Use fingerprint, face, PIN, pattern, or password").setDescription("xNotes is locked for your privacy."); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setDeviceCredentialAllowed(true); else builder.setNegativeButton("Use PIN", (r)->mainHandler.post(r), (d,w)->showCredentialPrompt()); BiometricPrompt prompt = builder.build(); prompt.authenticate(new CancellationSignal(), activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() { @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) { authShowing = false; ignoreNextBackgroundMark = false; completeAuth(); } @Override public void onAuthenticationError(int errorCode, CharSequence errString) { authShowing = false; ignoreNextBackgroundMark = false; if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED) handleLifecycleCancel(); else failedAuth(); } @Override public void onAuthenticationFailed() { Toast.makeText(activity, "Unlock failed", Toast.LENGTH_SHORT).show(); } }); }

    /**
     * The flag is set first so that, if the app is in the background, checkLockOnResume retries on
     * return. Example: a cancel 400 ms after the prompt opened, in the foreground, retries after
     * 350 ms if the lock is still on and no prompt is showing; a cancel at 900 ms is a failure.
     */
    private void handleLifecycleCancel() {
        promptCanceledByLifecycle = true;
        long elapsed = System.currentTimeMillis() - lastAuthStartAt;
        // A cancel long after the prompt appeared counts as a failed unlock; a quick one retries the prompt.
        if (appInForeground && elapsed > 700L) {
            failedAuth();
            promptCanceledByLifecycle = false;
        } else if (appInForeground && pendingAction != null) {
            final Runnable action = pendingAction;
            mainHandler.postDelayed(() -> {
                if (isEnabled() && !authShowing && pendingAction != null) authenticate(action);
            }, 350L);
        }
    }

    /**
     * A missing KeyguardManager or a null intent means no credential screen can be shown, which is
     * handled as a failed unlock.
     */
    private void showCredentialPrompt() {
        KeyguardManager km = (KeyguardManager) activity.getSystemService(MainActivityCore.KEYGUARD_SERVICE);
        if (km == null) { failedAuth(); return; }
        Intent intent = km.createConfirmDeviceCredentialIntent("Unlock xNotes", "Use your device PIN, pattern, or password");
        if (intent == null) { failedAuth(); return; }
        activity.startActivityForResult(intent, REQ_DEVICE_CREDENTIAL);
    }

    private boolean hasDeviceSecurity() { KeyguardManager km = (KeyguardManager) activity.getSystemService(MainActivityCore.KEYGUARD_SERVICE); return km != null && km.isKeyguardSecure(); }

    /**
     * The pending action is cleared before it runs, so the action can start another authentication
     * without losing its own action.
     */
    private void completeAuth() {
        unlockedThisSession = true;
        backgroundAt = 0L;
        screenWasOff = false;
        promptCanceledByLifecycle = false;
        prefs.edit().remove(KEY_BACKGROUND_AT).apply();
        Runnable action = pendingAction;
        pendingAction = null;
        if (action != null) action.run();
    }

    /**
     * With "close" the activity finishes; with "stay" any overlay remains and the next resume asks
     * again.
     */
    private void failedAuth() {
        promptCanceledByLifecycle = false;
        pendingAction = null;
        Toast.makeText(activity, "xNotes remains locked", Toast.LENGTH_SHORT).show();
        String action = prefs.getString("failed_action", "stay");
        if ("close".equals(action)) activity.finish();
    }

    /**
     * Does nothing without a shell or when an overlay is already attached; the overlay is
     * clickable and consumes every touch, covering the full shell and brought to the front so the
     * content beneath cannot be used.
     */
    private void showLockOverlay() { if (activity.shell == null) return; if (lockOverlay != null && lockOverlay.getParent() != null) return; LinearLayout lock=new LinearLayout(activity); lock.setOrientation(LinearLayout.VERTICAL); lock.setGravity(Gravity.CENTER); lock.setClickable(true); lock.setFocusable(true); lock.setFocusableInTouchMode(true); lock.setBackgroundColor(bgColor()); lock.setOnTouchListener((v,e)->true); TextView icon=activity.tv("🔒",36,activity.text,true); icon.setGravity(Gravity.CENTER); lock.addView(icon,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); TextView title=activity.tv("xNotes is locked",20,activity.text,true); title.setGravity(Gravity.CENTER); title.setPadding(activity.dp(18),activity.dp(10),activity.dp(18),0); lock.addView(title,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); TextView hint=activity.tv("Unlock to continue",13,activity.muted,false); hint.setGravity(Gravity.CENTER); hint.setPadding(activity.dp(18),activity.dp(6),activity.dp(18),0); lock.addView(hint,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); lockOverlay=lock; activity.shell.addView(lockOverlay,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); lockOverlay.bringToFront(); lockOverlay.requestFocus(); }

    /**
     * The field is cleared even if the view was already detached, since checkLockOnResume reads a
     * non-null overlay as still locked.
     */
    private void hideLockOverlay() { if (lockOverlay != null && lockOverlay.getParent() instanceof ViewGroup) ((ViewGroup) lockOverlay.getParent()).removeView(lockOverlay); lockOverlay = null;}

    private int bgColor() { return Color.rgb(246,247,251); }

    private void headerCard() { LinearLayout c=baseCard(); c.setPadding(activity.dp(14),activity.dp(14),activity.dp(14),activity.dp(14)); TextView t=activity.tv("System App Lock",18,activity.text,true); t.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); c.addView(t); TextView d=activity.tv("Protect xNotes using your phone’s built-in fingerprint, face unlock, PIN, pattern, or password. No custom password is stored by xNotes.",12,activity.muted,false); d.setPadding(0,activity.dp(6),0,0); c.addView(d); activity.content.addView(c,cardLp()); }

    private void sectionTitle(String s) { TextView t=activity.tv(s,13,activity.muted,true); t.setPadding(activity.dp(2),activity.dp(11),0,activity.dp(6)); activity.content.addView(t); }

    /**
     * Rows for dependent options receive enabled false while the lock is off, so their switch is
     * disabled and the row is dimmed.
     */
    private void switchCard(String title,String desc,String key,boolean def,boolean enabled) {
        LinearLayout row=baseRowCard(enabled);
        row.addView(textColumn(title,desc,enabled),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        Switch sw=new Switch(activity);
        sw.setChecked(prefs.getBoolean(key,def));
        sw.setEnabled(enabled);
        sw.setOnCheckedChangeListener((b,v)->{
            // Turning the lock on first goes through the paywall check and then requires a
            // successful unlock; the stored value is only written in the success callback.
            if ("enabled".equals(key) && v) {
                if(activity.paywall != null && !activity.paywall.hasPro()){
                    b.setChecked(false);
                    activity.paywall.show();
                    return;
                }
                // setChecked(false) re-enters this listener with v false, which stores
                // enabled=false, runs the disable path below and rebuilds the page before the
                // prompt result arrives.
                b.setChecked(false); // wait until system unlock succeeds before enabling
                authenticate(() -> {
                    prefs.edit().putBoolean("enabled",true).apply();
                    activity.render();
                });
                return;
            }
            prefs.edit().putBoolean(key,v).apply();
            if("hide_recent".equals(key)) applyPrivacyWindowFlags();
            // Turning the lock off drops the unlocked-session state and any recorded absence, and
            // removes the overlay.
            if("enabled".equals(key) && !v) { unlockedThisSession=false; backgroundAt=0L; prefs.edit().remove(KEY_BACKGROUND_AT).apply(); hideLockOverlay(); }
            activity.render();
        });
        row.addView(sw);
        activity.content.addView(row,cardLp());
    }

    /**
     * The four choices store 0, 30000, 60000 and 300000 ms in timeout_ms; 0 is read by
     * checkLockOnResume as locking on any absence.
     */
    private void timeoutCard() { LinearLayout c=baseCard(); c.setPadding(activity.dp(12),activity.dp(11),activity.dp(12),activity.dp(12)); c.addView(activity.tv("Lock after background",15,activity.text,true)); TextView d=activity.tv("Choose how quickly xNotes locks after you leave the app.",12,activity.muted,false); d.setPadding(0,activity.dp(4),0,activity.dp(9)); c.addView(d); LinearLayout r=new LinearLayout(activity); r.setOrientation(LinearLayout.HORIZONTAL); r.addView(timeoutChoice("Immediate",0)); r.addView(timeoutChoice("30 sec",30000)); r.addView(timeoutChoice("1 min",60000)); r.addView(timeoutChoice("5 min",300000)); c.addView(r); activity.content.addView(c,cardLp()); }

    /**
     * A choice is highlighted when the stored value equals it exactly; with nothing stored the
     * 30000 ms default selects "30 sec".
     */
    private TextView timeoutChoice(String label,long value) { boolean selected=prefs.getLong("timeout_ms",30000L)==value; TextView tv=activity.tv(label,12,selected?Color.WHITE:activity.text,true); tv.setGravity(Gravity.CENTER); tv.setPadding(activity.dp(8),activity.dp(8),activity.dp(8),activity.dp(8)); tv.setBackground(activity.round(selected?activity.primary:Color.rgb(244,246,250),activity.dp(14),selected?activity.primary:activity.line,1)); tv.setOnClickListener(v->{ prefs.edit().putLong("timeout_ms",value).apply(); activity.render(); }); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,activity.dp(36),1); lp.setMargins(activity.dp(2),0,activity.dp(2),0); tv.setLayoutParams(lp); return tv; }

    private void choiceRow(String title,String desc,String key,String value) {
        // With nothing stored the "stay" row shows the check mark, which matches failedAuth's
        // default.
        boolean selected=value.equals(prefs.getString(key,"stay"));
        LinearLayout row=baseRowCard(true);
        row.addView(textColumn(title,desc,true),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        TextView r=activity.tv(selected?"✓":"",18,activity.primary,true);
        r.setGravity(Gravity.CENTER);
        row.addView(r,new LinearLayout.LayoutParams(activity.dp(36),activity.dp(36)));
        row.setOnClickListener(v->{ prefs.edit().putString(key,value).apply(); activity.render(); });
        activity.content.addView(row,cardLp());
    }

    private LinearLayout baseCard(){LinearLayout c=new LinearLayout(activity);c.setOrientation(LinearLayout.VERTICAL);c.setBackground(activity.cardBg());return c;}

    /**
     * Disabled rows are drawn at 45% opacity; clicks are blocked by the switch's own enabled
     * state, not by the row.
     */
    private LinearLayout baseRowCard(boolean enabled){LinearLayout row=new LinearLayout(activity);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(activity.dp(12),activity.dp(11),activity.dp(10),activity.dp(11));row.setBackground(activity.cardBg());row.setAlpha(enabled?1f:.45f);return row;}

    private LinearLayout textColumn(String title,String desc,boolean enabled){LinearLayout col=new LinearLayout(activity);col.setOrientation(LinearLayout.VERTICAL);col.addView(activity.tv(title,15,activity.text,true));TextView d=activity.tv(desc,12,activity.muted,false);d.setPadding(0,activity.dp(3),activity.dp(8),0);col.addView(d);return col;}

    /**
     * Full-width cards with a 7 dp gap below each one.
     */
    private LinearLayout.LayoutParams cardLp(){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);lp.setMargins(0,0,0,activity.dp(7));return lp;}
}
