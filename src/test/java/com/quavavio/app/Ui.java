package com.quavavio.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Finds, reads and taps views by their text or description, as a person would. */
final class Ui {
    private Ui() { }

    static List<String> texts(View root) {
        ArrayList<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The first visible view whose text or content description equals label. */
    static View find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v.getContentDescription() != null && label.contentEquals(v.getContentDescription())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), label);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps the view labelled label (a check box or switch itself), or the nearest parent that listens for clicks. */
    static void tap(View root, String label) {
        View v = find(root, label);
        if (v == null) throw new AssertionError("No view \"" + label + "\" among " + texts(root));
        while (!v.hasOnClickListeners() && !(v instanceof android.widget.CompoundButton) && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static void idle() { ShadowLooper.idleMainLooper(); }

    /** The first view of the type, depth first. */
    static <T extends View> T first(View v, Class<T> type) { return first(v, type, t -> true); }

    static <T extends View> T first(View v, Class<T> type, Predicate<T> ok) {
        if (type.isInstance(v) && ok.test(type.cast(v))) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), type, ok);
            if (found != null) return found;
        }
        return null;
    }

    /** Picks a row of the latest list dialog by its text. */
    static void item(String text) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) { shadowOf(list).performItemClick(i); idle(); return; }
        throw new AssertionError("No item " + text);
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE…) of the latest dialog. */
    static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Answers the rich editor's pending getEditorHtml() with html, as the page would. */
    static void answer(View root, String html) {
        WebView web = first(root, WebView.class);
        assertEquals("getEditorHtml()", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(html));
        idle();
    }

    static View dialogView() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : d.getWindow().getDecorView();
    }

    static void screenshot(View root, String path) throws Exception {
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(path)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
