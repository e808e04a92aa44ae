/*
 * Builds the task screen and the task editor as view trees, adding fresh views to the core
 * object's containers on each call instead of updating existing ones. render filters tasks by the
 * search text and the selected category, splits them into pending and completed, and shows them as
 * a list, a four-column grid or a month calendar, depending on the core's view mode. Each task
 * keeps its fields as "Key: value" lines inside its body string: taskField reads them and
 * buildTaskBodyWithCategory writes them, so the filter, chips, calendar and editor all depend on
 * that one format. Categories live in preferences as a pipe-separated list. Filter, day, month and
 * category changes are stored on the core and followed by its render call; the completed section's
 * expand flag instead animates the existing views.
 */
package com.quavavio.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds no task state of its own. Every list, filter, month, selected day and flag it reads or
 * writes is a field of the core object, so whatever this page changes is seen by the rest of the
 * activity on the next render.
 */
class TodoPageDesign {
    private final MainActivityCore mainCore;

    TodoPageDesign(MainActivityCore core) { this.mainCore = core; }

    /**
     * The query is trimmed and lowercased once, then matched as a substring of the lowercased
     * title or body. The body also holds the Due, Priority and Category lines, so a search for
     * "work" also finds tasks filed under a category named Work. The category filter is applied
     * only to search hits, and both groups are sorted before any view is built.
     */
    void render(String q) {
        q = q == null ? "" : q.toLowerCase().trim();
        ArrayList<XNotesItem> todos = mainCore.activeItems(mainCore.todos);
        ArrayList<XNotesItem> pending = new ArrayList<XNotesItem>();
        ArrayList<XNotesItem> completed = new ArrayList<XNotesItem>();
        for (XNotesItem x : todos) {
            String title = x.title == null ? "" : x.title.toLowerCase();
            String body = x.body == null ? "" : x.body.toLowerCase();
            if (q.isEmpty() || title.contains(q) || body.contains(q)) {
                if (!todoCategoryMatches(x)) continue;
                if (x.done) completed.add(x); else pending.add(x);
            }
        }

        sortTodoItems(pending);
        sortTodoItems(completed);

        // Category pills and the "No tasks yet" state appear only when no search is active, so a
        // search that matches nothing shows an empty Pending section instead. The early return is
        // skipped in calendar mode, so the month grid still appears with no tasks at all.
        if (q.isEmpty()) {
            categoryPills(todos);
            if (todos.isEmpty() && !"calendar".equals(mainCore.todoViewMode)) { empty("No tasks yet", "Add your first task and keep track of what needs to be done."); return; }
        }
        if ("calendar".equals(mainCore.todoViewMode)) {
            renderCalendar(pending, completed);
            return;
        }
        // In list and grid modes the header chip counts only the pending tasks that passed both
        // the search and the category filter. Completed tasks then go into their own collapsible
        // section.
        section("Pending", pending.size() + " active");
        if (pending.isEmpty()) empty("No pending tasks", "Tap + to add your next task."); else renderTodoItems(pending);
        collapsibleCompletedSection(completed);
    }

    private void renderCalendar(ArrayList<XNotesItem> pending, ArrayList<XNotesItem> completed) {
        ArrayList<XNotesItem> selectedPending = new ArrayList<XNotesItem>();
        ArrayList<XNotesItem> selectedCompleted = new ArrayList<XNotesItem>();
        ArrayList<XNotesItem> unscheduledPending = new ArrayList<XNotesItem>();
        ArrayList<XNotesItem> unscheduledCompleted = new ArrayList<XNotesItem>();
        HashMap<String, Integer> counts = new HashMap<String, Integer>();

        for (XNotesItem item : pending) {
            String due = mainCore.taskField(item.body, "Due");
            Calendar d = TodoCalendarDates.parse(due);
            if (d == null) {
                unscheduledPending.add(item);
                continue;
            }
            // Counts are keyed by year, zero-based month and day. Two pending tasks due on the
            // same day at different times therefore add up to 2 for that cell. Completed tasks
            // never add to these counts.
            String key = calendarKey(d);
            counts.put(key, (counts.containsKey(key) ? counts.get(key) : 0) + 1);
            if (TodoCalendarDates.sameDay(d, mainCore.todoSelectedDay)) selectedPending.add(item);
        }
        for (XNotesItem item : completed) {
            String due = mainCore.taskField(item.body, "Due");
            Calendar d = TodoCalendarDates.parse(due);
            if (d == null) {
                unscheduledCompleted.add(item);
                continue;
            }
            if (TodoCalendarDates.sameDay(d, mainCore.todoSelectedDay)) selectedCompleted.add(item);
        }
        // A task is added to selectedPending only after its Due text has parsed above, so both
        // parse calls here get a date. This list is ordered by due instant, earliest first, unlike
        // the newest-first order used for every other group.
        Collections.sort(selectedPending, (a, b) -> Long.compare(TodoCalendarDates.parse(mainCore.taskField(a.body, "Due")).getTimeInMillis(),
                TodoCalendarDates.parse(mainCore.taskField(b.body, "Due")).getTimeInMillis()));

        LinearLayout header = new LinearLayout(mainCore);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The previous and next buttons only shift the displayed month. The selected day follows
        // to the 1st of the new month (see changeCalendarMonth).
        ImageButton prev = mainCore.topIconButton("ic_google_arrow_back_24", "Previous month");
        prev.setOnClickListener(v -> changeCalendarMonth(-1));
        header.addView(prev);
        // The month title uses the device locale's full month name and year.
        TextView month = mainCore.tv(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(mainCore.todoMonth.getTime()), 16, mainCore.text, true);
        month.setGravity(Gravity.CENTER);
        header.addView(month, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton next = mainCore.topIconButton("ic_google_chevron_right_24", "Next month");
        next.setOnClickListener(v -> changeCalendarMonth(1));
        header.addView(next);
        mainCore.content.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainCore.dp(44)));

        LinearLayout grid = new LinearLayout(mainCore);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(mainCore.dp(6), mainCore.dp(7), mainCore.dp(6), mainCore.dp(7));
        grid.setBackground(mainCore.round(Color.WHITE, mainCore.dp(18), Color.TRANSPARENT, 0));
        mainCore.content.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // lead is the number of days shown before the 1st, so that every row starts on a Monday.
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, which gives Monday 0 and Sunday 6. For a
        // month starting on a Wednesday (4), lead is (4+5)%7 = 2, and the grid opens on the Monday
        // two days earlier.
        Calendar first = (Calendar) mainCore.todoMonth.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        int lead = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        Calendar day = (Calendar) first.clone();
        day.add(Calendar.DAY_OF_MONTH, -lead);
        LinearLayout weekRow = new LinearLayout(mainCore);
        // Weekday headers are formatted from the first seven grid dates, which always start on a
        // Monday. The labels therefore follow the locale's short day names in the same order as
        // the cells.
        Calendar labelDay = (Calendar) day.clone();
        for (int i = 0; i < 7; i++) {
            TextView wd = mainCore.tv(new SimpleDateFormat("EEE", Locale.getDefault()).format(labelDay.getTime()), 11, mainCore.muted, false);
            wd.setGravity(Gravity.CENTER);
            weekRow.addView(wd, new LinearLayout.LayoutParams(0, mainCore.dp(30), 1));
            labelDay.add(Calendar.DAY_OF_MONTH, 1);
        }
        grid.addView(weekRow);

        // total rounds the leading days plus the month's length up to whole weeks. With lead 2 and
        // 31 days, (2+31+6)/7 = 5 rows, which is 35 cells. A 28-day month that starts on a Monday
        // gives exactly 4 rows.
        int total = ((lead + first.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7) * 7;
        Calendar today = Calendar.getInstance();
        for (int i = 0; i < total; i += 7) {
            LinearLayout row = new LinearLayout(mainCore);
            for (int j = 0; j < 7; j++) {
                // Each cell clones day because day keeps advancing after the click lambda has been
                // created. Sharing the instance would make every cell's click select the date
                // after the last cell.
                final Calendar cell = (Calendar) day.clone();
                boolean selected = TodoCalendarDates.sameDay(cell, mainCore.todoSelectedDay);
                // inMonth only greys out the adjacent-month dates that fill the first and last
                // rows. Those cells still get counts and stay clickable.
                boolean inMonth = cell.get(Calendar.MONTH) == mainCore.todoMonth.get(Calendar.MONTH);
                boolean isToday = TodoCalendarDates.sameDay(cell, today);
                int count = counts.containsKey(calendarKey(cell)) ? counts.get(calendarKey(cell)) : 0;
                LinearLayout cellView = new LinearLayout(mainCore);
                cellView.setOrientation(LinearLayout.VERTICAL);
                cellView.setGravity(Gravity.CENTER);
                // A selected cell gets a filled primary background. Today's cell, when it is not
                // selected, gets a 1-unit primary outline instead, so the two markers never stack
                // on one cell.
                cellView.setBackground(mainCore.round(selected ? mainCore.primary : Color.TRANSPARENT, mainCore.dp(12),
                        isToday && !selected ? mainCore.primary : Color.TRANSPARENT, isToday && !selected ? 1 : 0));
                TextView dateText = mainCore.tv(String.valueOf(cell.get(Calendar.DAY_OF_MONTH)), 13,
                        selected ? Color.WHITE : (inMonth ? mainCore.text : mainCore.muted), selected || isToday);
                dateText.setGravity(Gravity.CENTER);
                cellView.addView(dateText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainCore.dp(23)));
                // The count text is empty when there are no pending tasks, but its 17dp slot is
                // always added, so every cell keeps the same height. The tinted pill background is
                // only set when the count is above zero.
                TextView countText = mainCore.tv(count > 0 ? String.valueOf(count) : "", 10,
                        selected ? mainCore.primary : Color.rgb(37, 99, 235), true);
                countText.setGravity(Gravity.CENTER);
                countText.setPadding(mainCore.dp(5), 0, mainCore.dp(5), 0);
                if (count > 0) countText.setBackground(mainCore.round(selected ? Color.WHITE : Color.rgb(239, 246, 255), mainCore.dp(8), Color.TRANSPARENT, 0));
                cellView.addView(countText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mainCore.dp(17)));
                // The spoken description gives the full date and the pending count, and adds
                // "today" and "selected" where they apply, since the colour markers alone are not
                // read aloud.
                String accessibilityDate = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault()).format(cell.getTime());
                cellView.setContentDescription(accessibilityDate + ", " + count + " pending tasks"
                        + (isToday ? ", today" : "") + (selected ? ", selected" : ""));
                cellView.setSelected(selected);
                cellView.setFocusable(true);
                // Tapping a cell selects that date and moves the displayed month to the cell's
                // month. Picking a greyed date from an adjacent month therefore switches the grid
                // to that month.
                cellView.setOnClickListener(v -> {
                    mainCore.todoSelectedDay = (Calendar) cell.clone();
                    mainCore.todoMonth = (Calendar) cell.clone();
                    mainCore.todoMonth.set(Calendar.DAY_OF_MONTH, 1);
                    mainCore.render();
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, mainCore.dp(50), 1);
                lp.setMargins(mainCore.dp(1), mainCore.dp(2), mainCore.dp(1), mainCore.dp(2));
                row.addView(cellView, lp);
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            grid.addView(row);
        }
        LinearLayout legend = new LinearLayout(mainCore);
        legend.setGravity(Gravity.CENTER_VERTICAL);
        legend.addView(mainCore.tv("Numbers = pending tasks due", 11, mainCore.muted, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView todayButton = mainCore.tv("Today", 12, mainCore.primary, true);
        todayButton.setGravity(Gravity.CENTER);
        todayButton.setContentDescription("Select today");
        // Resets both the selected day and the displayed month to the current date, with the month
        // pinned to its 1st like the other month changes.
        todayButton.setOnClickListener(v -> {
            mainCore.todoSelectedDay = Calendar.getInstance();
            mainCore.todoMonth = Calendar.getInstance();
            mainCore.todoMonth.set(Calendar.DAY_OF_MONTH, 1);
            mainCore.render();
        });
        legend.addView(todayButton, new LinearLayout.LayoutParams(mainCore.dp(54), mainCore.dp(40)));
        grid.addView(legend);

        // The section below the grid is titled with the selected date, and its chip counts only
        // that day's pending tasks.
        String label = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()).format(mainCore.todoSelectedDay.getTime());
        section(label, selectedPending.size() + " active");
        if (selectedPending.isEmpty()) empty("No tasks due on this day", "Choose another date to see its tasks."); else renderTodoItems(selectedPending);
        // The Unscheduled header appears if either unscheduled group has items, but only pending
        // ones are listed under it. Unscheduled completed tasks join the selected day's completed
        // tasks in the collapsible section, re-sorted newest first.
        if (!unscheduledPending.isEmpty() || !unscheduledCompleted.isEmpty()) {
            section("Unscheduled", unscheduledPending.size() + " active");
            renderTodoItems(unscheduledPending);
        }
        selectedCompleted.addAll(unscheduledCompleted);
        sortTodoItems(selectedCompleted);
        collapsibleCompletedSection(selectedCompleted);
    }

    /**
     * Builds the key with the zero-based month. It is only compared with other keys built by this
     * method and never parsed, so the offset does not matter.
     */
    private String calendarKey(Calendar calendar) {
        return calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Setting day 1 before adding months keeps the result on the 1st of the target month. The
     * selected day then moves to that 1st, so the list under the grid shows tasks due on the first
     * day of the newly shown month.
     */
    private void changeCalendarMonth(int delta) {
        mainCore.todoMonth.set(Calendar.DAY_OF_MONTH, 1);
        mainCore.todoMonth.add(Calendar.MONTH, delta);
        mainCore.todoSelectedDay = (Calendar) mainCore.todoMonth.clone();
        mainCore.render();
    }

    /**
     * The time field is set to the current time whenever a task is saved, renamed or recategorised
     * here. Any such change therefore moves the task to the top of its group.
     */
    private void sortTodoItems(ArrayList<XNotesItem> items) {
        // Newest first.
        Collections.sort(items, (a, b) -> Long.compare(b.time, a.time));
    }

    /**
     * Reads the pipe-separated preference, trims each entry, and drops blanks and case-insensitive
     * duplicates while keeping the first spelling. For example, "Work|work| Home " yields [Work,
     * Home].
     */
    private ArrayList<String> todoCategories() {
        String saved = mainCore.prefs.getString("todo_categories", "Personal|Work|Shopping|Home");
        ArrayList<String> out = new ArrayList<String>();
        String[] parts = saved.split("\\|");
        for (String part : parts) {
            String cleaned = part.trim();
            if (!cleaned.isEmpty() && !containsCategory(out, cleaned)) out.add(cleaned);
        }
        // An empty result brings back the four defaults and writes them to preferences, so callers
        // never get an empty list. This happens, for example, after every category has been
        // deleted and an empty string saved.
        if (out.isEmpty()) {
            out.add("Personal");
            out.add("Work");
            out.add("Shopping");
            out.add("Home");
            saveTodoCategories(out);
        }
        return out;
    }

    private boolean containsCategory(ArrayList<String> list, String cat) {
        for (String existing : list) if (existing.equalsIgnoreCase(cat)) return true;
        return false;
    }

    private void saveTodoCategories(ArrayList<String> categories) {
        StringBuilder sb = new StringBuilder();
        for (String category : categories) {
            String clean = category == null ? "" : category.trim();
            if (clean.isEmpty()) continue;
            if (sb.length() > 0) sb.append("|");
            sb.append(clean.replace("|", " "));
        }
        mainCore.prefs.edit().putString("todo_categories", sb.toString()).apply();
    }

    /**
     * Normalises a null or blank filter to "All" before drawing. This is also what makes later
     * case-insensitive comparisons with selectedTodoCategory see a value.
     */
    private void categoryPills(ArrayList<XNotesItem> todos) {
        if (mainCore.selectedTodoCategory == null || mainCore.selectedTodoCategory.trim().isEmpty()) mainCore.selectedTodoCategory = "All";
        LinearLayout pillRow = new LinearLayout(mainCore);
        pillRow.setOrientation(LinearLayout.HORIZONTAL);
        pillRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainCore.dp(46));
        rowLp.setMargins(0, mainCore.dp(2), 0, mainCore.dp(9));
        mainCore.content.addView(pillRow, rowLp);

        FrameLayout categoryViewport = new FrameLayout(mainCore);
        pillRow.addView(categoryViewport, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        HorizontalScrollView scroll = new HorizontalScrollView(mainCore);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        categoryViewport.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout inner = new LinearLayout(mainCore);
        inner.setGravity(Gravity.CENTER_VERTICAL);
        // The 24dp end padding lets the last pill scroll out from under the 28dp fade overlay
        // added on top of the scroll view.
        inner.setPadding(0, 0, mainCore.dp(24), 0);
        scroll.addView(inner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The All pill counts every pending task in the unfiltered list. Each category pill counts
        // the pending tasks whose Category field matches it case-insensitively, so tasks with no
        // category are counted only under All.
        int all = 0;
        for (XNotesItem x : todos) if (!x.done) all++;
        inner.addView(categoryPill("All", all, "All".equalsIgnoreCase(mainCore.selectedTodoCategory), false));
        for (String category : todoCategories()) {
            inner.addView(categoryPill(category, countCategory(todos, category), category.equalsIgnoreCase(mainCore.selectedTodoCategory), true));
        }

        // A gradient from transparent to the page background lies over the scroll's right edge as
        // a hint that more pills follow. It is not clickable, so taps reach the pills underneath.
        View fade = new View(mainCore);
        GradientDrawable fadeDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.TRANSPARENT, mainCore.bg});
        fade.setBackground(fadeDrawable);
        fade.setClickable(false);
        fade.setFocusable(false);
        categoryViewport.addView(fade, new FrameLayout.LayoutParams(mainCore.dp(28), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));

        // canScrollHorizontally(1) reports whether content remains to the right, so the fade
        // disappears once the last pill is in view. The first check is posted so that it runs
        // after the scroll view has been laid out and measured.
        Runnable refreshScrollHint = () -> fade.setAlpha(scroll.canScrollHorizontally(1) ? 1f : 0f);
        scroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> refreshScrollHint.run());
        scroll.post(refreshScrollHint);

        // The manage button sits outside the scroll view with a solid page-coloured background, so
        // it stays fixed at the row's end while the pills scroll.
        FrameLayout managePill = new FrameLayout(mainCore);
        managePill.setBackgroundColor(mainCore.bg);
        managePill.setContentDescription("Manage categories");
        managePill.setOnClickListener(v -> showCategoryManager());
        ImageView icon = new ImageView(mainCore);
        // getIdentifier returns 0 when no drawable has that name. The icon is then left empty
        // instead of failing.
        int iconId = mainCore.getResources().getIdentifier("ic_google_view_list_24", "drawable", mainCore.getPackageName());
        if (iconId != 0) icon.setImageResource(iconId);
        icon.setColorFilter(mainCore.muted);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        managePill.addView(icon, new FrameLayout.LayoutParams(mainCore.dp(22), mainCore.dp(22), Gravity.CENTER));
        LinearLayout.LayoutParams managePillLp = new LinearLayout.LayoutParams(mainCore.dp(44), mainCore.dp(44));
        managePillLp.setMargins(0, 0, mainCore.dp(2), 0);
        pillRow.addView(managePill, managePillLp);
    }

    /**
     * Builds an outlined pill with a list icon and a "Manage" label that opens the category
     * manager. It sets its own layout params, so a caller can add it without passing any.
     */
    private View manageCategoriesPill() {
        LinearLayout pill = new LinearLayout(mainCore);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(mainCore.dp(11), 0, mainCore.dp(12), 0);
        pill.setBackground(mainCore.round(Color.WHITE, mainCore.dp(18), mainCore.line, 1));
        ImageView icon = new ImageView(mainCore);
        int iconId = mainCore.getResources().getIdentifier("ic_google_category_list_pin_24", "drawable", mainCore.getPackageName());
        if (iconId != 0) icon.setImageResource(iconId);
        icon.setColorFilter(mainCore.muted);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pill.addView(icon, new LinearLayout.LayoutParams(mainCore.dp(18), mainCore.dp(18)));
        TextView label = mainCore.tv("Manage", 12, mainCore.muted, true);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLp.leftMargin = mainCore.dp(6);
        pill.addView(label, labelLp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mainCore.dp(36));
        lp.setMargins(mainCore.dp(5), 0, mainCore.dp(2), 0);
        pill.setLayoutParams(lp);
        pill.setContentDescription("Manage categories");
        pill.setOnClickListener(v -> showCategoryManager());
        return pill;
    }

    /**
     * Shows the name and count separated by two spaces. The active pill is filled with the
     * category colour and has white text; inactive pills are white with coloured text and outline.
     * A tap sets the filter and re-renders. Only editable pills open the open/edit/delete dialog
     * on long press; the All pill is built without it because All is not a stored category.
     */
    private TextView categoryPill(final String cat, int count, boolean active, boolean editable) {
        int accent = categoryColor(cat);
        TextView chip = mainCore.tv(cat + "  " + count, 12, active ? Color.WHITE : accent, true);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setPadding(mainCore.dp(13), 0, mainCore.dp(13), 0);
        chip.setBackground(mainCore.round(active ? accent : Color.WHITE, mainCore.dp(18), accent, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mainCore.dp(36));
        lp.setMargins(0, 0, mainCore.dp(7), 0);
        chip.setLayoutParams(lp);
        chip.setOnClickListener(v -> { mainCore.selectedTodoCategory = cat; mainCore.render(); });
        if (editable) chip.setOnLongClickListener(v -> { showCategoryActions(cat); return true; });
        return chip;
    }

    /**
     * Builds a filled primary "+ Add" pill that opens the add-category dialog. Like the other
     * pills, it carries its own 36dp layout params.
     */
    private TextView addCategoryPill() {
        TextView add = mainCore.tv("+ Add", 12, Color.WHITE, true);
        add.setGravity(Gravity.CENTER);
        add.setSingleLine(true);
        add.setPadding(mainCore.dp(14), 0, mainCore.dp(14), 0);
        add.setBackground(mainCore.round(mainCore.primary, mainCore.dp(18), mainCore.primary, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mainCore.dp(36));
        lp.setMargins(0, 0, mainCore.dp(2), 0);
        add.setLayoutParams(lp);
        add.setOnClickListener(v -> showAddCategoryDialog());
        return add;
    }

    /**
     * A null, blank or "All" filter lets every task through. Otherwise the task's Category field
     * must equal the filter ignoring case, so a task with no Category line is hidden under any
     * named filter.
     */
    private boolean todoCategoryMatches(XNotesItem x) {
        String selected = mainCore.selectedTodoCategory == null ? "All" : mainCore.selectedTodoCategory.trim();
        if (selected.isEmpty() || selected.equalsIgnoreCase("All")) return true;
        return selected.equalsIgnoreCase(mainCore.taskField(x.body, "Category"));
    }

    /**
     * Only pending tasks count, matching the numbers on the category pills. The comparison ignores
     * case, so "work" and "Work" add to the same count.
     */
    private int countCategory(ArrayList<XNotesItem> todos, String category) {
        int count = 0;
        for (XNotesItem x : todos) {
            String cat = mainCore.taskField(x.body, "Category");
            if (!x.done && category.equalsIgnoreCase(cat)) count++;
        }
        return count;
    }

    /**
     * Only pending tasks with a parsable Due value can be passed. A due value that carries a time
     * is passed as soon as that instant is behind the clock. A date-only value is compared by day,
     * so a task due today stays current all day and becomes passed at local midnight.
     */
    private boolean isPassedTask(XNotesItem x) {
        if (x == null || x.done) return false;
        String due = mainCore.taskField(x.body, "Due");
        Calendar cal = TodoCalendarDates.parse(due);
        if (cal == null) return false;
        if (TodoCalendarDates.hasTime(due)) return cal.getTimeInMillis() < System.currentTimeMillis();
        // Both calendars are cut to midnight, so the comparison ignores whatever time of day parse
        // filled in for a date-only value.
        Calendar start = (Calendar) cal.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return start.before(today);
    }


    /**
     * Keyword checks run in order and match substrings, so "Homework" gets the work blue rather
     * than the home green, and "Urgent shopping" gets the shopping amber. Any other name takes one
     * of five palette colours chosen by its hash code. A given name therefore gets the same colour
     * on every render.
     */
    private int categoryColor(String category) {
        String c = category == null ? "" : category.toLowerCase(Locale.ROOT);
        if (c.contains("work")) return Color.rgb(37,99,235);
        if (c.contains("shop")) return Color.rgb(217,119,6);
        if (c.contains("home")) return Color.rgb(22,163,74);
        if (c.contains("personal")) return Color.rgb(147,51,234);
        if (c.contains("important") || c.contains("urgent")) return Color.rgb(220,38,38);
        int[] palette = new int[]{Color.rgb(91,80,255), Color.rgb(14,165,233), Color.rgb(236,72,153), Color.rgb(20,184,166), Color.rgb(249,115,22)};
        return palette[Math.abs(category.hashCode()) % palette.length];
    }

    /**
     * The dialog is held in a one-element array because the rows are built before the dialog
     * exists, and their click handlers must dismiss it later. The slot is filled right after
     * create and before show.
     */
    private void showCategoryManager() {
        ArrayList<String> categories = todoCategories();
        ArrayList<XNotesItem> activeTodos = mainCore.activeItems(mainCore.todos);
        final AlertDialog[] categoryDialog = new AlertDialog[1];

        LinearLayout sheet = new LinearLayout(mainCore);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(mainCore.dp(14), mainCore.dp(8), mainCore.dp(14), mainCore.dp(8));

        TextView addCategory = mainCore.tv("+ Add category", 13, mainCore.primary, true);
        addCategory.setGravity(Gravity.CENTER_VERTICAL);
        addCategory.setPadding(mainCore.dp(10), 0, mainCore.dp(10), 0);
        addCategory.setBackground(mainCore.round(mainCore.softPrimary, mainCore.dp(14), Color.TRANSPARENT, 0));
        LinearLayout.LayoutParams addBtnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainCore.dp(40));
        addBtnLp.bottomMargin = mainCore.dp(6);
        sheet.addView(addCategory, addBtnLp);

        if (categories.isEmpty()) {
            TextView empty = mainCore.tv("No categories yet", 13, mainCore.muted, false);
            empty.setGravity(Gravity.CENTER);
            sheet.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainCore.dp(42)));
        } else {
            for (String category : categories) {
                // Row counts come from the same pending-only rule as the pills.
                sheet.addView(categoryManagerRow(category, countCategory(activeTodos, category), categoryDialog));
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mainCore)
                .setTitle("Categories")
                .setView(sheet);
        AlertDialog dialog = builder.create();
        categoryDialog[0] = dialog;
        // The manager is dismissed before the add dialog opens, so the two dialogs never stack.
        // The manager is not reopened afterwards; the add dialog re-renders the page instead.
        addCategory.setOnClickListener(v -> {
            dialog.dismiss();
            showAddCategoryDialog();
        });
        dialog.show();
    }

    /**
     * Tapping the row closes the manager and filters by this category. The menu button opens a
     * popup anchored to itself. It reads categoryDialog[0] at click time rather than when the row
     * is built, so it sees the dialog stored after create.
     */
    private View categoryManagerRow(String category, int count, AlertDialog[] categoryDialog) {
        LinearLayout row = new LinearLayout(mainCore);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(mainCore.dp(10), 0, mainCore.dp(2), 0);
        row.setBackground(mainCore.round(Color.WHITE, mainCore.dp(12), mainCore.line, 1));
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainCore.dp(42));
        rowLp.setMargins(0, 0, 0, mainCore.dp(6));
        row.setLayoutParams(rowLp);

        View color = new View(mainCore);
        color.setBackground(mainCore.round(categoryColor(category), mainCore.dp(5), Color.TRANSPARENT, 0));
        // The anonymous LayoutParams subclass sets rightMargin in an instance initialiser, which
        // keeps the gap between the colour dot and the name inside one expression.
        row.addView(color, new LinearLayout.LayoutParams(mainCore.dp(10), mainCore.dp(10)) {{ rightMargin = mainCore.dp(10); }});

        TextView name = mainCore.tv(category, 13, mainCore.text, true);
        name.setSingleLine(true);
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView n = mainCore.tv(String.valueOf(count), 12, mainCore.muted, true);
        n.setGravity(Gravity.CENTER);
        row.addView(n, new LinearLayout.LayoutParams(mainCore.dp(34), ViewGroup.LayoutParams.MATCH_PARENT));

        ImageButton more = mainCore.topIconButton("ic_google_more_vert_24", "Category options");
        more.setPadding(mainCore.dp(8), mainCore.dp(8), mainCore.dp(8), mainCore.dp(8));
        row.addView(more, new LinearLayout.LayoutParams(mainCore.dp(36), mainCore.dp(36)));

        row.setOnClickListener(v -> {
            if (categoryDialog[0] != null) categoryDialog[0].dismiss();
            mainCore.selectedTodoCategory = category;
            mainCore.render();
        });
        more.setOnClickListener(v -> showCategoryActions(more, category, categoryDialog[0]));
        return row;
    }

    /**
     * Dismisses the manager before acting on any choice. It dispatches by the item's title text,
     * so the three add calls and the equals checks must use the same strings. Any title other than
     * Open or Edit goes to delete confirmation.
     */
    private void showCategoryActions(View anchor, String category, AlertDialog categoryDialog) {
        PopupMenu menu = new PopupMenu(mainCore, anchor);
        menu.getMenu().add("Open category");
        menu.getMenu().add("Edit category");
        menu.getMenu().add("Delete category");
        menu.setOnMenuItemClickListener(item -> {
            String title = item.getTitle().toString();
            if (categoryDialog != null) categoryDialog.dismiss();
            if ("Open category".equals(title)) {
                mainCore.selectedTodoCategory = category;
                mainCore.render();
            } else if ("Edit category".equals(title)) {
                showEditCategoryDialog(category);
            } else {
                confirmDeleteCategory(category);
            }
            return true;
        });
        menu.show();
    }

    /**
     * Long-press variant shown as a plain list dialog. It dispatches by position: index 0 opens
     * the category, 1 edits it, and anything else asks to delete.
     */
    private void showCategoryActions(String category) {
        new AlertDialog.Builder(mainCore)
                .setTitle(category)
                .setItems(new String[]{"Open category", "Edit category", "Delete category"}, (dialog, which) -> {
                    if (which == 0) { mainCore.selectedTodoCategory = category; mainCore.render(); }
                    else if (which == 1) showEditCategoryDialog(category);
                    else confirmDeleteCategory(category);
                }).show();
    }

    /**
     * Blank input closes the dialog with no change. A name already present in any letter case is
     * not added again, but the filter is still set to the typed spelling. Because filtering
     * compares case-insensitively, typing "work" still selects tasks filed as Work.
     */
    private void showAddCategoryDialog() {
        EditText input = new EditText(mainCore);
        input.setHint("Category name");
        input.setSingleLine(true);
        input.setTextColor(mainCore.text);
        input.setHintTextColor(mainCore.muted);
        input.setPadding(mainCore.dp(12), mainCore.dp(8), mainCore.dp(12), mainCore.dp(8));
        new AlertDialog.Builder(mainCore)
                .setTitle("Add category")
                .setView(input)
                .setPositiveButton("Add", (d, w) -> {
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) return;
                    ArrayList<String> list = todoCategories();
                    if (!containsCategory(list, name)) { list.add(name); saveTodoCategories(list); }
                    mainCore.selectedTodoCategory = name;
                    mainCore.render();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Same validation and saving as the page version, but for an editor. The chosen name goes into
     * the caller's one-element holder and onto the button label, and setButtonValue schedules the
     * editor autosave instead of re-rendering the page.
     */
    private void showAddCategoryDialog(TextView categoryButton, String[] selectedCategory) {
        EditText input = new EditText(mainCore);
        input.setHint("Category name");
        input.setSingleLine(true);
        input.setTextColor(mainCore.text);
        input.setHintTextColor(mainCore.muted);
        input.setPadding(mainCore.dp(12), mainCore.dp(8), mainCore.dp(12), mainCore.dp(8));
        new AlertDialog.Builder(mainCore)
                .setTitle("Add category")
                .setView(input)
                .setPositiveButton("Add", (d, w) -> {
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) return;
                    ArrayList<String> list = todoCategories();
                    if (!containsCategory(list, name)) { list.add(name); saveTodoCategories(list); }
                    selectedCategory[0] = name;
                    setButtonValue(categoryButton, "Category", name);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Pre-fills the current name and selects all of it on focus, so typing replaces it. A blank
     * result is ignored rather than treated as a delete.
     */
    private void showEditCategoryDialog(String category) {
        EditText input = new EditText(mainCore);
        input.setSingleLine(true);
        input.setText(category);
        input.setSelectAllOnFocus(true);
        input.setTextColor(mainCore.text);
        input.setPadding(mainCore.dp(12), mainCore.dp(8), mainCore.dp(12), mainCore.dp(8));
        new AlertDialog.Builder(mainCore)
                .setTitle("Edit category")
                .setView(input)
                .setPositiveButton("Save", (d, w) -> {
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) return;
                    renameCategory(category, name);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void renameCategory(String oldName, String newName) {
        ArrayList<String> categories = todoCategories();
        for (int i = 0; i < categories.size(); i++) if (categories.get(i).equalsIgnoreCase(oldName)) categories.set(i, newName);
        saveTodoCategories(categories);
        for (XNotesItem item : mainCore.todos) {
            String category = mainCore.taskField(item.body, "Category");
            if (oldName.equalsIgnoreCase(category)) {
                item.body = replaceTaskBodyCategory(item.body, newName);
                item.time = System.currentTimeMillis();
            }
        }
        mainCore.selectedTodoCategory = newName;
        mainCore.save();
        mainCore.render();
    }

    private void confirmDeleteCategory(String category) {
        new AlertDialog.Builder(mainCore)
                .setTitle("Delete category?")
                .setMessage("Tasks in this category will stay, but their category will be removed.")
                .setPositiveButton("Delete", (d, w) -> deleteCategory(category))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Walks the list from the end, so removing an index never shifts an entry that has not been
     * checked yet. Matching tasks keep all their other fields and lose only their Category line,
     * because an empty category is not written. The filter falls back to All when it pointed at
     * the deleted name.
     */
    private void deleteCategory(String category) {
        ArrayList<String> categories = todoCategories();
        for (int i = categories.size() - 1; i >= 0; i--) if (categories.get(i).equalsIgnoreCase(category)) categories.remove(i);
        saveTodoCategories(categories);
        for (XNotesItem item : mainCore.todos) {
            String taskCategory = mainCore.taskField(item.body, "Category");
            if (category.equalsIgnoreCase(taskCategory)) {
                item.body = replaceTaskBodyCategory(item.body, "");
                item.time = System.currentTimeMillis();
            }
        }
        if (category.equalsIgnoreCase(mainCore.selectedTodoCategory)) mainCore.selectedTodoCategory = "All";
        mainCore.save();
        mainCore.render();
    }

    /**
     * Rebuilds the body from its six known fields instead of editing one line. The body comes back
     * in canonical order, other lines are not carried over, and a missing Priority becomes
     * "Normal" on the way.
     */
    private String replaceTaskBodyCategory(String body, String category) {
        String notes = mainCore.taskField(body, "Notes");
        return buildTaskBodyWithCategory(mainCore.taskField(body, "Due"), mainCore.taskField(body, "Priority"), mainCore.taskField(body, "Reminder"), mainCore.taskField(body, "Repeat"), category, notes);
    }

    /**
     * Writes one "Key: value" line per field in a fixed order and skips blank values. Priority is
     * the exception: it is always written and defaults to Normal. Repeat is also skipped when it
     * is None. Example: with blank due and priority, blank reminder, repeat "None", category
     * "Work" and notes "Buy milk", the result is "Priority: Normal\nCategory: Work\nNotes: Buy
     * milk". Notes come last with no newline, and the final trim removes the trailing newline when
     * there are no notes.
     */
    private String buildTaskBodyWithCategory(String due, String priority, String reminder, String repeat, String category, String notes) {
        StringBuilder out = new StringBuilder();
        if (due != null && !due.trim().isEmpty()) out.append("Due: ").append(due.trim()).append("\n");
        out.append("Priority: ").append(priority == null || priority.trim().isEmpty() ? "Normal" : priority.trim()).append("\n");
        // Reminder is only checked for blankness, so the editor's default "None" is stored as a
        // "Reminder: None" line. listCard relies on XNotesReminderManager.hasReminder to decide
        // whether to show the reminder icon.
        if (reminder != null && !reminder.trim().isEmpty()) out.append("Reminder: ").append(reminder.trim()).append("\n");
        String rep = repeat == null || repeat.trim().isEmpty() ? "None" : repeat.trim();
        if (!rep.equalsIgnoreCase("None")) out.append("Repeat: ").append(rep).append("\n");
        if (category != null && !category.trim().isEmpty()) out.append("Category: ").append(category.trim()).append("\n");
        if (notes != null && !notes.trim().isEmpty()) out.append("Notes: ").append(notes.trim());
        return out.toString().trim();
    }

    /**
     * Adds a header row with the title stretched on the left and a small rounded count chip on the
     * right, straight into the page content.
     */
    private void section(String title, String right) { LinearLayout row = new LinearLayout(mainCore); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0,mainCore.dp(7),0,mainCore.dp(5)); row.addView(mainCore.tv(title,13,mainCore.text,true), new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); TextView chip = mainCore.tv(right,10,mainCore.muted,false); chip.setGravity(Gravity.CENTER); chip.setPadding(mainCore.dp(8),mainCore.dp(2),mainCore.dp(8),mainCore.dp(2)); chip.setBackground(mainCore.round(Color.rgb(239,241,247),mainCore.dp(11),Color.TRANSPARENT,0)); row.addView(chip); mainCore.content.addView(row); }
    /**
     * Delegates to the core's empty-state view.
     */
    private void empty(String title,String sub) { mainCore.empty(title,sub); }

    /**
     * Builds the body even while collapsed and only hides it, so expanding animates existing views
     * instead of re-rendering. The expanded flag lives on the core, so after the next render the
     * section opens in the same state.
     */
    private void collapsibleCompletedSection(ArrayList<XNotesItem> completed) {
        LinearLayout row = new LinearLayout(mainCore);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0,mainCore.dp(7),0,mainCore.dp(5));
        row.setClickable(true);
        row.setFocusable(true);
        row.setContentDescription(mainCore.todoCompletedExpanded ? "Collapse completed tasks" : "Expand completed tasks");
        row.addView(mainCore.tv("Completed", 13, mainCore.text, true), new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        TextView chip = mainCore.tv(completed.size() + " done", 10, mainCore.muted, false);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(mainCore.dp(8),mainCore.dp(2),mainCore.dp(8),mainCore.dp(2));
        chip.setBackground(mainCore.round(Color.rgb(239,241,247),mainCore.dp(11),Color.TRANSPARENT,0));
        row.addView(chip);
        ImageView chevron = new ImageView(mainCore);
        int icon = mainCore.getResources().getIdentifier("ic_google_expand_more_24", "drawable", mainCore.getPackageName());
        if (icon != 0) chevron.setImageResource(icon);
        chevron.setColorFilter(mainCore.muted);
        chevron.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Rotation 0 shows the icon as drawn when the section is expanded, and -90 degrees when it
        // is collapsed. The click handler animates between the same two values, so a re-render and
        // an animation always end in the same pose.
        chevron.setRotation(mainCore.todoCompletedExpanded ? 0f : -90f);
        LinearLayout.LayoutParams chevronLp = new LinearLayout.LayoutParams(mainCore.dp(30), mainCore.dp(30));
        chevronLp.leftMargin = mainCore.dp(4);
        row.addView(chevron, chevronLp);
        mainCore.content.addView(row);

        LinearLayout completedBody = new LinearLayout(mainCore);
        completedBody.setOrientation(LinearLayout.VERTICAL);
        completedBody.setVisibility(mainCore.todoCompletedExpanded ? View.VISIBLE : View.GONE);
        mainCore.content.addView(completedBody, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (completed.isEmpty()) {
            LinearLayout empty = new LinearLayout(mainCore);
            empty.setOrientation(LinearLayout.VERTICAL);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(mainCore.dp(12), mainCore.dp(18), mainCore.dp(12), mainCore.dp(20));
            TextView title = mainCore.tv("No completed tasks", 13, mainCore.text, true);
            title.setGravity(Gravity.CENTER);
            empty.addView(title);
            TextView subtitle = mainCore.tv("Finished tasks will appear here.", 11, mainCore.muted, false);
            subtitle.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            subLp.topMargin = mainCore.dp(3);
            empty.addView(subtitle, subLp);
            completedBody.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            renderTodoItemsInto(completed, completedBody);
        }

        // Expanding makes the body visible first, then fades it in and slides it down from 8dp
        // above. Collapsing animates it out and only sets GONE at the end, then restores alpha 1
        // and translation 0. The next expand, or a plain re-render, therefore starts from normal
        // values.
        row.setOnClickListener(v -> {
            boolean wasExpanded = mainCore.todoCompletedExpanded;
            mainCore.todoCompletedExpanded = !wasExpanded;
            row.setContentDescription(mainCore.todoCompletedExpanded ? "Collapse completed tasks" : "Expand completed tasks");
            chevron.animate().rotation(mainCore.todoCompletedExpanded ? 0f : -90f).setDuration(180).setInterpolator(new DecelerateInterpolator()).start();
            if (mainCore.todoCompletedExpanded) {
                completedBody.setVisibility(View.VISIBLE);
                completedBody.setAlpha(0f);
                completedBody.setTranslationY(-mainCore.dp(8));
                completedBody.animate().alpha(1f).translationY(0f).setDuration(220).setInterpolator(new DecelerateInterpolator()).start();
            } else {
                completedBody.animate().alpha(0f).translationY(-mainCore.dp(6)).setDuration(170).setInterpolator(new DecelerateInterpolator()).withEndAction(() -> {
                    completedBody.setVisibility(View.GONE);
                    completedBody.setAlpha(1f);
                    completedBody.setTranslationY(0f);
                }).start();
            }
        });
    }

    /**
     * Same layout choice as renderTodoItems but into a given parent, which lets the completed
     * tasks go inside the collapsible body. Grid mode uses a four-column GridLayout, and gridCard
     * computes its own card width.
     */
    private void renderTodoItemsInto(ArrayList<XNotesItem> items, LinearLayout parent) {
        if ("grid".equals(mainCore.todoViewMode)) {
            GridLayout grid = new GridLayout(mainCore);
            grid.setColumnCount(4);
            parent.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            for (XNotesItem item : items) grid.addView(gridCard(item, 4));
        } else {
            for (XNotesItem item : items) parent.addView(listCard(item));
        }
    }

    /**
     * Adds cards straight into the page content. Grid mode creates a new GridLayout for each call,
     * so every section gets its own grid.
     */
    private void renderTodoItems(ArrayList<XNotesItem> items) {
        if ("grid".equals(mainCore.todoViewMode)) {
            GridLayout grid = new GridLayout(mainCore); grid.setColumnCount(4); mainCore.content.addView(grid,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            for (XNotesItem item : items) grid.addView(gridCard(item,4));
        } else {
            for (XNotesItem item : items) mainCore.content.addView(listCard(item));
        }
    }

    /**
     * Tapping the round tick toggles completion with a bounce. Tapping elsewhere opens the task
     * page, and a long press or the options button opens the item actions dialog. Done tasks get a
     * green border, a grey strikethrough title and a filled check.
     */
    private View listCard(XNotesItem item)
    {
        LinearLayout card = new LinearLayout(mainCore);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(mainCore.dp(9), mainCore.dp(8), mainCore.dp(5), mainCore.dp(8));
        card.setBackground(mainCore.round(Color.WHITE, mainCore.dp(13), item.done ? Color.rgb(221, 241, 229) : Color.rgb(238, 241, 247), 1));
        card.setElevation(0);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.setMargins(0, 0, 0, mainCore.dp(7));
        card.setLayoutParams(cardLp);

        TextView tick = mainCore.tv(item.done ? "✓" : "", 14, item.done ? Color.WHITE : mainCore.primary, true);
        tick.setGravity(Gravity.CENTER);
        tick.setBackground(mainCore.round(item.done ? mainCore.green : Color.rgb(239, 246, 255), mainCore.dp(13), item.done ? mainCore.green : mainCore.primaryDark, 2));
        tick.setOnClickListener(v -> animateTickAndToggle(tick, item));
        card.addView(tick, new LinearLayout.LayoutParams(mainCore.dp(26), mainCore.dp(26)));

        LinearLayout textCol = new LinearLayout(mainCore);
        textCol.setOrientation(LinearLayout.VERTICAL);
        textCol.setPadding(mainCore.dp(10), 0, mainCore.dp(5), 0);
        card.addView(textCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView title = mainCore.tv(item.title, 14, item.done ? Color.rgb(116, 126, 146) : mainCore.text, true);
        title.setSingleLine(true);
        if (item.done) title.setPaintFlags(title.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
        textCol.addView(title);

        // The second line shows the notes as plain text. When there are no notes it shows a hint
        // for pending tasks or "Completed" for done ones.
        CharSequence notesPreview = taskNotesPreview(mainCore.taskField(item.body, "Notes"));
        TextView notePreview = mainCore.tv("", 11, mainCore.muted, false);
        notePreview.setText(notesPreview.length() == 0 ? (item.done ? "Completed" : "Tap circle to complete") : notesPreview);
        notePreview.setSingleLine(true);
        notePreview.setPadding(0, mainCore.dp(2), 0, 0);
        textCol.addView(notePreview);

        LinearLayout status = new LinearLayout(mainCore);
        status.setGravity(Gravity.CENTER_VERTICAL);
        status.setPadding(0, mainCore.dp(6), 0, 0);
        textCol.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        String priority = mainCore.taskField(item.body, "Priority");
        String due = mainCore.taskField(item.body, "Due");
        String reminderText = mainCore.taskField(item.body, "Reminder");
        String repeatText = mainCore.taskField(item.body, "Repeat");
        String catText = mainCore.taskField(item.body, "Category");
        // Status chips appear left to right in this order, each only when its field has a value.
        // buildTaskBodyWithCategory always writes Priority, so tasks saved through it always show
        // the priority icon. Repeat "None" and reminders that hasReminder rejects are left out.
        if (isPassedTask(item)) status.addView(mainCore.taskChip("Passed", Color.rgb(254, 226, 226), Color.rgb(185, 28, 28)));
        if (!catText.isEmpty()) status.addView(mainCore.taskChip(catText, categoryColor(catText), Color.WHITE));
        if (!priority.isEmpty()) status.addView(taskIconChip("ic_google_priority_high_24", priority + " priority", mainCore.taskSoftColor(priority), mainCore.taskAccentColor(priority)));
        if (!due.isEmpty()) status.addView(dueChip(due));
        if (XNotesReminderManager.hasReminder(reminderText)) status.addView(taskIconChip("ic_google_notifications_24", "Reminder set", Color.rgb(250, 245, 255), Color.rgb(126, 34, 206)));
        if (!repeatText.isEmpty() && !repeatText.equalsIgnoreCase("None")) status.addView(mainCore.taskChip(repeatText, Color.rgb(255, 247, 237), mainCore.orange));

        ImageButton more = mainCore.topIconButton("ic_google_more_vert_24", "Task options");
        more.setBackgroundColor(Color.TRANSPARENT);
        more.setPadding(mainCore.dp(7), mainCore.dp(7), mainCore.dp(7), mainCore.dp(7));
        more.setOnClickListener(v -> mainCore.itemActionsDialog(item));
        card.addView(more, new LinearLayout.LayoutParams(mainCore.dp(38), mainCore.dp(38)));
        card.setOnClickListener(v -> mainCore.todoEditorPage(item));
        card.setOnLongClickListener(v -> { mainCore.itemActionsDialog(item); return true; });
        return card;
    }

    /**
     * Notes are stored as editor HTML, so they are converted to plain text first. Non-breaking
     * spaces become spaces, and every run of whitespace, including line breaks, collapses to one
     * space, so the single-line preview shows words rather than blank lines.
     */
    private CharSequence taskNotesPreview(String html)
    {
        if (html == null || html.trim().isEmpty()) return "";
        String text = XNotesEditorHtml.plainNoteText(html)
                .replace('\u00a0', ' ')
                .replaceAll("\\s+", " ")
                .trim();
        return mainCore.notePreviewText(text);
    }

    private View gridCard(XNotesItem item, int columns)
    {
        LinearLayout card = new LinearLayout(mainCore);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(mainCore.dp(7), mainCore.dp(7), mainCore.dp(7), mainCore.dp(7));
        card.setBackground(mainCore.round(Color.WHITE, mainCore.dp(12), item.done ? Color.rgb(221, 241, 229) : Color.rgb(238, 241, 247), 1));
        card.setElevation(0);
        // Split the screen width evenly between the grid columns.
        int cardWidth = (mainCore.getResources().getDisplayMetrics().widthPixels - mainCore.dp(32) - mainCore.dp(6) * columns) / columns;
        GridLayout.LayoutParams cardLp = new GridLayout.LayoutParams();
        cardLp.width = cardWidth;
        cardLp.height = mainCore.dp(112);
        cardLp.setMargins(mainCore.dp(3), mainCore.dp(3), mainCore.dp(3), mainCore.dp(7));
        card.setLayoutParams(cardLp);

        LinearLayout topRow = new LinearLayout(mainCore);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(topRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainCore.dp(28)));

        TextView tick = mainCore.tv(item.done ? "✓" : "", 15, item.done ? Color.WHITE : mainCore.primary, true);
        tick.setGravity(Gravity.CENTER);
        tick.setBackground(mainCore.round(item.done ? mainCore.green : Color.rgb(239, 246, 255), mainCore.dp(14), item.done ? mainCore.green : mainCore.primaryDark, 2));
        tick.setOnClickListener(v -> animateTickAndToggle(tick, item));
        topRow.addView(tick, new LinearLayout.LayoutParams(mainCore.dp(28), mainCore.dp(28)));

        // A weighted empty view pushes the Passed chip to the right end of the top row. The chip
        // reuses the LinearLayout params that taskChip supplies but switches them to wrap content,
        // with smaller text for the narrow card.
        if (isPassedTask(item)) {
            topRow.addView(new View(mainCore), new LinearLayout.LayoutParams(0, 1, 1));
            TextView passed = mainCore.taskChip("Passed", Color.rgb(254, 226, 226), Color.rgb(185, 28, 28));
            passed.setTextSize(9f);
            passed.setPadding(mainCore.dp(5), mainCore.dp(3), mainCore.dp(5), mainCore.dp(3));
            LinearLayout.LayoutParams passedLp = (LinearLayout.LayoutParams) passed.getLayoutParams();
            passedLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            passedLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            passed.setLayoutParams(passedLp);
            topRow.addView(passed);
        }

        TextView title = mainCore.tv(item.title, 11, item.done ? Color.rgb(116, 126, 146) : mainCore.text, true);
        title.setMaxLines(2);
        title.setGravity(Gravity.CENTER);
        title.setPadding(mainCore.dp(1), mainCore.dp(6), mainCore.dp(1), 0);
        if (item.done) title.setPaintFlags(title.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
        card.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The grid card has room for one badge. The category wins when set; otherwise the priority
        // is shown, read as "Normal" when the field is blank.
        String priority = mainCore.taskField(item.body, "Priority");
        String catText = mainCore.taskField(item.body, "Category");
        TextView badge;
        if (catText.isEmpty()) {
            badge = mainCore.taskChip(priority.isEmpty() ? "Normal" : priority, mainCore.taskSoftColor(priority), mainCore.taskAccentColor(priority));
        } else {
            badge = mainCore.taskChip(catText, categoryColor(catText), Color.WHITE);
        }
        badge.setGravity(Gravity.CENTER);
        card.addView(badge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainCore.dp(25)));
        card.setOnClickListener(v -> mainCore.todoEditorPage(item));
        card.setOnLongClickListener(v -> { mainCore.itemActionsDialog(item); return true; });
        return card;
    }

    /**
     * The weight of 1 lets the due chip take the rest of the status row, and multi-line text lets
     * a long date wrap instead of pushing chips off the card.
     */
    private TextView dueChip(String due) {
        TextView chip = mainCore.taskChip("Due " + TodoCalendarDates.display(due), Color.rgb(239, 246, 255), Color.rgb(37, 99, 235));
        chip.setSingleLine(false);
        chip.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return chip;
    }

    /**
     * Icon-only chip. Its label goes into the content description for screen readers, and focus is
     * turned off so it does not take keyboard or D-pad focus inside the card. A missing drawable
     * leaves the button blank rather than failing.
     */
    private ImageButton taskIconChip(String drawableName, String label, int bg, int tint) {
        ImageButton chip = new ImageButton(mainCore);
        int id = mainCore.getResources().getIdentifier(drawableName, "drawable", mainCore.getPackageName());
        if (id != 0) chip.setImageResource(id);
        chip.setColorFilter(tint);
        chip.setBackgroundColor(Color.TRANSPARENT);
        chip.setPadding(mainCore.dp(2), mainCore.dp(2), mainCore.dp(2), mainCore.dp(2));
        chip.setScaleType(ImageView.ScaleType.FIT_CENTER);
        chip.setContentDescription(label);
        chip.setFocusable(false);
        chip.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mainCore.dp(21), mainCore.dp(21));
        lp.setMargins(0, 0, mainCore.dp(6), 0);
        chip.setLayoutParams(lp);
        return chip;
    }

    /**
     * Clicks are turned off on this tick so a second tap during the 420ms bounce cannot toggle
     * twice. Any running view animation is cancelled and the scale reset, so the keyframes start
     * from 1. Only the pending-to-done direction gets the early check, and the state change itself
     * waits for onAnimationEnd.
     */
    private void animateTickAndToggle(final TextView tick, final XNotesItem item)
    {
        tick.setClickable(false);
        tick.animate().cancel();
        tick.setScaleX(1f);
        tick.setScaleY(1f);

        // Start the green check immediately, then make it bounce once before switching state.
        if (!item.done) {
            tick.setText("✓");
            tick.setTextColor(Color.WHITE);
            tick.setBackground(mainCore.round(mainCore.green, mainCore.dp(15), mainCore.green, 1));
        }

        // The X and Y keyframes move in opposite directions (X up to 1.26 while Y drops to 0.76,
        // and so on), giving a squash-and-stretch bounce that settles at 1 on both axes.
        ObjectAnimator punchX = ObjectAnimator.ofFloat(tick, View.SCALE_X, 1f, 1.26f, 0.82f, 1.13f, 0.96f, 1f);
        ObjectAnimator punchY = ObjectAnimator.ofFloat(tick, View.SCALE_Y, 1f, 0.76f, 1.24f, 0.90f, 1.05f, 1f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(punchX, punchY);
        set.setDuration(420);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            // An AnimatorListener's onAnimationEnd also runs when the set is cancelled, so the
            // toggle still happens and the scale is still restored in that case.
            @Override public void onAnimationEnd(Animator animation) {
                tick.setScaleX(1f);
                tick.setScaleY(1f);
                mainCore.toggleTaskDone(item);
            }
        });
        set.start();
    }

    /**
     * A null item opens a blank editable page for a new task. An existing item opens read-only
     * first, with a pencil to switch to editing.
     */
    void editorPage(XNotesItem item) { editorPage(item, item == null); }

    /**
     * Replaces the whole root with the editor: a host frame holding a scrolling page, a title bar
     * laid over its top, and a floating option pill at the bottom. Field values are kept in
     * one-element arrays so that picker callbacks and the save runnables can change and read them
     * after this method returns. The read-only variant stops after wiring back and edit; the
     * editable one also wires autosave, save, cancel and back.
     */
    private void editorPage(final XNotesItem editingItem,boolean editable) {
        final boolean existing = editingItem != null;
        mainCore.noteEditorOpen=true;if(mainCore.fab!=null)mainCore.fab.setVisibility(View.GONE);mainCore.root.removeAllViews();
        TodoEditorUi ui = new TodoEditorUi(mainCore);
        final FrameLayout taskEditorHost = new FrameLayout(mainCore);
        taskEditorHost.setBackgroundColor(TodoEditorUi.PAPER);
        taskEditorHost.setPadding(0, 0, 0, 0);
        taskEditorHost.setFocusableInTouchMode(true);
        mainCore.root.addView(taskEditorHost, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ScrollView scroll=new ScrollView(mainCore);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(true);
        scroll.setPadding(0, 0, 0, 0);
        taskEditorHost.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP));
        LinearLayout page=new LinearLayout(mainCore);page.setOrientation(LinearLayout.VERTICAL);page.setPadding(mainCore.dp(20),mainCore.dp(6),mainCore.dp(20),mainCore.dp(12));page.setBackgroundColor(TodoEditorUi.PAPER);
        scroll.addView(page,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, editable ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));

        // The page starts with a 44dp blank view because the real top bar is added to the host
        // frame over the scroll view. The bar can then slide away without moving the content.
        LinearLayout topBar = new LinearLayout(mainCore);topBar.setGravity(Gravity.CENTER_VERTICAL);topBar.setPadding(mainCore.dp(1),0,0,0);page.addView(new View(mainCore), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,mainCore.dp(44)));
        ImageButton back = new ImageButton(mainCore);
        back.setImageDrawable(ui.icon("back",26,0xff101a3a));
        back.setScaleType(ImageView.ScaleType.CENTER);
        back.setPadding(0,0,0,0);back.setBackgroundColor(Color.TRANSPARENT);
        back.setContentDescription("Back");
        topBar.addView(back,new LinearLayout.LayoutParams(mainCore.dp(44),mainCore.dp(44)));
        // The title reads "New task" with no item, "Edit task" when editing and "Task" when
        // read-only.
        TextView pageTitle=ui.text(!existing?"New task":editable?"Edit task":"Task",18,0xff111111,true);pageTitle.setGravity(Gravity.CENTER_VERTICAL);
        topBar.addView(pageTitle,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));
        ImageButton editPencil=null;
        if(existing&&!editable){
            editPencil=mainCore.noteViewTopIcon("ic_google_edit_note_24","Edit");
            editPencil.setScaleType(ImageView.ScaleType.FIT_CENTER);editPencil.setPadding(mainCore.dp(8),mainCore.dp(8),mainCore.dp(8),mainCore.dp(8));
            topBar.addView(editPencil,new LinearLayout.LayoutParams(mainCore.dp(44),mainCore.dp(44)));
        }
        ImageButton cancelButton=null;ImageButton saveButton=null;
        if(editable){
            cancelButton=new ImageButton(mainCore);
            int cancelIcon=mainCore.getResources().getIdentifier("ic_xnotes_close_24", "drawable", mainCore.getPackageName());
            if(cancelIcon!=0)cancelButton.setImageDrawable(ContextCompat.getDrawable(mainCore,cancelIcon));
            cancelButton.setColorFilter(0xff667085);cancelButton.setScaleType(ImageView.ScaleType.FIT_CENTER);cancelButton.setPadding(mainCore.dp(8),mainCore.dp(8),mainCore.dp(8),mainCore.dp(8));cancelButton.setBackgroundColor(Color.TRANSPARENT);cancelButton.setContentDescription("Cancel task");
            topBar.addView(cancelButton,new LinearLayout.LayoutParams(mainCore.dp(44),mainCore.dp(44)));
            saveButton=new ImageButton(mainCore);
            int saveIcon=mainCore.getResources().getIdentifier("ic_google_done_24", "drawable", mainCore.getPackageName());
            if(saveIcon!=0)saveButton.setImageDrawable(ContextCompat.getDrawable(mainCore,saveIcon));
            saveButton.setColorFilter(0xff1683f8);saveButton.setScaleType(ImageView.ScaleType.FIT_CENTER);saveButton.setPadding(mainCore.dp(8),mainCore.dp(8),mainCore.dp(8),mainCore.dp(8));saveButton.setBackgroundColor(Color.TRANSPARENT);saveButton.setContentDescription("Save task");
            topBar.addView(saveButton,new LinearLayout.LayoutParams(mainCore.dp(44),mainCore.dp(44)));
        }
        topBar.setBackgroundColor(TodoEditorUi.PAPER);
        FrameLayout.LayoutParams topLp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,mainCore.dp(44),Gravity.TOP);topLp.setMargins(mainCore.dp(20),mainCore.dp(6),mainCore.dp(20),0);taskEditorHost.addView(topBar,topLp);
        // lastScrollY holds the previous offset. Moves under 2dp are ignored to avoid flicker;
        // scrolling down hides the bar and scrolling up shows it. For example, going from 100px to
        // 140px gives a delta of +40, which hides the bar.
        final int[] lastScrollY={0};
        scroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            int current=scroll.getScrollY();
            int delta=current-lastScrollY[0];
            lastScrollY[0]=current;
            if(Math.abs(delta)<mainCore.dp(2))return;
            setTaskEditorTitleBarHidden(topBar,delta>0);
        });

        // Due is kept as the raw stored text, so an unparsable value survives an edit unchanged
        // unless the user picks a new date.
        final String[] due={existing?mainCore.taskField(editingItem.body,"Due"):""};

        final EditText title=new EditText(mainCore);
        ui.field(title,18);
        title.setHint("Title");
        title.setSingleLine(true);
        title.setPadding(0,0,mainCore.dp(4),0);
        title.setBackgroundColor(Color.TRANSPARENT);
        title.setIncludeFontPadding(false);
        if(existing)title.setText(editingItem.title);

        LinearLayout titleRow=new LinearLayout(mainCore);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setPadding(0,0,0,0);

        LinearLayout titleColumn=new LinearLayout(mainCore);
        titleColumn.setOrientation(LinearLayout.VERTICAL);
        titleColumn.setGravity(Gravity.CENTER_VERTICAL);
        titleColumn.addView(ui.text("Title",11,0xff565b67,true),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams titleFieldLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,mainCore.dp(27));
        titleFieldLp.topMargin=mainCore.dp(2);
        titleColumn.addView(title,titleFieldLp);
        titleRow.addView(titleColumn,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));

        final FrameLayout dueBttn=new FrameLayout(mainCore);
        dueBttn.setMinimumWidth(mainCore.dp(48));
        dueBttn.setPadding(mainCore.dp(13),0,mainCore.dp(13),0);

        LinearLayout dueContent=new LinearLayout(mainCore);
        dueContent.setGravity(Gravity.CENTER);
        dueContent.setOrientation(LinearLayout.HORIZONTAL);

        final ImageView dueIcon=new ImageView(mainCore);
        dueIcon.setImageDrawable(ui.icon("calendar",19,0xff087bf2));
        dueContent.addView(dueIcon,new LinearLayout.LayoutParams(mainCore.dp(19),mainCore.dp(19)));

        final TextView dueLabel=ui.text("",12,0xff087bf2,true);
        dueLabel.setSingleLine(true);
        LinearLayout.LayoutParams dueLabelLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        dueLabelLp.leftMargin=mainCore.dp(7);
        dueContent.addView(dueLabel,dueLabelLp);

        dueBttn.addView(dueContent,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
        // The button is filled once here from the task's due value and again after each picker
        // change through the same method.
        updateDueButton(dueBttn,dueIcon,dueLabel,due[0]);
        LinearLayout.LayoutParams dueLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,mainCore.dp(36));
        dueLp.leftMargin=mainCore.dp(8);
        titleRow.addView(dueBttn,dueLp);

        LinearLayout.LayoutParams titleRowLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,mainCore.dp(48));
        titleRowLp.topMargin=mainCore.dp(12);
        page.addView(titleRow,titleRowLp);

        View divider=new View(mainCore);
        divider.setBackgroundColor(0xffe4e7ec);
        LinearLayout.LayoutParams dividerLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,mainCore.dp(1));
        dividerLp.topMargin=mainCore.dp(8);
        page.addView(divider,dividerLp);

        // Option holders start from the task's body fields, with defaults: reminder "None" for a
        // new task, repeat "None" when absent and priority "Normal" when absent. A new task
        // inherits the current category filter unless it is All, so adding from a filtered view
        // files the task there. "All" here means no category and is stored as none.
        final String[] reminder={existing?mainCore.taskField(editingItem.body,"Reminder"):"None"};
        final String[] repeat={existing?(mainCore.taskField(editingItem.body,"Repeat").isEmpty()?"None":mainCore.taskField(editingItem.body,"Repeat")):"None"};
        final String[] priority={existing&&!mainCore.taskField(editingItem.body,"Priority").isEmpty()?mainCore.taskField(editingItem.body,"Priority"):"Normal"};
        final String[] category={existing&&!mainCore.taskField(editingItem.body,"Category").isEmpty()?mainCore.taskField(editingItem.body,"Category"):(!existing&&!"All".equalsIgnoreCase(mainCore.selectedTodoCategory)?mainCore.selectedTodoCategory:"All")};

        // In editable mode the rich editor takes the rest of the page height and is widened 12dp
        // past each side of the page's 20dp padding. In read-only mode the web view sizes itself
        // to its content.
        LinearLayout.LayoutParams editorLp=editable?
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1):
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        if(editable)editorLp.leftMargin=editorLp.rightMargin=-mainCore.dp(12);
        editorLp.topMargin=mainCore.dp(10);
        XNotesRichEditor linedEditor=null;
        if(editable){
            // The rich editor is registered as the core's active editor before it is added, so
            // core-level tools such as the insert layer act on this instance.
            linedEditor=new XNotesRichEditor(mainCore,existing?mainCore.taskField(editingItem.body,"Notes"):"","","Task notes/details...","",null);
            mainCore.activeRichEditor=linedEditor;
            linedEditor.enableAutomaticKeyboard();
            linedEditor.setTaskFloatingToolbarBottomSpace(mainCore.dp(70));
            page.addView(linedEditor.view(),editorLp);
        } else {
            // Read-only notes are rendered from the stored HTML in a WebView loaded against the
            // editor's base URL. A 108dp blank view is added below it.
            WebView readView=new WebView(mainCore);
            readView.setBackgroundColor(Color.TRANSPARENT);
            readView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            readView.getSettings().setJavaScriptEnabled(true);
            readView.getSettings().setAllowContentAccess(true);
            readView.getSettings().setAllowFileAccess(true);
            String html=XNotesEditorHtml.readOnlyNoteHtml(existing?mainCore.taskField(editingItem.body,"Notes"):"");
            readView.loadDataWithBaseURL(mainCore.editorBaseUrl(),html,"text/html","UTF-8",null);
            page.addView(readView,editorLp);
            page.addView(new View(mainCore), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainCore.dp(108)));
        }
        final XNotesRichEditor notesEditor=linedEditor;
        if(notesEditor!=null){
            // When the editor reports a hiding scroll, the title bar slides away and the page
            // moves up 44dp, the height of the spacer that stands in for the bar, so no empty band
            // remains. The equality check avoids restarting an animation that is already at its
            // target.
            notesEditor.setOnScrollDirectionChanged(hiding -> {
                setTaskEditorTitleBarHidden(topBar,hiding);
                float floatingTranslation=hiding?-mainCore.dp(44):0f;
                if(page.getTranslationY()==floatingTranslation)return;
                page.animate().cancel();
                page.animate().translationY(floatingTranslation).setDuration(180).start();
            });
        }
        if(editable){
            // Only the editable page gets a due picker. Each picked value is written into the
            // holder, shown on the button and followed by a scheduled autosave.
            dueBttn.setOnClickListener(v->{
                if(notesEditor!=null)notesEditor.hideManualKeyboard();
                ui.dateTime("Set due date",due[0],false,value->{
                    due[0]=value;
                    updateDueButton(dueBttn,dueIcon,dueLabel,value);
                    mainCore.scheduleEditorAutoSave();
                });
            });
        }

        // The reminder option gets weight 1.4 against 1 for each of the other three, so it takes
        // 1.4/4.4, about 32%, of the row. This leaves room for longer captions such as "d MMM
        // HH:mm".
        final LinearLayout optionRow=editorOptionRow();
        final CompactTaskOption reminderView=compactOption("reminder_option","ic_google_notifications_24",0xff514184,"Reminder",reminder[0]);
        final CompactTaskOption repeatView=compactOption("repeat_option","ic_google_repeat_24",0xff514184,"Repeat",repeat[0].equalsIgnoreCase("None")?"No repeat":repeat[0]);
        final CompactTaskOption priorityView=compactOption("priority_option","ic_google_flag_24",0xff514184,"Priority",priority[0]);
        final CompactTaskOption categoryView=compactOption("category_option","ic_google_checklist_24",0xff514184,"Category",category[0]);
        addEditorOption(optionRow,reminderView,1.4f);
        addEditorOption(optionRow,repeatView);
        addEditorOption(optionRow,priorityView);
        addEditorOption(optionRow,categoryView);
        // The insert button is added only when editable, which is why the insets code below looks
        // it up by tag and tolerates its absence.
        addTaskFloatingBar(taskEditorHost,optionRow,notesEditor,editable);
        // Keep the root clear of the system bars and lift the floating pill and insert button above the navigation bar.
        mainCore.root.setOnApplyWindowInsetsListener((root, insets) -> {
            // From API 30 the system bar insets come from the typed API; older versions use the
            // window inset getters. Negative values are clamped to 0 before they are stored on the
            // core.
            int top, bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets sys = insets.getInsets(WindowInsets.Type.systemBars());
                top = sys.top;
                bottom = sys.bottom;
            } else {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
            }
            mainCore.systemTopInset = Math.max(0, top);
            mainCore.systemBottomInset = Math.max(0, bottom);
            // The root takes only the top inset as padding and keeps 0 at the bottom, so the
            // editor extends behind the navigation bar. setPadding triggers a new layout, so it is
            // skipped when the values already match.
            if (root.getPaddingTop() != mainCore.systemTopInset || root.getPaddingBottom() != 0) {
                root.setPadding(root.getPaddingLeft(), mainCore.systemTopInset, root.getPaddingRight(), 0);
            }
            View pill = taskEditorHost.findViewWithTag("note_main_pill");
            if (pill != null && pill.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pill.getLayoutParams();
                // The pill sits 14dp above the navigation bar. The insert button sits 82dp above
                // it, which clears the 56dp pill and its 14dp gap by 12dp.
                lp.setMargins(mainCore.dp(24), 0, mainCore.dp(24), mainCore.systemBottomInset + mainCore.dp(14));
                pill.setLayoutParams(lp);
            }
            View insert = taskEditorHost.findViewWithTag("task_insert_button");
            if (insert != null && insert.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams ilp = (FrameLayout.LayoutParams) insert.getLayoutParams();
                ilp.setMargins(mainCore.dp(8), 0, mainCore.dp(12), mainCore.systemBottomInset + mainCore.dp(82));
                insert.setLayoutParams(ilp);
            }
            return insets;
        });
        mainCore.root.requestApplyInsets();
        // These click handlers are attached only in editable mode, where notesEditor is always
        // created, so the hideManualKeyboard calls have an editor to act on.
        if(editable)reminderView.card.setOnClickListener(v->{
            notesEditor.hideManualKeyboard();
            chooseReminder(reminderView,reminder);
        });
        if(editable)repeatView.card.setOnClickListener(v->{
            notesEditor.hideManualKeyboard();
            chooseRepeat(repeatView,repeat);
        });
        if(editable)priorityView.card.setOnClickListener(v->{
            notesEditor.hideManualKeyboard();
            choosePriority(priorityView,priority);
        });
        if(editable)categoryView.card.setOnClickListener(v->{
            notesEditor.hideManualKeyboard();
            chooseCategory(categoryView,category);
        });
        // Read-only titles lose the hint and cursor but stay selectable, so their text can still
        // be copied.
        if(!editable){
            title.setHint(null);
            title.setCursorVisible(false);
            title.setTextIsSelectable(true);
        }

        // Focus and clickability follow the mode, so in read-only mode the title cannot be typed
        // into and the option cards ignore taps even though they have touch feedback.
        title.setFocusable(editable);
        title.setFocusableInTouchMode(editable);
        dueBttn.setClickable(editable);
        reminderView.card.setClickable(editable);
        repeatView.card.setClickable(editable);
        priorityView.card.setClickable(editable);
        categoryView.card.setClickable(editable);
        reminderView.card.setFocusable(editable);
        repeatView.card.setFocusable(editable);
        priorityView.card.setFocusable(editable);
        categoryView.card.setFocusable(editable);

        // Read-only mode registers no autosave. activeBackAction and the back button share one
        // runnable that rebuilds the main shell and list. The pencil reopens the same item in
        // editable mode, which replaces this page.
        if(!editable){
            mainCore.setActiveEditorSave(null);
            Runnable closeReadNoteToFront=()->{mainCore.noteEditorOpen=false;mainCore.buildShell();mainCore.render();};
            mainCore.activeBackAction=closeReadNoteToFront;
            back.setOnClickListener(v->closeReadNoteToFront.run());
            if(editPencil!=null)editPencil.setOnClickListener(v->editorPage(editingItem,true));
            return;
        }

        // targetTodo starts null for a new task and is filled the first time saveTaskEditor
        // actually creates it. The old title, body and time are captured before any autosave can
        // run, so cancel can put them back.
        final XNotesItem[] targetTodo={existing?editingItem:null};
        final String oldTitle=existing?editingItem.title:null;
        final String oldText=existing?editingItem.body:null;
        final long oldTime=existing?editingItem.time:0;
        final boolean[] finished={false};
        // Autosave runnable: it fetches the notes HTML asynchronously and saves all fields.
        // finished is checked both before the request and in the callback, because cancel may run
        // while the HTML is still being fetched.
        Runnable write=()->{
            if(finished[0])return;
            notesEditor.getHtml(html->{
                if(finished[0])return;
                saveTaskEditor(targetTodo,title,html,due,reminder,repeat,priority,category);
            });
        };
        // The title field is watched for text changes and the editor reports content changes. Both
        // feed the core's delayed autosave, which runs the write runnable registered here.
        mainCore.setActiveEditorSave(write);
        mainCore.watchEditorText(title);
        notesEditor.setOnContentChanged(mainCore::scheduleEditorAutoSave);
        // Save-and-close is shared by back, the save button and activeBackAction. It flushes any
        // pending autosave, then saves once more with fresh HTML, and only after that rebuilds the
        // shell, so the list shows the final values.
        Runnable close=()->{
            mainCore.flushEditorAutoSave();
            notesEditor.getHtml(html->{
                if(finished[0])return;
                saveTaskEditor(targetTodo,title,html,due,reminder,repeat,priority,category);
                mainCore.setActiveEditorSave(null);
                mainCore.buildShell();
                mainCore.render();
            });
        };
        // Cancel removes the pending delayed save and marks finished, so callbacks still in
        // progress do nothing. If autosave already wrote something, an existing task gets its
        // title, body and time back, and a new task created by autosave is removed. If nothing was
        // written, no save is needed.
        Runnable cancelClose=()->{
            mainCore.editorSaveHandler.removeCallbacks(mainCore.delayedEditorSave);
            finished[0]=true;
            mainCore.setActiveEditorSave(null);
            notesEditor.setOnContentChanged(null);
            if(targetTodo[0]!=null){
                if(existing){
                    editingItem.title=oldTitle;
                    editingItem.body=oldText;
                    editingItem.time=oldTime;
                }else{
                    mainCore.todos.remove(targetTodo[0]);
                }
                mainCore.save();
            }
            mainCore.noteEditorOpen=false;
            mainCore.activeBackAction=null;
            mainCore.buildShell();
            mainCore.render();
        };
        mainCore.activeBackAction=close;
        back.setOnClickListener(v->close.run());
        saveButton.setOnClickListener(v->close.run());
        cancelButton.setOnClickListener(v->cancelClose.run());
        // The host is focusable in touch mode, so taking focus here keeps the title field from
        // being focused when the page opens.
        taskEditorHost.requestFocus();
    }

    /**
     * A new task is created only once something meaningful exists: a title, editor content, a due
     * date, a real reminder, a repeat other than None, a priority other than Normal or a category
     * other than All. An untouched new editor therefore never adds an empty task. An existing task
     * is always rewritten, with its time bumped.
     */
    private void saveTaskEditor(XNotesItem[] targetTodo,EditText title,String description,String[] due,String[] reminder,String[] repeat,String[] priority,String[] category)
    {
        boolean hasAnyTaskData=!title.getText().toString().trim().isEmpty()
            ||mainCore.hasEditorContent("",description)
            ||!due[0].trim().isEmpty()
            ||XNotesReminderManager.hasReminder(reminder[0])
            ||(!repeat[0].trim().isEmpty()&&!repeat[0].equalsIgnoreCase("None"))
            ||(!priority[0].trim().isEmpty()&&!priority[0].equalsIgnoreCase("Normal"))
            ||(!category[0].trim().isEmpty()&&!category[0].equalsIgnoreCase("All"));
        if(targetTodo[0]==null&&!hasAnyTaskData)return;
        String heading=title.getText().toString().trim().isEmpty()?"Untitled Task":title.getText().toString().trim();
        // The "All" choice means no category, so it is stored as an empty value, which
        // buildTaskBodyWithCategory then leaves out.
        String cat=category[0].equalsIgnoreCase("All")?"":category[0];
        String bodyText=buildTaskBodyWithCategory(due[0],priority[0],reminder[0],repeat[0],cat,description);
        // The new task is added to the core's list only once. Later saves find it through
        // targetTodo and update it in place rather than adding it again.
        if(targetTodo[0]==null){
            targetTodo[0]=new XNotesItem(System.currentTimeMillis(),heading,bodyText,"task",false,System.currentTimeMillis());
            mainCore.todos.add(targetTodo[0]);
        } else {
            targetTodo[0].title=heading;
            targetTodo[0].body=bodyText;
            targetTodo[0].time=System.currentTimeMillis();
        }
        mainCore.save();
    }

    /**
     * Adds the option pill along the host's bottom edge and, when includeInsert is set, a round
     * insert button above its right end. Both are tagged so the root insets listener can find them
     * and move them.
     */
    private void addTaskFloatingBar(FrameLayout host,LinearLayout pillContent,XNotesRichEditor notesEditor,boolean includeInsert)
    {
        host.setTag("task_note_tools_host");

        // Floating pill holding the task options.
        LinearLayout pill=new LinearLayout(mainCore);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(mainCore.dp(7),mainCore.dp(3),mainCore.dp(7),mainCore.dp(3));
        pill.setBackground(softFloatingSurface(0xfff3f4f6,34,0xfff3f4f6));
        pill.setElevation(mainCore.dp(1));
        pill.setTag("note_main_pill");

        pillContent.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));
        pill.addView(pillContent);

        FrameLayout.LayoutParams pillLp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,mainCore.dp(56),Gravity.BOTTOM);
        pillLp.setMargins(mainCore.dp(24),0,mainCore.dp(24),mainCore.systemBottomInset+mainCore.dp(14));
        host.addView(pill,pillLp);

        // The insert button hides the manual keyboard before opening the core's Insert tool layer
        // over this host.
        if(includeInsert){
            ImageButton insert=new ImageButton(mainCore);
            int addIconId=mainCore.getResources().getIdentifier("ic_google_add_24","drawable",mainCore.getPackageName());
            if(addIconId!=0)insert.setImageDrawable(ContextCompat.getDrawable(mainCore,addIconId));
            insert.setColorFilter(Color.WHITE);
            insert.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            insert.setPadding(mainCore.dp(14),mainCore.dp(14),mainCore.dp(14),mainCore.dp(14));
            insert.setBackground(softFloatingSurface(0xff087bf2,30,0xff087bf2));
            insert.setElevation(mainCore.dp(2));
            insert.setContentDescription("Insert");
            insert.setTag("task_insert_button");
            insert.setOnClickListener(v->{
                if(notesEditor!=null)notesEditor.hideManualKeyboard();
                mainCore.showNoteToolLayer(host,notesEditor,"Insert",1);
            });

            FrameLayout.LayoutParams insertLp=new FrameLayout.LayoutParams(mainCore.dp(56),mainCore.dp(56),Gravity.BOTTOM|Gravity.RIGHT);
            insertLp.setMargins(mainCore.dp(8),0,mainCore.dp(12),mainCore.systemBottomInset+mainCore.dp(82));
            host.addView(insert,insertLp);
        }
        // Pads the host's bottom by the keyboard height, so the pill and insert button ride above
        // the keyboard. From API 30 the navigation bar part is subtracted, because the pill
        // margins already include it: a 900px keyboard inset with a 60px bar inset gives 840px.
        // Older versions cannot tell the two apart, so bottom insets up to 80dp are taken to be
        // bars rather than a keyboard.
        host.setOnApplyWindowInsetsListener((view,insets)->{
            int imeBottom=0;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
                Insets sysBars=insets.getInsets(WindowInsets.Type.systemBars());
                if(insets.isVisible(WindowInsets.Type.ime()))
                    imeBottom=Math.max(0,insets.getInsets(WindowInsets.Type.ime()).bottom-sysBars.bottom);
            } else {
                imeBottom=insets.getSystemWindowInsetBottom();
                if(imeBottom<=mainCore.dp(80))imeBottom=0;
            }
            if(view.getPaddingBottom()!=imeBottom)view.setPadding(0,0,0,imeBottom);
            return insets;
        });
        host.requestApplyInsets();
    }

    /**
     * Slides the bar 50dp up and fades it out, or back to 0 and fully opaque. 50dp covers the 44dp
     * bar plus its 6dp top margin. Returns early when the bar is already at the target, so
     * repeated scroll events do not restart the animation.
     */
    private void setTaskEditorTitleBarHidden(View bar,boolean hidden)
    {
        float target=hidden?-mainCore.dp(50):0f;
        if(bar.getTranslationY()==target)return;
        bar.animate().cancel();
        bar.animate().translationY(target).alpha(hidden?0f:1f).setDuration(180).start();
    }

    private GradientDrawable softFloatingSurface(int color,int radiusDp,int strokeColor)
    {
        GradientDrawable drawable=new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(mainCore.dp(radiusDp));
        drawable.setStroke(mainCore.dp(1),strokeColor);
        return drawable;
    }

    /**
     * The row is 50dp tall inside the 56dp pill, leaving the pill's 3dp top and bottom padding.
     */
    private LinearLayout editorOptionRow()
    {
        LinearLayout row=new LinearLayout(mainCore);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,mainCore.dp(50)));
        return row;
    }

    /**
     * Builds an icon-and-caption card. Its caption comes from optionCaption, while the content
     * description and tooltip carry the full label and value. The highlight is set here and again
     * by setButtonValue whenever the value changes.
     */
    private CompactTaskOption compactOption(String tag,String icon,int iconColor,String label,String value)
    {
        TodoEditorUi ui=new TodoEditorUi(mainCore);
        LinearLayout card=new LinearLayout(mainCore);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(mainCore.dp(2), mainCore.dp(2), mainCore.dp(2), mainCore.dp(2));
        card.setContentDescription(label + ": " + value);
        card.setTooltipText(label + ": " + value);

        ImageView symbol = new ImageView(mainCore);
        symbol.setImageDrawable(taskOptionIcon(icon, 16, iconColor));
        symbol.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        card.addView(symbol, new LinearLayout.LayoutParams(mainCore.dp(20), mainCore.dp(20)));

        TextView captionText = ui.text(optionCaption(tag, value), 11, 0xff686676, true);
        captionText.setGravity(Gravity.CENTER);
        captionText.setSingleLine(true);
        captionText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams captionLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        captionLp.topMargin = mainCore.dp(4);
        card.addView(captionText, captionLp);

        // Returning false leaves the touch unconsumed, so the click listener still fires. The
        // press scales the card to 0.96, and release or cancel scales it back.
        card.setOnTouchListener((touchedCard, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                touchedCard.animate().scaleX(0.96f).scaleY(0.96f).setDuration(70).start();
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                touchedCard.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
            }
            return false;
        });
        CompactTaskOption option = new CompactTaskOption(card, symbol, captionText, tag, label, icon, value);
        option.explicitlySelected = isExplicitTaskOptionValue(tag, value);
        updateTaskOptionAppearance(option);
        return option;
    }

    private void updateDueButton(FrameLayout button,ImageView icon,TextView label,String dueValue)
    {
        String value=dueValue==null?"":dueValue.trim();
        Calendar calendar=TodoCalendarDates.parse(value);
        label.setText(value.isEmpty()?"":calendar==null?value:new SimpleDateFormat("d MMM",Locale.getDefault()).format(calendar.getTime()));
        label.setVisibility(value.isEmpty()?View.GONE:View.VISIBLE);
        icon.setImageDrawable(new TodoEditorUi(mainCore).icon("calendar",19,0xff087bf2));
        button.setBackground(new TodoEditorUi(mainCore).surface(0xffedf4ff,28,false));
        button.setContentDescription(value.isEmpty()?"Set due date":"Due date: "+dueLabel(value));
    }

    private void addEditorOption(LinearLayout row,CompactTaskOption button)
    {
        addEditorOption(row,button,1f);
    }

    /**
     * Every option gets zero width plus a weight, so the cards share the row in proportion to
     * their weights, with 3dp gaps on each side.
     */
    private void addEditorOption(LinearLayout row,CompactTaskOption button,float weight)
    {
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,weight);
        lp.setMargins(mainCore.dp(3),0,mainCore.dp(3),0);
        row.addView(button.card,lp);
    }

    /**
     * Screen-reader form of a due value; blank reads as the "Set due date" prompt.
     */
    private String dueLabel(String value)
    {
        return value==null||value.trim().isEmpty()?"Set due date":TodoCalendarDates.display(value);
    }

    /**
     * Returns the reminder itself when hasReminder accepts it, and the "Remind me" placeholder
     * otherwise.
     */
    private String reminderLabel(String value)
    {
        return XNotesReminderManager.hasReminder(value)?value:"Remind me";
    }

    /**
     * A blank value shows the prefix instead, so the button never goes empty. The change also
     * schedules the editor autosave.
     */
    private void setButtonValue(TextView label,String prefix,String value)
    {
        String safeValue=value==null||value.trim().isEmpty()?prefix:value;
        label.setText(safeValue);
        label.setContentDescription(prefix + ": " + safeValue);
        mainCore.scheduleEditorAutoSave();
    }

    /**
     * option.value holds what is shown, which can differ from the stored value in the caller's
     * holder: choosing no repeat stores None but passes "No repeat" here. That shown value decides
     * the highlight through isExplicitTaskOptionValue. A quick scale from 0.96 back to 1 confirms
     * the change, and autosave is scheduled.
     */
    private void setButtonValue(CompactTaskOption option,String prefix,String value)
    {
        if(value==null||value.trim().isEmpty())value=prefix;
        option.value=value;
        option.explicitlySelected=isExplicitTaskOptionValue(option.tag,value);
        option.caption.setText(optionCaption(option.tag,value));
        option.card.setContentDescription(option.label+": "+value);
        option.card.setTooltipText(option.label+": "+value);
        updateTaskOptionAppearance(option);

        option.card.animate().cancel();
        option.card.setScaleX(0.96f);
        option.card.setScaleY(0.96f);
        option.card.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
        mainCore.scheduleEditorAutoSave();
    }

    /**
     * Decides whether an option is highlighted as set. Priority counts as set whenever it has a
     * value, so it always shows highlighted. Any tag other than reminder, repeat and priority is
     * treated as a category and counts as set unless it is All.
     */
    private boolean isExplicitTaskOptionValue(String tag, String value) {
        if (value == null || value.trim().isEmpty()) return false;
        if ("reminder_option".equals(tag)) {
            return XNotesReminderManager.hasReminder(value) && !"Remind me".equalsIgnoreCase(value) && !"No reminder".equalsIgnoreCase(value);
        }
        if ("repeat_option".equals(tag)) {
            return !"None".equalsIgnoreCase(value) && !"No repeat".equalsIgnoreCase(value);
        }
        if ("priority_option".equals(tag)) {
            return true;
        }
        return !"All".equalsIgnoreCase(value);
    }

    /**
     * The selected shape is the ripple's content and the white rounded shape is its mask. The mask
     * only bounds the ripple to the rounded card, so an unselected card, which has no content,
     * draws no fill and only ripples on touch.
     */
    private void updateTaskOptionAppearance(CompactTaskOption option) {
        boolean selected = option.explicitlySelected;
        int iconColor = selected ? 0xff087bf2 : 0xff666a72;
        int captionColor = selected ? 0xff087bf2 : 0xff5f636b;
        option.glyph.setImageDrawable(taskOptionIcon(option.icon, 16, iconColor));
        option.caption.setTextColor(captionColor);

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(Color.WHITE);
        normal.setCornerRadius(mainCore.dp(20));

        GradientDrawable selectedShape = null;
        if (selected) {
            selectedShape = new GradientDrawable();
            selectedShape.setColor(0xffe5f0ff);
            selectedShape.setCornerRadius(mainCore.dp(20));
            selectedShape.setStroke(mainCore.dp(1), 0xffe5f0ff);
        }
        int rippleColor = selected ? 0x24087bf2 : 0x16000000;
        option.card.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), selectedShape, normal));
        option.card.setSelected(selected);
    }

    /**
     * Unlike the other icon lookups in this class, which leave the view empty, a missing option
     * icon throws. mutate gives this drawable its own state, so tinting one option does not tint
     * other users of the same resource.
     */
    private Drawable taskOptionIcon(String iconName, int sizeDp, int tint) {
        int drawableId = mainCore.getResources().getIdentifier(iconName, "drawable", mainCore.getPackageName());
        if (drawableId == 0) throw new IllegalArgumentException("Missing task option icon: " + iconName);
        Drawable drawable = ContextCompat.getDrawable(mainCore, drawableId);
        if (drawable == null) throw new IllegalArgumentException("Unable to load task option icon: " + iconName);
        drawable = drawable.mutate();
        drawable.setTint(tint);
        drawable.setBounds(0, 0, mainCore.dp(sizeDp), mainCore.dp(sizeDp));
        return drawable;
    }

    /**
     * Shortens values to fit the narrow cards. Placeholder reminders read "Remind", known relative
     * reminders such as "15 minutes before" become "15 min", and a parsable custom date becomes "d
     * MMM", or "d MMM HH:mm" when it has a time. A priority label such as "High priority" becomes
     * "High", and an unmatched value is shown as is.
     */
    private String optionCaption(String tag,String value) {
        if (value == null || value.trim().isEmpty()) return "reminder_option".equals(tag) ? "Remind" : "None";
        if ("reminder_option".equals(tag)) {
            if ("None".equalsIgnoreCase(value) || "No reminder".equalsIgnoreCase(value) || "Remind me".equalsIgnoreCase(value)) return "Remind";
            String phrase = value.toLowerCase(Locale.ROOT);
            switch (phrase) {
                case "at due time": return "At due";
                case "5 minutes before": return "5 min";
                case "15 minutes before": return "15 min";
                case "30 minutes before": return "30 min";
                case "1 hour before": return "1 hour";
                case "1 day before": return "1 day";
                default:
                    Calendar c = TodoCalendarDates.parse(value);
                    if (c == null) return value;
                    String pattern = TodoCalendarDates.hasTime(value) ? "d MMM HH:mm" : "d MMM";
                    return new SimpleDateFormat(pattern, Locale.getDefault()).format(c.getTime());
            }
        }
        if ("repeat_option".equals(tag) && "None".equalsIgnoreCase(value)) return "No repeat";
        if ("priority_option".equals(tag)) return value.replace(" priority", "");
        return value;
    }

    /**
     * Case-insensitive lookup that falls back to index 0. For example, repeat "None" is not in the
     * repeat list and maps to 0, "No repeat". An unknown priority would check "Low priority".
     */
    private int selectedIndex(String[] options,String current)
    {
        for(int i=0;i<options.length;i++)if(options[i].equalsIgnoreCase(current))return i;
        return 0;
    }

    /**
     * The index is clamped into range before it is used as the checked item. A tap dismisses the
     * dialog before applying the choice, so a picker that opens another dialog does not stack on
     * this one. getButton only returns the button after show, so the colour is set last.
     */
    private void showTaskOptionPicker(String title, String[] options, int selected, TodoEditorUi.Selection selection) {
        int checked = Math.max(0, Math.min(selected, options.length - 1));
        AlertDialog dialog = new AlertDialog.Builder(mainCore)
                .setTitle(title)
                .setSingleChoiceItems(options, checked, (picker, which) -> {
                    picker.dismiss();
                    selection.apply(which);
                })
                .setNegativeButton("Cancel", null)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xff087bf2);
    }

    /**
     * Offers the fixed relative choices, then the current custom date when it parses, so that the
     * current value appears checked, and finally an entry that opens the date-time picker.
     * Choosing index 0 stores None but shows the "Remind me" placeholder, which
     * isExplicitTaskOptionValue treats as unset.
     */
    private void chooseReminder(CompactTaskOption reminderView,String[] reminder)
    {
        ArrayList<String> reminderChoices = new ArrayList<>();
        Collections.addAll(reminderChoices,"No reminder","At due time","5 minutes before","15 minutes before","30 minutes before","1 hour before","1 day before");
        if(TodoCalendarDates.parse(reminder[0])!=null)reminderChoices.add(reminder[0]);
        reminderChoices.add("Choose date & time…");
        String[] options = reminderChoices.toArray(new String[0]);
        showTaskOptionPicker(
            "Reminder",
            options,
            selectedIndex(options,reminder[0]),
            which->{
                if(which==options.length-1){
                    new TodoEditorUi(mainCore).dateTime("Remind me",reminder[0],true,value->{reminder[0]=value;setButtonValue(reminderView,"Remind me",value);});
                }else{
                    reminder[0]=which==0?"None":options[which];
                    setButtonValue(reminderView,"Remind me",which==0?"Remind me":options[which]);
                }
            }
        );
    }

    /**
     * Index 0 stores "None" in the holder, matching how the body omits Repeat, while the card
     * shows "No repeat". Other choices store and show the same word.
     */
    private void chooseRepeat(CompactTaskOption repeatView,String[] repeat)
    {
        String[] values={"No repeat","Daily","Weekly","Monthly","Yearly"};
        showTaskOptionPicker(
            "Repeat",
            values,
            selectedIndex(values,repeat[0]),
            which->{
                repeat[0]=which==0?"None":values[which];
                setButtonValue(repeatView,"Repeat",values[which]);
            }
        );
    }

    /**
     * Shows long labels but stores short values. Both arrays share one order, so the picked index
     * maps between them. selectedIndex matches against the stored values, so a stored "High"
     * checks "High priority".
     */
    private void choosePriority(CompactTaskOption priorityView,String[] priority)
    {
        String[] renderedLabels={"Low priority","Normal priority","High priority"};
        String[] storedValues={"Low","Normal","High"};
        showTaskOptionPicker(
            "Priority",
            renderedLabels,
            selectedIndex(storedValues,priority[0]),
            which->{
                priority[0]=storedValues[which];
                setButtonValue(priorityView,"Priority",renderedLabels[which]);
            }
        );
    }

    /**
     * Lists All, the saved categories, the task's current category when it is not in the saved
     * list, and an add entry at the end. A name added here is saved to preferences right away,
     * even if the task itself is later cancelled.
     */
    private void chooseCategory(CompactTaskOption categoryView,String[] category)
    {
        ArrayList<String> saved=todoCategories();
        if(!category[0].equalsIgnoreCase("All")&&!containsCategory(saved,category[0]))saved.add(category[0]);
        final String[] categoryOptions=new String[saved.size()+2];
        categoryOptions[0]="All";
        for(int i=0;i<saved.size();i++)categoryOptions[i+1]=saved.get(i);
        categoryOptions[categoryOptions.length-1]="+ Add new category";
        showTaskOptionPicker(
            "Category",
            categoryOptions,
            selectedIndex(categoryOptions,category[0]),
            which->{
                if(which==categoryOptions.length-1){
                    new TodoEditorUi(mainCore).addCategory(value->{
                        ArrayList<String> list=todoCategories();
                        if(!containsCategory(list,value)){list.add(value);saveTodoCategories(list);}
                        category[0]=value;
                        setButtonValue(categoryView,"Category",value);
                    });
                }else{
                    category[0]=categoryOptions[which];
                    setButtonValue(categoryView,"Category",categoryOptions[which]);
                }
            }
        );
    }

    /**
     * Ties one option card to its icon and caption views and to the tag that selects its caption
     * and highlight rules. value and explicitlySelected are the only fields that change after
     * construction, and both change through setButtonValue.
     */
    private static final class CompactTaskOption {
        final LinearLayout card;
        final ImageView glyph;
        final TextView caption;
        final String tag;
        final String label;
        final String icon;
        String value;
        boolean explicitlySelected;

        CompactTaskOption(LinearLayout card, ImageView glyph, TextView caption, String tag, String label, String icon, String initialValue) {
            this.card = card; this.glyph = glyph; this.caption = caption; this.tag = tag; this.label = label; this.icon = icon; this.value = initialValue;
        }
    }
}
