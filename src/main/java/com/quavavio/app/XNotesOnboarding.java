/*
 * Runs a three-step, full-screen setup dialog until a completion flag is stored in the
 * "my_notes_data" preferences. The current step lives in a field and is saved after every move, so
 * a new instance resumes at the saved step. showStep rebuilds the whole view tree for that step on
 * each call and reuses a single Dialog. Step 0 lists features, step 1 shows reminder-permission
 * rows backed by XNotesStartupPermissionGuide, and step 2 blocks progress until a terms checkbox,
 * persisted as "terms_accepted", is ticked. finish stores the flag, clears the saved step, resets
 * the activity's page and folder, dismisses the dialog and calls back into the activity.
 */
package com.quavavio.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Three-step onboarding dialog: welcome, reminder setup and terms acceptance.
 */
class XNotesOnboarding {
    /**
     * Preference key for the completion flag. finish() sets it to true and isComplete() reads it,
     * defaulting to false when absent.
     */
    static final String KEY_COMPLETE = "onboarding_complete_v1";
    /**
     * finish() writes 0 under this key only when it is absent, so a start page already chosen is
     * kept.
     */
    static final String KEY_START_PAGE = "startup_page";

    /**
     * Holds the last step reached. move() writes it after every change and finish() removes it.
     */
    private static final String KEY_STEP = "onboarding_step_v1";

    private final MainActivityCore activity;
    private final SharedPreferences prefs;
    /**
     * Created on the first showStep call and reused afterwards, so changing step replaces the
     * content of one window rather than opening another. Null until then.
     */
    private Dialog dialog;
    /**
     * Stays within 0..2 because the constructor and move() both clamp it. It selects the content,
     * the "N OF 3" label, the dot highlight and the buttons.
     */
    private int step;
    /**
     * Either 1 or -1, and only steers the slide-in animation. It starts at 1, so the first display
     * slides in from the right.
     */
    private int transitionDirection = 1;

    XNotesOnboarding(MainActivityCore activity) {
        this.activity = activity;
        // The same private preference file also holds "terms_accepted", which the terms step reads
        // and writes directly.
        prefs = activity.getSharedPreferences("my_notes_data", Activity.MODE_PRIVATE);
        // A missing key reads as 0. Negative saved values fail both checks below and also land on
        // step 0.
        int restored = prefs.getInt(KEY_STEP, 0);
        // Saved steps of 2 or more resume at the terms step; a saved 1 resumes at reminder setup.
        step = restored >= 2 ? 2 : restored >= 1 ? 1 : 0;
    }

    boolean isComplete() {
        return prefs.getBoolean(KEY_COMPLETE, false);
    }

    /**
     * Rebuilds only while the dialog is visible on the reminder step, so that step's rows re-read
     * the current permission state. On other steps, and when hidden, it does nothing.
     */
    void refreshIfShowing() {
        if (dialog != null && dialog.isShowing() && step == 1) showStep();
    }

    /**
     * Does nothing once the completion flag is stored. Otherwise it shows whichever step the
     * constructor restored.
     */
    void showIfNeeded() {
        if (!isComplete()) showStep();
    }

    /**
     * Builds a fresh layout for the current step and installs it with setContentView, discarding
     * the previous step's views. The dialog is shown only if it is not already visible, so
     * repeated calls swap content without reopening the window.
     */
    private void showStep() {
        // Returns early when the activity is finishing, because showing a dialog attached to a
        // finishing activity can fail.
        if (activity.isFinishing()) return;
        if (dialog == null) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Back presses and outside touches cannot dismiss the dialog. Only finish() closes it.
            dialog.setCancelable(false);
        }

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(22), dp(20), dp(22), dp(18));
        root.setBackgroundColor(Color.rgb(246, 247, 251));

        // Shows the step as 1-based, e.g. step 1 renders "SETUP • 2 OF 3".
        TextView label = tv("SETUP  •  " + (step + 1) + " OF 3", 12, Color.rgb(91, 80, 255), true);
        label.setGravity(Gravity.CENTER);
        root.addView(label);

        LinearLayout dots = new LinearLayout(activity);
        dots.setGravity(Gravity.CENTER);
        dots.setPadding(0, dp(9), 0, dp(14));
        for (int i = 0; i < 3; i++) {
            View dot = new View(activity);
            // Dots up to and including the current step take the accent colour, and the current
            // dot is widened to 28dp against 7dp. On step 1, for example, dots 0 and 1 are
            // coloured and dot 1 is the wide one.
            dot.setBackground(round(i <= step ? Color.rgb(91, 80, 255) : Color.rgb(218, 222, 232), dp(3), 0, 0));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(i == step ? 28 : 7), dp(6));
            lp.setMargins(dp(3), 0, dp(3), 0);
            dots.addView(dot, lp);
        }
        root.addView(dots);

        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        scroll.addView(content);
        // A height of 0 with weight 1 makes the scroll area take all space between the dots and
        // the nav row, so the buttons stay at the bottom however long the content is.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // step is always 0, 1 or 2, so every other value reaching the final branch means the terms
        // step.
        if (step == 0) welcome(content);
        else if (step == 1) reminderSetup(content);
        else terms(content);

        LinearLayout nav = new LinearLayout(activity);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setPadding(0, dp(14), 0, 0);
        // Back appears only after the first step. Without it, Next gets weight 2 alone in the row
        // and spans the full width anyway.
        if (step > 0) {
            TextView back = button("Back", false);
            back.setOnClickListener(v -> move(-1));
            nav.addView(back, new LinearLayout.LayoutParams(0, dp(50), 1));
        }
        TextView next = button(step == 2 ? "Start using xNotes" : "Continue", true);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, dp(50), step > 0 ? 1 : 2);
        if (step > 0) np.setMargins(dp(10), 0, 0, 0);
        nav.addView(next, np);
        next.setOnClickListener(v -> {
            // Checks the saved preference rather than the checkbox view. This works because the
            // checkbox listener writes the preference on every toggle.
            if (step == 2 && !prefs.getBoolean("terms_accepted", false)) {
                Toast.makeText(activity, "Please accept the Terms and Privacy Policy to continue", Toast.LENGTH_SHORT).show();
                return;
            }
            // Next on the final step completes onboarding, while on earlier steps it advances by
            // one.
            if (step == 2) finish(); else move(1);
        });
        root.addView(nav);

        dialog.setContentView(root);
        // The window is configured after setContentView, and getWindow() may return null, hence
        // the guards.
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background removes the default dialog frame so the root's own
            // colour shows. Window animations are turned off because the content animates itself
            // below.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setWindowAnimations(0);
        }
        if (!dialog.isShowing()) dialog.show();
        // The size is set after show(). Together with the transparent background, this lets the
        // root fill the screen.
        if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Content starts invisible and 24dp off to the side given by transitionDirection, then
        // slides to 0. After Back (direction -1) it starts at -24dp and enters from the left.
        content.setAlpha(0f);
        content.setTranslationX(dp(24) * transitionDirection);
        content.animate().alpha(1f).translationX(0f).setDuration(220).start();
        // The nav row fades in 60ms after the content starts, so the buttons appear slightly after
        // the new step.
        nav.setAlpha(0f);
        nav.animate().alpha(1f).setStartDelay(60).setDuration(180).start();
    }

    private void welcome(LinearLayout l) {
        hero(l, "✎", "Welcome to xNotes", "One private place for your notes, tasks, diary entries and quick thoughts.");
        feature(l, "▤", "Notes & folders", "Keep ideas organised and easy to find.");
        feature(l, "✓", "Tasks & reminders", "Plan important work and receive alerts on time.");
        feature(l, "◫", "Diary & Quick Notes", "Capture your day or save something instantly.");
    }

    /**
     * Each row reflects permission state at the moment the step is built. Tapping a row that is
     * not yet enabled runs the matching guide action, and enabled rows have no tap action.
     */
    private void reminderSetup(LinearLayout l) {
        hero(l, "✓", "Reminder setup",
                "These optional settings can improve reminder delivery. You can continue without changing them.");

        boolean notifications = XNotesStartupPermissionGuide.notificationsEnabled(activity);
        setting(l, "Notifications", notifications ? "Enabled" : "Optional", notifications,
                v -> XNotesStartupPermissionGuide.requestNotifications(activity));

        // The exact-alarm row is added only on Android 12 (API level S) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean exact = XNotesStartupPermissionGuide.exactAlarmsEnabled(activity);
            setting(l, "Exact reminder timing", exact ? "Enabled" : "Optional", exact,
                    v -> XNotesStartupPermissionGuide.openExactAlarmSettings(activity));
        }
        boolean battery = XNotesStartupPermissionGuide.batteryOptimisationIgnored(activity);
        setting(l, "Battery optimisation", battery ? "Unrestricted" : "Optional", battery,
                v -> XNotesStartupPermissionGuide.openBatterySettings(activity));

        // The closing sentence is picked by importantSettingsReady. Either way the user may
        // continue, since Next is not gated on this step.
        if (XNotesStartupPermissionGuide.importantSettingsReady(activity)) {
            note(l, "Reminder settings are ready. You can continue.");
        } else {
            note(l, "You can continue now. Without these settings, reminders may be delayed or unavailable.");
        }
    }

    /**
     * Acceptance is stored only through the checkbox. Reading the terms or opening the policy page
     * does not change it.
     */
    private void terms(LinearLayout l) {
        hero(l, "✓", "Terms and privacy", "Please review and accept the required policies before using xNotes.");

        l.addView(policyLink("Read full Terms of Use", this::showTermsPage),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));

        TextView privacy = policyLink("Open Privacy Policy webpage", this::openPrivacyPolicy);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        plp.setMargins(0, dp(9), 0, dp(14));
        l.addView(privacy, plp);

        CheckBox agree = new CheckBox(activity);
        agree.setText("I agree to the Terms of Use and Privacy Policy");
        agree.setTextSize(14);
        agree.setTextColor(Color.rgb(19, 26, 45));
        // Starts from the saved flag, so returning to this step via Back and Continue shows the
        // earlier choice.
        agree.setChecked(prefs.getBoolean("terms_accepted", false));
        // Each toggle is persisted immediately with apply(). Unchecking writes false, which blocks
        // Next again.
        agree.setOnCheckedChangeListener((b, checked) -> prefs.edit().putBoolean("terms_accepted", checked).apply());
        l.addView(agree, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Marks onboarding complete and hands control back to the activity. It is reached only from
     * the final step's Next handler after the terms check passes.
     */
    private void finish() {
        // Removing the saved step means a later instance reads 0 and would begin at the first step
        // if shown again.
        SharedPreferences.Editor editor = prefs.edit().putBoolean(KEY_COMPLETE, true).remove(KEY_STEP);
        if (!prefs.contains(KEY_START_PAGE)) editor.putInt(KEY_START_PAGE, 0);
        editor.apply();
        // The activity's page and openedFolderId are reset before render(), so the redraw uses
        // page 0 and folder id 0. The completion callback runs last, after the dialog is gone.
        activity.page = 0;
        activity.openedFolderId = 0L;
        dialog.dismiss();
        activity.render();
        activity.onOnboardingCompleted();
    }

    /**
     * Clamps the new step to 0..2 and saves it before rebuilding, so a restart resumes at the new
     * step. From step 1, move(-1) saves 0 and the content slides in from the left.
     */
    private void move(int direction) {
        transitionDirection = direction < 0 ? -1 : 1;
        step = Math.max(0, Math.min(2, step + direction));
        prefs.edit().putInt(KEY_STEP, step).apply();
        showStep();
    }

    /**
     * Adds a centred 66dp icon badge, a bold title and a grey body to the scrolling content. Each
     * step starts with this block.
     */
    private void hero(LinearLayout l, String icon, String title, String body) {
        TextView i = tv(icon, 35, Color.rgb(91, 80, 255), true);
        i.setGravity(Gravity.CENTER);
        i.setBackground(round(Color.rgb(238, 237, 255), dp(30), 0, 0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(66), dp(66));
        lp.setMargins(0, dp(4), 0, dp(14));
        l.addView(i, lp);
        TextView t = tv(title, 24, Color.rgb(19, 26, 45), true);
        t.setGravity(Gravity.CENTER);
        l.addView(t);
        TextView b = tv(body, 15, Color.rgb(105, 114, 135), false);
        b.setGravity(Gravity.CENTER);
        b.setLineSpacing(dp(2), 1f);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.setMargins(0, dp(9), 0, dp(20));
        l.addView(b, blp);
    }

    /**
     * Adds one non-clickable card: a 42dp icon cell and a title over a detail line, with the text
     * column taking the remaining width.
     */
    private void feature(LinearLayout l, String icon, String title, String detail) {
        LinearLayout row = card();
        TextView i = tv(icon, 20, Color.rgb(91, 80, 255), true);
        i.setGravity(Gravity.CENTER);
        row.addView(i, new LinearLayout.LayoutParams(dp(42), dp(42)));
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dp(10), 0, 0, 0);
        text.addView(tv(title, 14, Color.rgb(19, 26, 45), true));
        text.addView(tv(detail, 12, Color.rgb(105, 114, 135), false));
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        l.addView(row, cardLp());
    }

    /**
     * Enabled rows show the value in green with no click handler. Other rows show it in amber with
     * "  ›" appended, e.g. "Optional  ›", and run the action when tapped.
     */
    private void setting(LinearLayout l, String title, String value, boolean enabled, View.OnClickListener action) {
        LinearLayout row = card();
        row.addView(tv(title, 14, Color.rgb(19, 26, 45), true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(tv(value + (enabled ? "" : "  ›"), 12,
                        enabled ? Color.rgb(22, 163, 74) : Color.rgb(217, 119, 6), true));
        if (!enabled) row.setOnClickListener(action);
        l.addView(row, cardLp());
    }

    /**
     * Read-only variant: passes a null action, so even a row that is not enabled gets a null click
     * listener.
     */
    private void status(LinearLayout l, String title, String value, boolean enabled) {
        setting(l, title, value, enabled, null);
    }

    /**
     * Adds a small centred grey line with side margins, used as the reminder step's closing
     * sentence.
     */
    private void note(LinearLayout l, String text) {
        TextView n = tv(text, 12, Color.rgb(105, 114, 135), false);
        n.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nlp.setMargins(dp(6), dp(12), dp(6), 0);
        l.addView(n, nlp);
    }

    /**
     * Builds a horizontal row with a white fill, 16dp corners and a light border. The border width
     * of 1 passed to round() is in raw pixels, not dp.
     */
    private LinearLayout card() {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(13), dp(11), dp(13), dp(11));
        row.setBackground(round(Color.WHITE, dp(16), Color.rgb(229, 232, 240), 1));
        return row;
    }

    /**
     * Returns new params on every call, because each added view needs its own instance. The 9dp
     * bottom margin spaces stacked cards.
     */
    private LinearLayout.LayoutParams cardLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(9));
        return lp;
    }

    /**
     * Wraps a Runnable in a secondary-style button with a trailing chevron. Terms and privacy
     * links use it to share one look.
     */
    private TextView policyLink(String text, Runnable action) {
        TextView w = button(text + "  ›", false);
        w.setOnClickListener(v -> action.run());
        return w;
    }

    /**
     * Opens the policy page through an ACTION_VIEW intent. Any exception, such as when no
     * installed app handles the link, shows a toast instead of crashing.
     */
    private void openPrivacyPolicy() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://appmaker.example/apps/xnotes-privacy.html")));
        } catch (Exception e) {
            Toast.makeText(activity, "Unable to open the Privacy Policy webpage", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a separate full-screen dialog above the onboarding dialog. It is built anew on each
     * call and not kept in a field. setCancelable is not called here, so Back can dismiss it, as
     * can the header arrow and the Close button. Nothing here records acceptance.
     */
    private void showTermsPage() {
        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(246, 247, 251));

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(12), dp(10), dp(16), dp(10));
        top.setBackgroundColor(Color.WHITE);

        TextView close = tv("‹", 32, Color.rgb(91, 80, 255), true);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> d.dismiss());
        top.addView(close, new LinearLayout.LayoutParams(dp(46), dp(46)));

        TextView title = tv("Terms of Use", 21, Color.rgb(19, 26, 45), true);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(18), dp(20), dp(26));
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The body is static text. termsSection pairs a bold numbered heading with a body block,
        // and termsBody alone is used for the opening paragraph.
        termsTitle(content, "xNotes Terms of Use");
        termsBody(content, "Last updated: 7 August 2026\n\nThese Terms of Use govern your use of the xNotes application. By accepting these Terms or using xNotes, you agree to them. If you do not agree, do not use the app.");

        termsSection(content, "1. About xNotes",
                "xNotes is a note-taking and organisation application that provides notes, folders, tasks, reminders, quick notes, diary entries, backup, export and privacy features. Some features may vary by device or Android version.");

        termsSection(content, "2. Your content",
                "You retain ownership of the notes and other content you create. You are responsible for the content you save, its accuracy, and ensuring that you have the right to store or share it. Do not use xNotes to create, store or distribute unlawful or harmful content.");

        termsSection(content, "3. Local storage and backups",
                "App content is primarily stored on your device. You are responsible for maintaining suitable backups of important information. Before clearing app data, uninstalling xNotes, resetting or replacing your device, create and verify a backup. We are not responsible for loss caused by device failure, deletion, incomplete backups, unavailable storage, operating-system changes or actions outside our control.");

        termsSection(content, "4. Reminders and notifications",
                "Reminder delivery depends on Android, notification permission, exact-alarm access, battery settings, device manufacturer restrictions, time settings and whether the device is operating normally. xNotes helps you check relevant settings but cannot guarantee that every reminder will arrive at an exact time. Do not rely on xNotes as the only reminder for emergencies, medication, personal safety, legal deadlines or other critical events.");

        termsSection(content, "5. App lock and security",
                "App-lock and device-authentication features provide additional privacy but do not replace device security or backups. Keep your device, account credentials and unlock methods secure. No security system can guarantee absolute protection.");

        termsSection(content, "6. Acceptable use",
                "You must not misuse xNotes, attempt to disrupt or reverse engineer it except where permitted by law, bypass security, introduce harmful code, infringe another person’s rights, or use the app in violation of applicable law.");

        termsSection(content, "7. Availability and changes",
                "We may improve, update, add, remove or discontinue features. Updates may be required for security, compatibility or continued operation. We do not promise uninterrupted or error-free availability on every device.");

        termsSection(content, "8. Third-party services",
                "Some actions, such as opening links, sharing, exporting or using device authentication, may rely on Android or third-party apps and services. Their own terms and privacy practices apply to those services.");

        termsSection(content, "9. Disclaimer",
                "xNotes is provided on an ‘as available’ basis. To the extent permitted by law, we exclude implied warranties that are not required by law. Nothing in these Terms excludes rights or liabilities that cannot legally be excluded.");

        termsSection(content, "10. Limitation of liability",
                "To the extent permitted by law, we are not liable for indirect or consequential loss, loss of data, missed reminders, lost opportunities or losses caused by circumstances beyond our reasonable control. You should keep independent copies of important information and use an appropriate specialist service for critical reminders.");

        termsSection(content, "11. Termination",
                "You may stop using xNotes at any time. We may restrict availability where reasonably necessary for security, legal compliance or prevention of misuse. Provisions that logically continue after use ends—including ownership, disclaimers and liability limits—remain effective.");

        termsSection(content, "12. Governing law",
                "These Terms are governed by the laws applicable in England and Wales, without removing any mandatory consumer protections or rights you may have under the law of the country where you live.");

        termsSection(content, "13. Changes to these Terms",
                "We may update these Terms when the app, legal requirements or our practices change. Where appropriate, the app will ask you to review updated Terms. Continuing to use xNotes after an update means you accept the revised Terms.");

        termsSection(content, "14. Privacy",
                "How xNotes handles information is explained in the Privacy Policy available at appmaker.example/apps/xnotes-privacy.html.");

        termsSection(content, "15. Contact",
                "For questions about xNotes or these Terms, use the contact information provided on appmaker.example.");

        // Close sits at the end of the scrolling content, so it is reached only after scrolling
        // past every section.
        TextView done = button("Close", true);
        done.setOnClickListener(v -> d.dismiss());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        lp.setMargins(0, dp(10), 0, 0);
        content.addView(done, lp);

        d.setContentView(root);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setWindowAnimations(0);
        }
        d.show();
        // As in showStep, the full-screen size is applied after show() on the non-null window.
        if (w != null) w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Adds the document title at 24sp bold, with no margins of its own.
     */
    private void termsTitle(LinearLayout c, String text) {
        c.addView(tv(text, 24, Color.rgb(19, 26, 45), true));
    }

    /**
     * Gives the heading 18dp above and 6dp below, then appends its body through termsBody.
     */
    private void termsSection(LinearLayout c, String title, String body) {
        TextView t = tv(title, 16, Color.rgb(19, 26, 45), true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(18), 0, dp(6));
        c.addView(t, lp);
        termsBody(c, body);
    }

    /**
     * Full-width body text, with 3dp of extra line spacing for readability on long paragraphs.
     */
    private void termsBody(LinearLayout c, String text) {
        TextView b = tv(text, 14, Color.rgb(75, 84, 103), false);
        b.setLineSpacing(dp(3), 1f);
        c.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Primary buttons are accent-filled with white text. Secondary ones are white with accent
     * text. Both get a 1px accent border and 15dp corners.
     */
    private TextView button(String text, boolean primary) {
        TextView b = tv(text, 15, primary ? Color.WHITE : Color.rgb(91, 80, 255), true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(round(primary ? Color.rgb(91, 80, 255) : Color.WHITE, dp(15), Color.rgb(91, 80, 255), 1));
        return b;
    }

    /**
     * setTextSize(float) interprets the value as sp, so sizes follow the user's font scale.
     */
    private TextView tv(String text, int sp, int color, boolean bold) {
        TextView v = new TextView(activity);
        v.setText(text);
        v.setTextSize(sp);
        v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return v;
    }

    /**
     * A stroke is added only when width is positive. Calls passing 0, such as the step dots and
     * hero badge, get a plain filled shape.
     */
    private GradientDrawable round(int fill, int radius, int stroke, int width) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(radius);
        if (width > 0) d.setStroke(width, stroke);
        return d;
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel by adding 0.5 before truncation. At
     * density 2.75, dp(22) is 60.5 + 0.5 = 61.
     */
    private int dp(int v) {
        return (int) (v * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
