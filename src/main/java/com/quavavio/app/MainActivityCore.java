/*
 * Keeps the five item lists loaded from the database in memory and draws the app around them: a
 * shell with a top bar, a search field, a scrolling content column and an add button, whose
 * content is refilled by render for the current page. onCreate must open the preferences and
 * database, load the items and create the page helpers before buildShell and openPage, because
 * render draws from all of them. The diary editor replaces everything in root and leaves through
 * buildShell followed by render, which clears the shared editor state: noteEditorOpen,
 * activeBackAction, activeRichEditor and the debounced autosave. The tool panel and the file
 * picker work on the open editor; picked files come back through onActivityResult.
 */
package com.quavavio.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * The app's shell and shared state: the five item lists, the top bar with search and the page
 * menu, the pages (Tasks, Diary, Trash, Backup & restore, App lock), the editors' autosave and the
 * note tool layer. Pages draw into content; editors take over root.
 */
class MainActivityCore extends NotesEditorCore {
    /**
     * These values are also indexes into PAGE_TITLES and into the first five menu rows of
     * showMenu, so their order must match both arrays. openPage turns any value outside 0..4 into
     * Tasks.
     */
    static final int PAGE_TASKS = 0, PAGE_DIARY = 1, PAGE_TRASH = 2, PAGE_BACKUP = 3, PAGE_LOCK = 4;
    /**
     * render reads this with page as the index, so a new page needs its title at the same
     * position.
     */
    private static final String[] PAGE_TITLES = {"Tasks", "Diary", "Trash", "Backup & restore", "App lock"};
    /**
     * onActivityResult sends results carrying this code to insertPickedAttachment and keeps them
     * away from the backup page.
     */
    private static final int REQ_ATTACHMENT = 8820;
    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. The L suffixes make the product long; as an int
     * it would overflow past 2,147,483,647.
     */
    private static final long TRASH_KEEP_MS = 30L * 24L * 60L * 60L * 1000L;

    /**
     * The palette that the view builders in this class use for backgrounds, text, chips and
     * accents.
     */
    final int bg = Color.rgb(246, 247, 251), text = Color.rgb(19, 26, 45), muted = Color.rgb(102, 112, 133),
            primary = Color.rgb(91, 80, 255), primaryDark = Color.rgb(67, 56, 202), softPrimary = Color.rgb(238, 236, 255),
            line = Color.rgb(228, 231, 236), green = Color.rgb(22, 163, 74), orange = Color.rgb(234, 88, 12);

    /**
     * In-memory copies of the five item kinds. Trashed and archived items stay in these lists and
     * are only flagged. An edit reaches the database only when save() writes all five lists back.
     */
    final ArrayList<XNotesItem> notes = new ArrayList<>(), folders = new ArrayList<>(), todos = new ArrayList<>(),
            lists = new ArrayList<>(), diaries = new ArrayList<>();

    /**
     * Opened in onCreate under "my_notes_data". It holds the start page and, on older installs,
     * the legacy "data" JSON that loadItems migrates.
     */
    SharedPreferences prefs;
    XNotesDatabase db;
    XNotesPaywall paywall;
    XNotesDonation donation;
    AppLockPage lock;
    XNotesOnboarding onboarding;
    XNotesRatingManager rating;
    TodoPageDesign todoPage;
    XNotesBackupPage backupPage;

    /**
     * shell holds root and the FAB. Editors empty root and fill it themselves. content sits inside
     * the ScrollView and is cleared and refilled by each render.
     */
    FrameLayout shell;
    LinearLayout root;
    LinearLayout content;
    ImageButton fab;
    private TextView pageTitle;
    private EditText search;
    private TextView viewModeChip;
    /**
     * Mirrors the search field. The watcher in buildShell only updates it and re-renders when the
     * text actually differs.
     */
    String query = "";

    /**
     * Read by render to pick the title, the visible controls and the page body. openPage clamps it
     * to 0..4.
     */
    int page = PAGE_TASKS;
    long openedFolderId;
    /**
     * True while an editor owns root. It stops refreshProStatusUi from re-rendering and makes the
     * rating moment check fail.
     */
    boolean noteEditorOpen;
    /**
     * Set by buildShell when it closes an editor or a back action, then consumed once by the next
     * render.
     */
    private boolean ratingCheckDue;
    /**
     * When not null, the back key runs this instead of page navigation. Editors set it and
     * buildShell clears it.
     */
    Runnable activeBackAction;
    XNotesRichEditor activeRichEditor;
    /**
     * Remembers which editor asked for a file, because the picked file arrives later in
     * onActivityResult.
     */
    private XNotesRichEditor attachmentEditor;
    private Runnable activeEditorSave;
    /**
     * True while a delayed autosave is posted and has not run yet. flushEditorAutoSave runs the
     * save only when this is set.
     */
    private boolean editorSavePending;
    final Handler editorSaveHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending flag is cleared before the save runs, so a flush that comes after this has
     * already fired does not save a second time.
     */
    final Runnable delayedEditorSave = () -> { editorSavePending = false; if (activeEditorSave != null) activeEditorSave.run(); };
    /**
     * The tool panel adds systemBottomInset to its bottom margin so it stays above the system bar
     * area.
     */
    int systemTopInset, systemBottomInset;

    /**
     * State of the Tasks page view, kept on the activity so it survives each rebuild of the shell.
     */
    String selectedTodoCategory = "All";
    String todoViewMode = "list";
    Calendar todoMonth = Calendar.getInstance();
    Calendar todoSelectedDay = Calendar.getInstance();
    boolean todoCompletedExpanded = true;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The start page and the legacy data are read from these preferences.
        prefs = getSharedPreferences("my_notes_data", MODE_PRIVATE);
        // Sets the month cursor to day 1 so the calendar month starts on its first day.
        todoMonth.set(Calendar.DAY_OF_MONTH, 1);
        db = new XNotesDatabase(this);
        // Loads the items before any helper or view exists, because the Tasks page and reminders
        // read the lists.
        loadItems();
        paywall = new XNotesPaywall(this);
        donation = new XNotesDonation(this);
        lock = new AppLockPage(this);
        todoPage = new TodoPageDesign(this);
        backupPage = new XNotesBackupPage(this);
        onboarding = new XNotesOnboarding(this);
        // The rating manager gets the moment check as a callback, so it can ask again later
        // whether a prompt may appear.
        rating = new XNotesRatingManager(this, prefs, this::isSafeMoment);
        // buildShell must come before openPage, because render returns early while content is
        // still null.
        buildShell();
        openPage(prefs.getInt(XNotesOnboarding.KEY_START_PAGE, PAGE_TASKS));
        XNotesReminderManager.ensureReminderReliabilityPermissions(this);
        XNotesReminderManager.scheduleAll(this, todos);
        XNotesAutoBackupReceiver.scheduleAll(this);
        onboarding.showIfNeeded();
        rating.registerSession();
        // When a reminder notification launched the activity, its task opens straight in the
        // editor.
        openTaskFromIntent(getIntent());
    }

    /**
     * Trash older than 30 days is purged first. An empty database takes the legacy JSON kept under
     * "data" once: it is written to the database and the key is removed.
     */
    private void loadItems() {
        // Purging before the load keeps expired trash out of the in-memory lists.
        db.purgeTrashOlderThan(System.currentTimeMillis() - TRASH_KEEP_MS);
        db.loadInto(notes, folders, todos, lists, diaries);
        String legacy = prefs.getString("data", null);
        // Migration runs only when the database is empty and legacy JSON exists. In any other case
        // the "data" key is left as it is.
        if (db.countItems() > 0 || legacy == null) return;
        try {
            JSONObject old = new JSONObject(legacy);
            ArrayList<XNotesItem> all = new ArrayList<>();
            // All five arrays are parsed into one combined list. optJSONArray gives null for a
            // missing key, and fromJson receives that as is.
            for (String key : new String[]{"notes", "folders", "todos", "lists", "diaries"}) XNotesAutoBackupReceiver.fromJson(old.optJSONArray(key), all);
            // XNotesDatabase.addToList receives each parsed item together with all five lists.
            for (XNotesItem it : all) XNotesDatabase.addToList(it, notes, folders, todos, lists, diaries);
            // Writing, purging and reloading makes the lists match what the database now holds,
            // which also drops migrated trash older than 30 days.
            db.saveAll(notes, folders, todos, lists, diaries);
            db.purgeTrashOlderThan(System.currentTimeMillis() - TRASH_KEEP_MS);
            db.loadInto(notes, folders, todos, lists, diaries);
            // The key is removed only after the writes succeed. If an exception is thrown, the key
            // stays and migration is tried again on the next launch.
            prefs.edit().remove("data").apply();
        } catch (Exception e) {
            Toast.makeText(this, "Could not read older notes", Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the one that just arrived.
        setIntent(intent);
        openTaskFromIntent(intent);
    }

    private void openTaskFromIntent(Intent intent) {
        // 0 stands for "no task": it is the default when the extra is missing or the intent is
        // null.
        long id = intent == null ? 0L : intent.getLongExtra("open_task_id", 0L);
        if (id == 0L) return;
        // Removing the extra means the same intent cannot open the task a second time if it is
        // handled again.
        intent.removeExtra("open_task_id");
        for (XNotesItem item : todos) if (item.id == id && !item.trashed) { page = PAGE_TASKS; todoEditorPage(item); return; }
    }

    @Override protected void onResume() {
        super.onResume();
        // The lock check runs first on each return to the foreground.
        lock.checkLockOnResume();
        onboarding.refreshIfShowing();
        paywall.refreshPurchases();
        donation.refreshPurchases();
    }

    @Override protected void onPause() {
        // Pending edits are flushed to the database before the lock records when the app went to
        // the background.
        flushEditorAutoSave();
        lock.markBackgroundTime();
        super.onPause();
    }

    @Override protected void onDestroy() {
        donation.destroy();
        lock.destroy();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Back order: an open editor or dialog action first, then any other page returns to Tasks,
        // and only from Tasks does the activity finish.
        if (activeBackAction != null) { activeBackAction.run(); return; }
        if (page != PAGE_TASKS) { openPage(PAGE_TASKS); return; }
        super.onBackPressed();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Device credential results go to the lock, picker results to the attachment insert, and
        // every other code to the backup page.
        if (requestCode == AppLockPage.REQ_DEVICE_CREDENTIAL) { lock.onDeviceCredentialResult(resultCode == RESULT_OK); return; }
        // A cancelled pick or a result without a Uri is ignored.
        if (requestCode == REQ_ATTACHMENT) { if (resultCode == RESULT_OK && data != null && data.getData() != null) insertPickedAttachment(data.getData()); return; }
        backupPage.onActivityResult(requestCode, resultCode, data);
    }

    /** Onboarding has already rendered page 0; its reminder step may have changed what reminders may do. */
    void onOnboardingCompleted() {
        XNotesReminderManager.ensureReminderReliabilityPermissions(this);
    }

    void refreshProStatusUi() {
        // While an editor owns root the list is not redrawn. Closing the editor rebuilds and
        // renders the shell anyway.
        if (!noteEditorOpen) render();
    }

    // ----- shell -----

    /** Builds the list shell: top bar, scrolling content and the FAB. Leaving an editor ends here. */
    void buildShell() {
        // Leaving an editor or a back action arms the one-time rating check for the next render.
        ratingCheckDue = noteEditorOpen || activeRichEditor != null || activeBackAction != null;
        noteEditorOpen = false;
        activeBackAction = null;
        activeRichEditor = null;
        // Passing null cancels any posted autosave. Callers leaving an editor must have saved
        // before they get here.
        setActiveEditorSave(null);
        // A new view tree is built on every call. setContentView at the end swaps it in, and the
        // old views are dropped.
        shell = new FrameLayout(this);
        shell.setBackgroundColor(bg);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        shell.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(6), dp(6), dp(10), dp(4));
        ImageButton menu = topIconButton("ic_google_view_list_24", "Menu");
        menu.setOnClickListener(v -> showMenu());
        bar.addView(menu, new LinearLayout.LayoutParams(dp(44), dp(44)));
        pageTitle = tv("", 20, text, true);
        bar.addView(pageTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        viewModeChip = tv("", 12, primary, true);
        viewModeChip.setGravity(Gravity.CENTER);
        viewModeChip.setPadding(dp(12), 0, dp(12), 0);
        viewModeChip.setBackground(round(softPrimary, dp(16), Color.TRANSPARENT, 0));
        viewModeChip.setOnClickListener(v -> {
            // Cycles list → grid → calendar → list. Any unknown value goes back to list.
            todoViewMode = "list".equals(todoViewMode) ? "grid" : "grid".equals(todoViewMode) ? "calendar" : "list";
            render();
        });
        bar.addView(viewModeChip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        search = new EditText(this);
        search.setHint("Search");
        search.setSingleLine(true);
        search.setTextSize(14);
        search.setTextColor(text);
        search.setHintTextColor(muted);
        search.setPadding(dp(14), dp(8), dp(14), dp(8));
        search.setBackground(round(Color.WHITE, dp(20), line, 1));
        // Restores the current query. The watcher is attached after this line, so restoring the
        // text does not trigger a render.
        search.setText(query);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // The equality check stops repeated renders, for example when openPage resets the text
            // to "" after query is already "".
            @Override public void afterTextChanged(Editable s) { if (!s.toString().equals(query)) { query = s.toString(); render(); } }
        });
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
        searchLp.setMargins(dp(14), 0, dp(14), dp(6));
        root.addView(search, searchLp);

        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // The 96dp bottom padding keeps the last card clear of the 56dp FAB and its 24dp margin.
        content.setPadding(dp(14), dp(4), dp(14), dp(96));
        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        fab = new ImageButton(this);
        // The icon is looked up by name. A result of 0 means the drawable is missing, and the
        // button is left without an image.
        int add = getResources().getIdentifier("ic_google_add_24", "drawable", getPackageName());
        if (add != 0) fab.setImageResource(add);
        fab.setColorFilter(Color.WHITE);
        fab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        fab.setPadding(dp(16), dp(16), dp(16), dp(16));
        fab.setBackground(round(primary, dp(28), primary, 0));
        fab.setElevation(dp(4));
        fab.setContentDescription("Add");
        // The FAB is visible only on Tasks and Diary. On Diary it starts a new entry; on Tasks it
        // starts a new task.
        fab.setOnClickListener(v -> { if (page == PAGE_DIARY) diaryEditorPage(null); else todoEditorPage(null); });
        FrameLayout.LayoutParams fabLp = new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.BOTTOM | Gravity.END);
        fabLp.setMargins(0, 0, dp(20), dp(24));
        shell.addView(fab, fabLp);
        setContentView(shell);
    }

    /** Opens a page from the menu or the start; Diary, Trash and Backup ask unlock when set to. */
    void openPage(int target) {
        // Diary, Trash and Backup map to lock scopes. Tasks and App lock have none and open at
        // once.
        String scope = target == PAGE_DIARY ? "diary" : target == PAGE_TRASH ? "trash" : target == PAGE_BACKUP ? "backup_page" : null;
        // query is cleared before the field, so the watcher sees equal text and does not render
        // twice.
        Runnable open = () -> { page = target < PAGE_TASKS || target > PAGE_LOCK ? PAGE_TASKS : target; query = ""; if (search != null) search.setText(""); render(); };
        // When unlock is required, open is handed to lock.authenticate and the page stays
        // unchanged until that runs it.
        if (scope != null && lock.requiresUnlockFor(scope)) lock.authenticate(open);
        else open.run();
    }

    /** Redraws the current page into content and the top bar's page parts. */
    void render() {
        // content is null until buildShell has run, so an early call does nothing.
        if (content == null) return;
        content.removeAllViews();
        // The search field shows only on the three list pages, and the view-mode chip only on
        // Tasks.
        boolean list = page == PAGE_TASKS || page == PAGE_DIARY || page == PAGE_TRASH;
        pageTitle.setText(PAGE_TITLES[page]);
        search.setVisibility(list ? View.VISIBLE : View.GONE);
        viewModeChip.setVisibility(page == PAGE_TASKS ? View.VISIBLE : View.GONE);
        viewModeChip.setText("list".equals(todoViewMode) ? "List" : "grid".equals(todoViewMode) ? "Grid" : "Calendar");
        viewModeChip.setContentDescription("View: " + viewModeChip.getText());
        fab.setVisibility(page == PAGE_TASKS || page == PAGE_DIARY ? View.VISIBLE : View.GONE);
        // Pages 0 to 3 have their own renderer, and any other value falls to the lock page.
        if (page == PAGE_TASKS) todoPage.render(query);
        else if (page == PAGE_DIARY) renderDiary();
        else if (page == PAGE_TRASH) renderTrash();
        else if (page == PAGE_BACKUP) backupPage.render();
        else lock.render();
        // The flag is reset before the check, so one editor exit leads to at most one rating
        // check. The check gets the current moment and the active item count.
        if (ratingCheckDue) { ratingCheckDue = false; rating.maybeShow(isSafeMoment(), activeCount()); }
    }

    private boolean isSafeMoment() {
        // True only on the Tasks or Diary list, with no editor open and neither the paywall nor
        // the rating popup showing.
        return !noteEditorOpen && (page == PAGE_TASKS || page == PAGE_DIARY) && !paywall.isShowing() && !rating.isPopupShowing();
    }

    private int activeCount() { return activeItems(todos).size() + activeItems(diaries).size() + activeItems(notes).size() + activeItems(lists).size(); }

    private void showMenu() {
        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(dp(10), dp(6), dp(10), dp(6));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(sheet).create();
        // Rows 0 to 4 line up with the page constants, row 5 is Pro and row 6 is the donation.
        String[][] rows = {{"Tasks", "Plan and track what needs to be done"}, {"Diary", "Your private daily entries"}, {"Trash", "Items deleted in the last 30 days"},
                {"Backup & restore", "Local files and Google Drive"}, {"App lock", lock.menuSummary()},
                {"xNotes Pro", paywall.hasPro() ? "Pro is active" : "Unlock backups and App Lock"}, {"Support xNotes", "Leave a donation"}};
        for (int i = 0; i < rows.length; i++) {
            final int which = i;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(12), dp(9), dp(12), dp(9));
            // The row of the current page is drawn in the primary color.
            row.addView(tv(rows[i][0], 15, i == page ? primary : text, true));
            row.addView(tv(rows[i][1], 12, muted, false));
            row.setOnClickListener(v -> {
                dialog.dismiss();
                // Indexes up to PAGE_LOCK open pages. Index 5 shows Pro status or the paywall, and
                // anything else opens the donation flow.
                if (which <= PAGE_LOCK) openPage(which);
                else if (which == 5) { if (paywall.hasPro()) Toast.makeText(this, "xNotes Pro is active", Toast.LENGTH_SHORT).show(); else paywall.show(); }
                else donation.show();
            });
            sheet.addView(row);
        }
        dialog.show();
    }

    // ----- shared view helpers -----

    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    TextView tv(String s, int sizeSp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sizeSp);
        t.setTextColor(color);
        if (bold) t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * The stroke is added only for a positive width, so with a width of 0 the stroke color is
     * ignored.
     */
    GradientDrawable round(int fill, int radius, int stroke, int strokeWidth) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(radius);
        if (strokeWidth > 0) d.setStroke(strokeWidth, stroke);
        return d;
    }

    Drawable cardBg() { return round(Color.WHITE, dp(16), line, 1); }

    ImageButton topIconButton(String drawableName, String label) {
        ImageButton b = new ImageButton(this);
        // A missing drawable gives 0 and the button is left without an image. The label still
        // becomes its content description.
        int id = getResources().getIdentifier(drawableName, "drawable", getPackageName());
        if (id != 0) b.setImageResource(id);
        b.setColorFilter(text);
        b.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setPadding(dp(10), dp(10), dp(10), dp(10));
        b.setContentDescription(label);
        return b;
    }

    /**
     * Same as topIconButton, but tinted with the primary color to mark the main action in an
     * editor bar.
     */
    ImageButton noteViewTopIcon(String drawableName, String label) {
        ImageButton b = topIconButton(drawableName, label);
        b.setColorFilter(primary);
        return b;
    }

    /**
     * A fixed 21dp, single-line chip that ends in an ellipsis when the text is too long.
     */
    TextView taskChip(String s, int bgColor, int fg) {
        TextView chip = tv(s, 10, fg, true);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setEllipsize(TextUtils.TruncateAt.END);
        chip.setPadding(dp(7), 0, dp(7), 0);
        chip.setBackground(round(bgColor, dp(10), Color.TRANSPARENT, 0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(21));
        lp.setMargins(0, 0, dp(6), 0);
        chip.setLayoutParams(lp);
        return chip;
    }

    /**
     * Case-insensitive. Any priority other than High or Low, including null, gets the blue tint,
     * for example "medium" → light blue.
     */
    int taskSoftColor(String priority) {
        if ("High".equalsIgnoreCase(priority)) return Color.rgb(254, 226, 226);
        if ("Low".equalsIgnoreCase(priority)) return Color.rgb(236, 253, 243);
        return Color.rgb(239, 246, 255);
    }

    int taskAccentColor(String priority) {
        if ("High".equalsIgnoreCase(priority)) return Color.rgb(185, 28, 28);
        if ("Low".equalsIgnoreCase(priority)) return green;
        return Color.rgb(37, 99, 235);
    }

    /**
     * Task details are stored as named fields inside the body. This reads one of them, such as
     * "Notes", through XNotesReminderManager.field.
     */
    String taskField(String body, String name) { return XNotesReminderManager.field(body, name); }

    /**
     * Adds a placeholder card to content. Callers return right after it, so nothing else is drawn
     * on that page.
     */
    void empty(String title, String sub) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(18), dp(28), dp(18), dp(28));
        box.setBackground(cardBg());
        TextView t = tv(title, 15, text, true);
        t.setGravity(Gravity.CENTER);
        box.addView(t);
        TextView s = tv(sub, 12, muted, false);
        s.setGravity(Gravity.CENTER);
        s.setPadding(0, dp(4), 0, 0);
        box.addView(s);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(4), 0, dp(8));
        content.addView(box, lp);
    }

    /** One preview line of at most 120 characters. */
    CharSequence notePreviewText(String plain) {
        String s = plain == null ? "" : plain.trim();
        // A trimmed 130-character text becomes its first 119 characters plus "…", which makes 120.
        // Text of exactly 120 characters is kept whole.
        return s.length() > 120 ? s.substring(0, 119) + "…" : s;
    }

    /**
     * Returns a new list and leaves the original unchanged.
     */
    ArrayList<XNotesItem> activeItems(ArrayList<XNotesItem> items) {
        ArrayList<XNotesItem> out = new ArrayList<>();
        for (XNotesItem x : items) if (!x.trashed && !x.archived) out.add(x);
        return out;
    }

    /** Writes every list to the database and sets the tasks' reminders again. */
    void save() {
        // Every call writes all five lists, not just the changed item.
        db.saveAll(notes, folders, todos, lists, diaries);
        // Rescheduling after each write picks up tasks that were edited, completed or trashed.
        XNotesReminderManager.scheduleAll(this, todos);
    }

    // ----- items -----

    void todoEditorPage(XNotesItem item) { todoPage.editorPage(item); }

    void toggleTaskDone(XNotesItem item) {
        item.done = !item.done;
        // Toggling also updates time, which moves the item when lists are sorted by time.
        item.time = System.currentTimeMillis();
        save();
        render();
    }

    void itemActionsDialog(XNotesItem item) {
        boolean task = "task".equals(item.type);
        ArrayList<String> actions = new ArrayList<>();
        actions.add("Edit");
        // The done toggle appears only for tasks. It is the one label without its own branch, so
        // the final else handles it.
        if (task) actions.add(item.done ? "Mark as not done" : "Mark as done");
        actions.add("Share");
        actions.add("Move to trash");
        new AlertDialog.Builder(this)
                .setTitle(item.title == null || item.title.isEmpty() ? "Item" : item.title)
                .setItems(actions.toArray(new String[0]), (d, which) -> {
                    String action = actions.get(which);
                    // Items that are not tasks open in the diary editor.
                    if ("Edit".equals(action)) { if (task) todoEditorPage(item); else diaryEditorPage(item); }
                    else if ("Share".equals(action)) { if (lock.requiresUnlockFor("share")) lock.authenticate(() -> shareItem(item)); else shareItem(item); }
                    else if ("Move to trash".equals(action)) moveToTrash(item);
                    else toggleTaskDone(item);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void shareItem(XNotesItem item) {
        // For tasks only the Notes field is shared. The HTML is turned into plain text.
        String notesText = XNotesEditorHtml.plainNoteText("task".equals(item.type) ? taskField(item.body, "Notes") : item.body).trim();
        // Title "Milk" with notes "2 liters" gives "Milk\n\n2 liters". Without notes only the
        // title is sent.
        String body = (item.title == null ? "" : item.title) + (notesText.isEmpty() ? "" : "\n\n" + notesText);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, item.title).putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(send, "Share"));
    }

    /** The trash time goes into time, which the database keeps as deletedAt for the purge. */
    void moveToTrash(XNotesItem item) {
        item.trashed = true;
        // time now holds the trash moment, and Restore overwrites it again.
        item.time = System.currentTimeMillis();
        save();
        render();
        Toast.makeText(this, "Moved to trash", Toast.LENGTH_SHORT).show();
    }

    // ----- diary -----

    private void renderDiary() {
        // Lowercased in the root locale and trimmed, so a search of only spaces counts as no
        // search.
        String q = query.toLowerCase(Locale.ROOT).trim();
        ArrayList<XNotesItem> entries = new ArrayList<>();
        for (XNotesItem x : activeItems(diaries)) {
            String plain = XNotesEditorHtml.plainNoteText(x.body);
            // Matches against the title and the plain text of the body joined by a newline.
            if (q.isEmpty() || (x.title + "\n" + plain).toLowerCase(Locale.ROOT).contains(q)) entries.add(x);
        }
        // Newest first by time, which each save updates.
        Collections.sort(entries, (a, b) -> Long.compare(b.time, a.time));
        if (entries.isEmpty()) { empty(q.isEmpty() ? "No diary entries yet" : "No matching entries", q.isEmpty() ? "Tap + to write about your day." : "Try another search."); return; }
        for (XNotesItem x : entries) {
            LinearLayout card = itemCard(x, "diary");
            card.setOnClickListener(v -> diaryEditorPage(x));
            card.setOnLongClickListener(v -> { itemActionsDialog(x); return true; });
            content.addView(card);
        }
    }

    /**
     * Builds a card with the title, the kind and the time, and up to two lines of preview. Callers
     * add their own clicks and actions.
     */
    private LinearLayout itemCard(XNotesItem x, String kind) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(11), dp(14), dp(11));
        card.setBackground(cardBg());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(8));
        card.setLayoutParams(lp);
        TextView title = tv(x.title == null || x.title.isEmpty() ? "Untitled" : x.title, 15, text, true);
        title.setSingleLine(true);
        card.addView(title);
        // The kind label comes before the formatted time of the item.
        card.addView(tv(kind + " • " + new SimpleDateFormat("EEE, d MMM yyyy, HH:mm", Locale.getDefault()).format(new Date(x.time)), 11, primary, false));
        String html = "task".equals(x.type) ? taskField(x.body, "Notes") : x.body;
        // All runs of whitespace, including newlines, become single spaces before the
        // 120-character cut.
        CharSequence preview = notePreviewText(XNotesEditorHtml.plainNoteText(html).replaceAll("\\s+", " "));
        if (preview.length() > 0) {
            TextView p = tv(preview.toString(), 12, muted, false);
            p.setMaxLines(2);
            p.setPadding(0, dp(4), 0, 0);
            card.addView(p);
        }
        return card;
    }

    /** Diary editor: a title field and the rich text body; back and Done save, empty entries are not kept. */
    void diaryEditorPage(XNotesItem item) {
        // The editor takes over root. The FAB sits outside root in the shell, so it is hidden
        // separately.
        noteEditorOpen = true;
        fab.setVisibility(View.GONE);
        root.removeAllViews();
        // A one-element holder lets the save callback swap a null item for the newly created one,
        // so later saves update that entry instead of adding another.
        final XNotesItem[] target = {item};
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(6), dp(6), dp(6), 0);
        ImageButton back = topIconButton("ic_google_arrow_back_24", "Back");
        bar.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        bar.addView(tv(item == null ? "New entry" : "Diary entry", 18, text, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton tools = topIconButton("ic_google_edit_note_24", "Format");
        bar.addView(tools, new LinearLayout.LayoutParams(dp(44), dp(44)));
        ImageButton done = noteViewTopIcon("ic_google_done_24", "Save entry");
        bar.addView(done, new LinearLayout.LayoutParams(dp(44), dp(44)));
        root.addView(bar);
        EditText title = new EditText(this);
        title.setHint("Title");
        title.setSingleLine(true);
        title.setTextSize(20);
        title.setTextColor(text);
        title.setBackgroundColor(Color.TRANSPARENT);
        title.setPadding(dp(18), dp(4), dp(18), dp(4));
        if (item != null) title.setText(item.title);
        root.addView(title);
        TextView stats = tv("", 11, muted, false);
        stats.setPadding(dp(18), 0, dp(18), dp(4));
        root.addView(stats);
        FrameLayout host = new FrameLayout(this);
        root.addView(host, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The stats line is passed in for the editor to fill. A new entry starts with an empty
        // body.
        XNotesRichEditor editor = new XNotesRichEditor(this, item == null ? "" : item.body, "", "Write about your day...", "", stats);
        activeRichEditor = editor;
        host.addView(editor.view(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The tools button opens the panel on the Format tab, index 0.
        tools.setOnClickListener(v -> showNoteToolLayer(host, editor, "Format", 0));
        android.webkit.ValueCallback<String> store = html -> {
            boolean filled = hasEditorContent(title.getText().toString(), html);
            // A new entry with no title and no content is never created. An existing entry is
            // still saved even after it has been emptied.
            if (target[0] == null && !filled) return;
            String heading = title.getText().toString().trim();
            // The new entry's id and time both come from the current millis, and it is added to
            // diaries at once.
            if (target[0] == null) { target[0] = new XNotesItem(System.currentTimeMillis(), "", "", "diary", false, System.currentTimeMillis()); diaries.add(target[0]); }
            // A blank title is replaced by the date the entry's id holds, in the "EEE, d MMM yyyy"
            // pattern.
            target[0].title = heading.isEmpty() ? new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(new Date(target[0].id)) : heading;
            target[0].body = html;
            target[0].time = System.currentTimeMillis();
            save();
        };
        // The editor returns its HTML through a callback, so each save runs when the HTML arrives.
        Runnable write = () -> editor.getHtml(store);
        setActiveEditorSave(write);
        watchEditorText(title);
        // Changes to both the title and the body restart the 800 ms autosave timer.
        editor.setOnContentChanged(this::scheduleEditorAutoSave);
        Runnable close = () -> {
            // Cancels the debounced save because close does one final save with fresh HTML.
            editorSaveHandler.removeCallbacks(delayedEditorSave);
            editorSavePending = false;
            // The shell is rebuilt only inside the callback, after the last save, and buildShell
            // then clears the editor state.
            editor.getHtml(html -> { store.onReceiveValue(html); buildShell(); render(); });
        };
        // The system back key runs the same close as the back and Done buttons.
        activeBackAction = close;
        back.setOnClickListener(v -> close.run());
        done.setOnClickListener(v -> close.run());
    }

    // ----- trash -----

    private void renderTrash() {
        ArrayList<XNotesItem> trashed = new ArrayList<>();
        // Collects trashed items from all five lists, folders included.
        for (ArrayList<XNotesItem> l : allLists()) for (XNotesItem x : l) if (x.trashed) trashed.add(x);
        // Counted before the search filter, so the dialog states the full number that Empty trash
        // will delete.
        int total = trashed.size();
        String q = query.toLowerCase(Locale.ROOT).trim();
        // Search here checks the title and the raw body, not the plain text of the body.
        if (!q.isEmpty()) trashed.removeIf(x -> !(x.title + "\n" + x.body).toLowerCase(Locale.ROOT).contains(q));
        Collections.sort(trashed, (a, b) -> Long.compare(b.time, a.time));
        if (trashed.isEmpty()) { empty(q.isEmpty() ? "Trash is empty" : "No matching items", q.isEmpty() ? "Deleted items stay here for 30 days." : "Try another search."); return; }
        TextView emptyAll = tv("Empty trash", 13, Color.rgb(185, 28, 28), true);
        emptyAll.setGravity(Gravity.CENTER);
        emptyAll.setBackground(round(Color.rgb(254, 226, 226), dp(18), Color.TRANSPARENT, 0));
        emptyAll.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Empty trash?")
                .setMessage("All " + total + " items will be deleted forever.")
                .setPositiveButton("Delete all", (d, w) -> { for (ArrayList<XNotesItem> l : allLists()) l.removeIf(x -> x.trashed); save(); render(); })
                .setNegativeButton("Cancel", null).show());
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
        elp.setMargins(0, 0, 0, dp(10));
        content.addView(emptyAll, elp);
        for (XNotesItem x : trashed) {
            LinearLayout card = itemCard(x, "task".equals(x.type) ? "Task" : "diary".equals(x.type) ? "Diary" : "Note");
            LinearLayout actions = new LinearLayout(this);
            actions.setGravity(Gravity.END);
            actions.setPadding(0, dp(6), 0, 0);
            TextView restore = tv("Restore", 13, primary, true);
            restore.setPadding(dp(12), dp(6), dp(12), dp(6));
            // Restore clears the flag and sets time to now, so the item shows as recently changed.
            restore.setOnClickListener(v -> { x.trashed = false; x.time = System.currentTimeMillis(); save(); render(); });
            TextView forever = tv("Delete forever", 13, Color.rgb(185, 28, 28), true);
            forever.setPadding(dp(12), dp(6), dp(12), dp(6));
            forever.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Delete forever?")
                    .setMessage("This item can't be restored.")
                    .setPositiveButton("Delete", (d, w) -> { for (ArrayList<XNotesItem> l : allLists()) l.remove(x); save(); render(); })
                    .setNegativeButton("Cancel", null).show());
            actions.addView(restore);
            actions.addView(forever);
            card.addView(actions);
            content.addView(card);
        }
    }

    private ArrayList<ArrayList<XNotesItem>> allLists() {
        ArrayList<ArrayList<XNotesItem>> all = new ArrayList<>();
        Collections.addAll(all, notes, folders, todos, lists, diaries);
        return all;
    }

    // ----- editor autosave -----

    void setActiveEditorSave(Runnable save) {
        activeEditorSave = save;
        // Clearing the routine also cancels any posted save, so nothing fires for an editor that
        // is gone.
        if (save == null) { editorSaveHandler.removeCallbacks(delayedEditorSave); editorSavePending = false; }
    }

    /** Saves 800 ms after the last change. */
    void scheduleEditorAutoSave() {
        // Without an active editor routine, changes schedule nothing.
        if (activeEditorSave == null) return;
        editorSaveHandler.removeCallbacks(delayedEditorSave);
        editorSavePending = true;
        // Each change pushes the save back. Changes at 0, 500 and 1000 ms give one save at 1800
        // ms.
        editorSaveHandler.postDelayed(delayedEditorSave, 800);
    }

    /** Runs a pending autosave now. */
    void flushEditorAutoSave() {
        editorSaveHandler.removeCallbacks(delayedEditorSave);
        // Runs on the calling thread, and only if a save is waiting.
        if (editorSavePending) delayedEditorSave.run();
    }

    void watchEditorText(EditText field) {
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // Every edit of the field restarts the autosave timer.
            @Override public void afterTextChanged(Editable s) { scheduleEditorAutoSave(); }
        });
    }

    /** True for a title, visible text, or media, files and password cards without text. */
    boolean hasEditorContent(String title, String html) {
        // A title with only spaces does not count.
        if (title != null && !title.trim().isEmpty()) return true;
        if (html == null) return false;
        // Non-breaking spaces are turned into plain spaces first, so a body holding only them
        // counts as empty.
        if (!XNotesEditorHtml.plainNoteText(html).replace('\u00a0', ' ').trim().isEmpty()) return true;
        String lower = html.toLowerCase(Locale.ROOT);
        // A body with an image, video, audio, file block or password card and no text still counts
        // as content.
        return lower.contains("<img") || lower.contains("<video") || lower.contains("<audio") || lower.contains("class=\"file\"") || lower.contains("credential-card");
    }

    // ----- note tool layer -----

    /** A panel over the editor with the Format (0) and Insert (1) tabs; index picks the tab. */
    void showNoteToolLayer(FrameLayout host, XNotesRichEditor editor, String tab, int index) {
        if (editor == null) return;
        // The tag lookup removes any earlier panel, so at most one tool panel is on the host.
        View old = host.findViewWithTag("note_tool_layer");
        if (old != null) host.removeView(old);
        LinearLayout panel = new LinearLayout(this);
        panel.setTag("note_tool_layer");
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(12), dp(8), dp(12), dp(12));
        panel.setBackground(round(Color.WHITE, dp(22), line, 1));
        panel.setElevation(dp(6));
        // Marked clickable so taps on the panel do not fall through to the editor below.
        panel.setClickable(true);
        LinearLayout tabs = new LinearLayout(this);
        tabs.setGravity(Gravity.CENTER_VERTICAL);
        String[] names = {"Format", "Insert"};
        for (int i = 0; i < names.length; i++) {
            final int t = i;
            TextView tabView = tv(names[i], 14, i == index ? primary : muted, true);
            tabView.setPadding(dp(12), dp(8), dp(12), dp(8));
            tabView.setBackground(round(i == index ? softPrimary : Color.TRANSPARENT, dp(16), Color.TRANSPARENT, 0));
            // Tapping a tab rebuilds the whole panel with that index.
            tabView.setOnClickListener(v -> showNoteToolLayer(host, editor, names[t], t));
            tabs.addView(tabView);
        }
        // A spacer with weight 1 pushes the close button to the end of the tab row.
        tabs.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        ImageButton close = topIconButton("ic_xnotes_close_24", "Close tools");
        close.setOnClickListener(v -> host.removeView(panel));
        tabs.addView(close, new LinearLayout.LayoutParams(dp(40), dp(40)));
        panel.addView(tabs);
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        panel.addView(grid);
        // Index 0 builds the Format rows, and any other index builds the Insert rows.
        if (index == 0) {
            toolRow(grid, new String[]{"Bold", "Italic", "Underline", "Strike"}, new Runnable[]{
                    () -> editor.command("bold"), () -> editor.command("italic"), () -> editor.command("underline"), () -> editor.command("strikeThrough")});
            toolRow(grid, new String[]{"Heading", "Normal", "• List", "1. List"}, new Runnable[]{
                    editor::heading, editor::normalText, editor::bulletList, editor::numberedList});
            toolRow(grid, new String[]{"Quote", "Red text", "Highlight", "Clear"}, new Runnable[]{
                    editor::insertQuoteBlock, () -> editor.textColor("#d93025"), () -> editor.highlight("#fff3a3"), editor::clearFormatting});
            toolRow(grid, new String[]{"A−", "A+"}, new Runnable[]{() -> editor.changeFontSize(-1), () -> editor.changeFontSize(1)});
            toolRow(grid, new String[]{"14 px", "18 px", "24 px"}, new Runnable[]{() -> editor.setFontSize(14), () -> editor.setFontSize(18), () -> editor.setFontSize(24)});
            toolRow(grid, new String[]{"Serif", "Sans", "Mono"}, new Runnable[]{
                    () -> editor.setFontFamily("serif"), () -> editor.setFontFamily("sans-serif"), () -> editor.setFontFamily("monospace")});
            toolRow(grid, new String[]{"Big heading", "Small heading", "Paragraph", "Code"}, new Runnable[]{
                    () -> editor.setBlock("h1"), () -> editor.setBlock("h3"), () -> editor.setBlock("p"), () -> editor.setBlock("pre")});
            toolRow(grid, new String[]{"Title bar", "Select all", "Unselect", "Find"}, new Runnable[]{
                    editor::titleBar, editor::selectAll, editor::unselectAll, editor::showFindDialog});
        } else {
            toolRow(grid, new String[]{"Checklist", "Attachment"}, new Runnable[]{editor::checkList, () -> pickAttachment(editor)});
            toolRow(grid, new String[]{"Password", "Date & time"}, new Runnable[]{() -> newCredentialDialog(editor),
                    () -> editor.insertText(new SimpleDateFormat("EEE, d MMM yyyy, HH:mm", Locale.getDefault()).format(new Date()))});
            toolRow(grid, new String[]{"Image 50%", "Image 100%"}, new Runnable[]{() -> editor.resizeSelectedImage(50), () -> editor.resizeSelectedImage(100)});
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // The bottom margin adds the system inset so the panel clears the navigation area.
        lp.setMargins(dp(10), 0, dp(10), systemBottomInset + dp(10));
        host.addView(panel, lp);
    }

    /**
     * Labels and actions are paired by index, and each button gets an equal share of the row
     * width.
     */
    private void toolRow(LinearLayout grid, String[] labels, Runnable[] actions) {
        LinearLayout row = new LinearLayout(this);
        for (int i = 0; i < labels.length; i++) {
            final Runnable action = actions[i];
            TextView b = tv(labels[i], 13, text, true);
            b.setGravity(Gravity.CENTER);
            b.setSingleLine(true);
            b.setBackground(round(Color.rgb(244, 246, 250), dp(14), Color.TRANSPARENT, 0));
            b.setOnClickListener(v -> action.run());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(40), 1);
            lp.setMargins(dp(3), dp(3), dp(3), dp(3));
            row.addView(b, lp);
        }
        grid.addView(row);
    }

    private void pickAttachment(XNotesRichEditor editor) {
        // The editor is kept until onActivityResult hands back the picked file.
        attachmentEditor = editor;
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        // If no app can handle the picker intent, a toast is shown instead.
        try { startActivityForResult(pick, REQ_ATTACHMENT); }
        catch (Exception e) { Toast.makeText(this, "No file picker available", Toast.LENGTH_SHORT).show(); }
    }

    /** Copies the picked file into app storage and inserts the copy, so the note keeps working without the source. */
    private void insertPickedAttachment(Uri source) {
        XNotesRichEditor editor = attachmentEditor;
        // Does nothing if no editor asked for a file.
        if (editor == null) return;
        try {
            String name = displayName(source);
            // The copy's name gets "att_" and the current millis in front of the display name.
            Uri copy = XNotesBackupManager.copyAttachmentIntoApp(this, source, "att_" + System.currentTimeMillis() + "_" + name);
            // A null copy is handled like any other failure and ends in the toast.
            if (copy == null) throw new IllegalStateException("copy failed");
            // The MIME type comes from the source Uri, while the editor gets the app's own copy.
            editor.insertAttachment(copy, name, getContentResolver().getType(source));
        } catch (Exception e) {
            Toast.makeText(this, "Could not attach this file", Toast.LENGTH_SHORT).show();
        }
    }
}
