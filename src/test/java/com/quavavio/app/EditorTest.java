package com.quavavio.app;

import static com.quavavio.app.Ui.idle;
import static com.quavavio.app.Ui.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.regex.*;

/** The rich editor of task notes, used from MainActivity as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private MainActivity a;
    private View root;

    @Before public void setUp() {
        xnotes.stubs.AndroidKeyStoreStandIn.install();
        RuntimeEnvironment.getApplication().getSharedPreferences("my_notes_data", 0).edit()
                .putBoolean("onboarding_complete_v1", true).putBoolean("terms_accepted", true).commit();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = a.getWindow().getDecorView();
    }

    /** A task's notes load into the editor, Format and Insert tools send their calls, the returned HTML is saved. */
    @Test public void toolsSendTheirCallsAndTheReturnedHtmlIsSaved() {
        tap(root, "Add");
        ((EditText) first(root, v -> v instanceof EditText && "Title".equals(String.valueOf(((EditText) v).getHint())))).setText("Plan trip");
        tap(root, "Save task");
        answer("<p>Book &amp; pay hotel</p>");
        tap(root, "Plan trip");
        tap(root, "Edit");
        settle();
        assertTrue(shadowOf(web()).getLastLoadDataWithBaseURL().data.contains("<p>Book &amp; pay hotel</p>"));
        tap(root, "Insert");
        tap(root, "Format");
        String[][] tools = {{"Bold", "cmd(\"bold\",\"\");"}, {"Heading", "cmd(\"formatBlock\",\"h2\");"},
                {"Red text", "setTextColor(\"#d93025\");"}, {"A−", "changeFontSize(-1);"}, {"18 px", "setFontSizePx(18);"},
                {"Mono", "setFontFamily(\"monospace\");"}, {"Big heading", "setBlockTag(\"h1\");"}, {"Code", "setBlockTag(\"pre\");"},
                {"Title bar", "toggleTitleBar();"}, {"Select all", "selectAllEditor();"}, {"Unselect", "unselectAllEditor();"},
                {"Find", null}, {"Insert", null}, {"Checklist", "checkList('checkbox');"}, {"Image 50%", "resizeSelectedImage(50);"}};
        for (String[] tool : tools) {
            tap(root, tool[0]);
            if (tool[1] != null) assertTrue(tool[0], lastJs().equals("runEditorToolAction(function(){" + tool[1] + "})") || lastJs().equals(tool[1]));
        }
        tap(root, "Date & time");
        assertTrue(lastJs(), lastJs().matches("runEditorToolAction\\(function\\(\\)\\{insertText\\(\".*"
                + Calendar.getInstance().get(Calendar.YEAR) + ", \\d\\d:\\d\\d\"\\);\\}\\)"));
        tap(root, "Save task");
        String html = "<p><b>Book</b> &amp; pay hotel</p><ul class=\"checklist\" data-style=\"checkbox\"><li>Pack</li></ul>";
        answer(html);
        assertEquals(html, a.taskField(a.todos.get(0).body, "Notes"));
    }

    /** A picked document and a picked image are copied into files/xnotes_attachments and inserted; an unreadable one is refused. */
    @Test public void pickedAttachmentIsCopiedIntoAppStorageAndInserted() throws Exception {
        tap(root, "Add");
        settle();
        tap(root, "Insert");
        tap(root, "Attachment");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(8820, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        File dir = new File(a.getFilesDir(), "xnotes_attachments");

        pickFile(pick, "report.pdf", "PDF bytes");
        File doc = dir.listFiles()[0];
        assertTrue(doc.getName(), doc.getName().endsWith("_report.pdf"));
        assertEquals("PDF bytes", new String(Files.readAllBytes(doc.toPath())));
        assertTrue(lastJs(), lastJs().startsWith("runEditorToolAction(function(){insertHtml(\"") && lastJs().contains("class=\\\"file\\\"")
                && lastJs().contains("report.pdf") && lastJs().contains(Uri.fromFile(doc).toString()));

        pickFile(pick, "photo.png", "PNG");
        File image = dir.listFiles(f -> f.getName().endsWith("_photo.png"))[0];
        assertEquals("insertMediaAttachment(\"" + Uri.fromFile(image) + "\",\"photo.png\",\"image/*\")", lastJs());

        pickFile(pick, "gone.txt", null);
        assertEquals("Could not attach this file", ShadowToast.getTextOfLatestToast());
        assertEquals(2, dir.listFiles().length);
    }

    /** Every function that XNotesRichEditor evaluates is defined by the page. */
    @Test public void everyFunctionTheEditorCallsIsDefinedByThePage() throws Exception {
        String source = new String(Files.readAllBytes(Paths.get("src/main/java/com/quavavio/app/XNotesRichEditor.java")));
        TreeSet<String> called = new TreeSet<>();
        Matcher literal = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(source);
        while (literal.find()) {
            Matcher call = Pattern.compile("(?<![.\\w])([a-z]\\w*)\\(").matcher(literal.group(1));
            while (call.find()) called.add(call.group(1));
        }
        called.removeAll(List.of("function", "if", "catch", "typeof", "return", "var")); // JS words, CSS var()
        assertTrue(called.toString(), called.containsAll(List.of("getEditorHtml", "cmd", "insertCredentialHtml", "cleanPasteHtml")));
        String page = XNotesEditorHtml.editorPageHtml("", "", "", "", false, 0);
        for (String name : called) assertTrue(name, page.contains("function " + name + "("));
    }

    /** plainNoteText: tags out, entities decoded, <br> and blocks as new lines, cards as a key line, scripts and paths dropped. */
    @Test public void plainNoteTextRules() {
        assertEquals("", XNotesEditorHtml.plainNoteText(null));
        assertEquals("Fish & chips <3 \"x\" ☃", XNotesEditorHtml.plainNoteText("<b>Fish</b> &amp; chips &lt;3 &quot;x&quot; &#9731;"));
        assertEquals("one\ntwo\nthree\nfour", XNotesEditorHtml.plainNoteText("<p>one</p><div>two<br>three</div><ul><li>four</li></ul>"));
        assertEquals("a > b\n\uD83D\uDD11 Bank\nreport.pdf\nend", XNotesEditorHtml.plainNoteText(
                "<span title=\"a>b\">a &gt; b</span><script>x<1</script><style>p{}</style>"
                        + XNotesEditorHtml.credentialCardHtml("Bank", "", "me", "xc1:abc", "")
                        + "<div class=\"file\"><div class=\"n\">report.pdf</div><div class=\"u\">Attachment • file:///x</div></div><p>end</p>"));
    }

    /** noteStats counts words and code points without line breaks; jsString/fromJsResult carry any text through. */
    @Test public void statsAndJsStringRules() throws Exception {
        assertEquals("0 words · 0 characters", a.noteStats(null));
        assertEquals("1 word · 1 character", a.noteStats(" \u00a0😀\n"));
        assertEquals("3 words · 7 characters", a.noteStats("ab cd\n\nef"));
        String tricky = "a\"b\\c\nd\r\te</script>'&<\u2028\u2029\u0001😀";
        String literal = a.jsString(tricky);
        assertTrue(literal, literal.matches("\"[^<>&'\\n\\r\u2028\u2029]*\""));
        assertEquals(tricky, new JSONTokener(literal).nextValue());
        assertEquals(tricky, a.fromJsResult(JSONObject.quote(tricky)));
        assertEquals("", a.fromJsResult("null"));
        assertEquals("", a.fromJsResult(null));
    }

    // ----- helpers -----

    /** Answers the file picker with content://…/name, whose provider gives content (null: it cannot be read). */
    private void pickFile(ShadowActivity.IntentForResult pick, String name, String content) {
        Uri uri = Uri.parse("content://com.example.docs/document/" + name);
        if (content != null) shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content.getBytes()));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Runs the editor's delayed set-up calls, so the page's last call is the tool's. */
    private static void settle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

    private String lastJs() { return shadowOf(web()).getLastEvaluatedJavascript(); }

    /** Answers the page's getEditorHtml() as evaluateJavascript would, with a JSON string literal. */
    private void answer(String html) {
        assertEquals("getEditorHtml()", lastJs());
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(html));
        idle();
    }

    private WebView web() { return (WebView) first(root, v -> v instanceof WebView); }

    private static View first(View v, java.util.function.Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = first(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }
}
