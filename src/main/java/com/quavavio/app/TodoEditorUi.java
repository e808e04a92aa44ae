package com.quavavio.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.xnotes.app.R;

import java.util.Calendar;

/**
 * Small view and dialog helpers for the task editor. Icons come from drawable resources.
 */
class TodoEditorUi {
    /** Background of the whole task editor page and its floating top bar. */
    static final int PAPER = 0xfffdfdfb;

    private static final int INK = 0xff111111;
    private static final int HINT = 0xff98a2b3;
    private static final int LINE = 0xffe4e7ec;

    /** Receives the index picked in a single-choice list. */
    interface Selection {
        void apply(int which);
    }

    /** Receives a value chosen in a dialog: a stored date for dateTime, a name for addCategory. */
    interface Value {
        void set(String value);
    }

    private final MainActivityCore core;

    TodoEditorUi(MainActivityCore core) {
        this.core = core;
    }

    TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(core);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return view;
    }

    /**
     * Text size and colours only; the caller sets the background, padding and hint text.
     */
    void field(EditText input, int sizeSp) {
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        input.setTextColor(INK);
        input.setHintTextColor(HINT);
        input.setTypeface(Typeface.DEFAULT);
    }

    /**
     * "back" and "calendar" are the editor's icons; any other name throws. The drawable is
     * mutated before tinting, so other users of the resource keep their colour, and its intrinsic
     * size is sizeDp square, so an ImageView that centres it without scaling shows it at that size.
     */
    Drawable icon(String name, int sizeDp, int tint) {
        int id;
        switch (name) {
            case "back": id = R.drawable.ic_google_arrow_back_24; break;
            case "calendar": id = R.drawable.ic_google_calendar_today_24; break;
            default: throw new IllegalArgumentException("Unknown task editor icon: " + name);
        }
        Drawable drawable = ContextCompat.getDrawable(core, id).mutate();
        drawable.setTint(tint);
        LayerDrawable sized = new LayerDrawable(new Drawable[]{drawable});
        sized.setLayerSize(0, core.dp(sizeDp), core.dp(sizeDp));
        return sized;
    }

    /**
     * A rounded fill, with a 1dp light grey outline when stroke is true.
     */
    GradientDrawable surface(int color, int radiusDp, boolean stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(core.dp(radiusDp));
        if (stroke) shape.setStroke(core.dp(1), LINE);
        return shape;
    }

    /**
     * Picks a day, then a time, and passes the result in TodoCalendarDates' stored form. Both
     * dialogs start from current when it parses, otherwise from today; a date-only current starts
     * the time at the present clock time. When timeRequired is true the time dialog's Cancel
     * drops the whole pick. When it is false the time dialog's "No time" button keeps the day
     * alone, stored as a date only. Backing out of either dialog changes nothing.
     */
    void dateTime(String title, String current, boolean timeRequired, Value callback) {
        Calendar now = Calendar.getInstance();
        Calendar preset = TodoCalendarDates.parse(current);
        Calendar start = preset == null ? now : preset;
        Calendar clock = TodoCalendarDates.hasTime(current) ? preset : now;
        DatePickerDialog dateDialog = new DatePickerDialog(core, (picker, year, month, day) -> {
            TimePickerDialog timeDialog = new TimePickerDialog(core,
                    (timePicker, hour, minute) -> callback.set(TodoCalendarDates.format(year, month, day, hour, minute, true)),
                    clock.get(Calendar.HOUR_OF_DAY), clock.get(Calendar.MINUTE), DateFormat.is24HourFormat(core));
            timeDialog.setTitle(title);
            if (!timeRequired) {
                timeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No time",
                        (dialog, which) -> callback.set(TodoCalendarDates.format(year, month, day, 0, 0, false)));
            }
            timeDialog.show();
        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        dateDialog.setTitle(title);
        dateDialog.show();
    }

    /**
     * Asks for a new category name. A blank name is ignored; otherwise the trimmed name is passed
     * on, and the caller decides whether it is new.
     */
    void addCategory(Value callback) {
        EditText input = new EditText(core);
        input.setHint("Category name");
        input.setSingleLine(true);
        input.setTextColor(INK);
        input.setHintTextColor(HINT);
        input.setPadding(core.dp(12), core.dp(8), core.dp(12), core.dp(8));
        new AlertDialog.Builder(core)
                .setTitle("Add category")
                .setView(input)
                .setPositiveButton("Add", (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) return;
                    callback.set(name);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
