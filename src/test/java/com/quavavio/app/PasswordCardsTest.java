/*
 * Exercises password cards in the rich editor of a new task. setUp builds MainActivity with
 * onboarding done, taps Add and runs the editor's delayed set-up, so the WebView's last evaluated
 * script belongs to the step under test. Dialog fields are found by hint and saved with the latest
 * dialog's positive button, and page callbacks are answered through the WebView shadow. bridge
 * calls the "Android" JavaScript interface by reflection, as the page's buttons would. The card
 * HTML sent with insertCredentialHtml is read back through its data-accounts attribute to get the
 * cipher, which CredentialCrypto decrypts with the device key.
 */
package com.quavavio.app;

import static com.quavavio.app.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.regex.*;

import xnotes.stubs.AndroidKeyStoreStandIn;

/** Password cards in task notes, used from MainActivity as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class PasswordCardsTest {
    /**
     * Mixes a space, a double quote, angle brackets, an ampersand and an apostrophe, so any
     * unescaped copy in HTML or JS would show; checks search for its "p@ss" start.
     */
    private static final String PASSWORD = "p@ss \"<w>&'";
    /**
     * Order in which fill() sets the dialog fields; its values array matches by index.
     */
    private static final String[] HINTS = {"Title", "Website (optional)", "Username or email", "Password", "Group (optional)"};
    private MainActivity a;
    private View root;

    @Before public void setUp() {
        // forgetAllKeys on this key store later stands for a lost device key.
        AndroidKeyStoreStandIn.install();
        RuntimeEnvironment.getApplication().getSharedPreferences("my_notes_data", 0).edit()
                .putBoolean("onboarding_complete_v1", true).putBoolean("terms_accepted", true).commit();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = a.getWindow().getDecorView();
        tap(root, "Add");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the editor's delayed set-up calls
    }

    /** The dialog refuses an empty title or password; the card holds only the cipher, which reveals and copies the password. */
    @Test public void newCardHoldsNoPlainPasswordAndRevealsAndCopiesIt() throws Exception {
        tap(root, "Insert");
        tap(root, "Password");
        // With nothing filled, save gives "Enter a title"; with only a title, "Enter a password",
        // and the dialog stays open both times.
        save();
        assertEquals("Enter a title", ShadowToast.getTextOfLatestToast());
        field("Title").setText("Bank");
        save();
        assertEquals("Enter a password", ShadowToast.getTextOfLatestToast());
        assertNotNull(dialogView());
        String card = fill();
        assertNull(dialogView());
        // The card carries only the cipher, which starts "xc1:"; revealing and copying go through
        // the bridge and decrypt it back to PASSWORD.
        assertFalse(card, card.contains("p@ss"));
        assertTrue(card, accounts(card).toString().contains("\"username\":\"me@x.org\"") && cipher(card).startsWith("xc1:"));
        String cipher = cipher(card);
        assertEquals(PASSWORD, bridge("revealCredentialPassword", cipher));
        bridge("copyCredentialPassword", cipher);
        assertEquals(PASSWORD, a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        tap(root, "Save task");
        // Save task makes the app call getEditorHtml(); the answered HTML becomes the task body,
        // which keeps the same cipher.
        answer(card + "<div><br></div>");
        assertEquals(cipher, cipher(a.todos.get(0).body));
        assertFalse(a.todos.get(0).body.contains("p@ss"));
    }

    /** Edit (same or new password), move to another group, rename (empty refused) and delete a group, delete a card. */
    @Test public void editMoveGroupOptionsAndDeleteSendTheirPageCalls() throws Exception {
        // Every update of this card starts with updateCredentialCard and the card's old cipher as
        // first argument.
        String cipher = cipher(addCard()), updateCall = "updateCredentialCard(" + a.jsString(cipher) + ",";
        // editCredential opens the dialog filled in, with the password decrypted. Saving the same
        // password keeps the cipher; a new one gives a new cipher that decrypts to "n3w", and the
        // call ends with normalizeCredentialGroups().
        bridge("editCredential", cipher, "Bank", "me@x.org", "", "bank.example", "Money");
        assertEquals(PASSWORD, field("Password").getText().toString());
        field("Title").setText("My bank");
        save();
        assertTrue(lastJs(), lastJs().startsWith(updateCall) && arg(lastJs(), 1).contains("data-title=\"My bank\""));
        assertEquals(cipher, cipher(arg(lastJs(), 1)));
        bridge("editCredential", cipher, "Bank", "me@x.org", "", "bank.example", "Money");
        field("Password").setText("n3w");
        save();
        assertTrue(lastJs(), lastJs().startsWith(updateCall) && lastJs().endsWith(";normalizeCredentialGroups()"));
        assertEquals("n3w", CredentialCrypto.decrypt(a, cipher(arg(lastJs(), 1))));

        bridge("moveCredential", cipher, "Bank", "me@x.org", "", "bank.example", "Money", "");
        // moveCredential asked the page for its group names; the answer is a JSON string holding a
        // JSON array, which becomes the list where Home is picked.
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("[\"Money\",\"Home\"]"));
        idle();
        item("Home");
        assertTrue(lastJs(), lastJs().startsWith(updateCall) && arg(lastJs(), 1).contains("data-group-name=\"Home\""));

        bridge("showCredentialGroupOptions", "Money");
        item("Rename group");
        EditText name = field("Group name");
        assertEquals("Money", name.getText().toString());
        // A name of only a space is refused like an empty one.
        name.setText(" ");
        save();
        assertEquals("Enter a group name", ShadowToast.getTextOfLatestToast());
        name.setText("Cash");
        save();
        assertEquals("renameCredentialGroup(\"Money\",\"Cash\")", lastJs());
        bridge("showCredentialGroupOptions", "Money");
        item("Delete group");
        // Delete group and delete card each open a confirmation; its positive button sends the
        // page call.
        save();
        assertEquals("deleteCredentialGroup(\"Money\")", lastJs());
        bridge("deleteCredential", cipher);
        save();
        assertEquals("removeCredentialCard(" + a.jsString(cipher) + ")", lastJs());
    }

    /** Garbage, damaged or foreign payloads and a lost device key all decrypt to ""; copying then fails politely. */
    @Test public void cryptoFailuresGiveEmptyText() throws Exception {
        String good = CredentialCrypto.encrypt(null, "secret");
        assertEquals("secret", CredentialCrypto.decrypt(a, good));
        // Swaps the character at index 10 for another letter, so the payload keeps its form but is
        // damaged; every bad value, including the cipher without its four-character prefix,
        // decrypts to "" instead of throwing.
        String damaged = good.substring(0, 10) + (good.charAt(10) == 'A' ? 'B' : 'A') + good.substring(11);
        for (String bad : new String[]{null, "", "secret", "xc1:", "xc1:!!!", "xc1:AAAA", "xc1:AAAAA", damaged, good.substring(4)})
            assertEquals(String.valueOf(bad), "", CredentialCrypto.decrypt(a, bad));
        AndroidKeyStoreStandIn.forgetAllKeys();
        // With the keys gone the cipher cannot be read, so copying shows a toast.
        bridge("copyCredentialPassword", good);
        assertEquals("Could not read this password", ShadowToast.getTextOfLatestToast());
    }

    /** escapeHtmlAttr/decodeHtmlEntities round-trip tricky text; unknown entities stay; legacy cards get the escaped form. */
    @Test public void escapeDecodeRoundTrip() throws Exception {
        // Holds quotes, tags, CR, LF, tab, entities both whole and cut short, a non-BMP character
        // and a no-break space; the escaped form must carry no raw quote, apostrophe, angle
        // bracket, CR or LF, and decoding must restore it exactly.
        String tricky = "Tom & \"Jerry\" <b>'s</b>\n\r\t&amp; &#39; &lt ☃ 😀 \u00a0";
        String escaped = XNotesEditorHtml.escapeHtmlAttr(tricky);
        assertFalse(escaped, escaped.matches("(?s).*[\"'<>\n\r].*"));
        assertEquals(tricky, XNotesEditorHtml.decodeHtmlEntities(escaped));
        // An unknown named entity and &#0; stay as written, while hex, &nbsp;, &apos; and numeric
        // entities decode.
        assertEquals("&bogus; &#0; & 😀 \u00a0 'x'", XNotesEditorHtml.decodeHtmlEntities("&bogus; &#0; & &#x1F600; &nbsp; &apos;x&#39;"));
        // The legacy card quotes data-accounts with single quotes; migration rewrites it into the
        // escaped double-quoted form that accounts() matches, and the username decodes to O'Neil.
        String legacy = XNotesEditorHtml.migrateLegacyCredentialCards(
                "<div class=\"credential-card\" data-accounts='[{\"username\":\"O&#39;Neil\",\"cipher\":\"xc1:q\"}]'></div>");
        assertEquals("O'Neil", accounts(legacy).getJSONObject(0).getString("username"));
    }

    /** A plain backup holds no readable password; an encrypted one carries it, and restoring it under a new device key gives a card that decrypts to it. */
    @Test public void onlyEncryptedBackupCarriesThePasswordAndRestoreReencryptsIt() throws Exception {
        String card = addCard();
        tap(root, "Save task");
        answer("<p>Bank</p>" + card);
        String json = new String(XNotesAutoBackupReceiver.createBackupBytes(a), "UTF-8");
        String plain = XNotesBackupManager.createPlainBackup(a, json);
        // The plain backup carries neither the password nor a backupPassword field. The backup
        // encrypted with "secret1" carries it in clear once decrypted. After the keys are
        // forgotten, restorePortableCredentials encrypts it again under a new device key and drops
        // backupPassword.
        assertFalse(plain, plain.contains("p@ss") || plain.contains("backupPassword"));
        String body = XNotesBackupManager.decryptToJson(XNotesBackupManager.createEncryptedBackup(a, json, "secret1"), "secret1")
                .getJSONArray("todos").getJSONObject(0).getString("body");
        assertEquals(PASSWORD, accounts(body).getJSONObject(0).getString("backupPassword"));
        AndroidKeyStoreStandIn.forgetAllKeys();
        String restored = XNotesBackupManager.restorePortableCredentials(body);
        JSONObject account = accounts(restored).getJSONObject(0);
        assertFalse(restored, account.has("backupPassword") || restored.contains("p@ss"));
        assertEquals(PASSWORD, CredentialCrypto.decrypt(a, account.getString("cipher")));
    }

    // ----- helpers -----

    /** Insert tab → Password → fill(). */
    private String addCard() throws Exception {
        tap(root, "Insert");
        tap(root, "Password");
        return fill();
    }

    /** Fills the open dialog with card "Bank" in group "Money" and saves; returns the card HTML sent to the page. */
    private String fill() throws Exception {
        String[] values = {"Bank", "bank.example", "me@x.org", PASSWORD, "Money"};
        for (int i = 0; i < HINTS.length; i++) field(HINTS[i]).setText(values[i]);
        save();
        assertTrue(lastJs(), lastJs().startsWith("insertCredentialHtml("));
        return arg(lastJs(), 0);
    }

    /** The index-th JS string argument of a call like f("a","b"). */
    private static String arg(String js, int index) throws Exception {
        // Reads call arguments as JSON values after the first '('; each skipped value is followed
        // by nextClean, which consumes the comma. For f("a","b") with index 1, "a" and the comma
        // are skipped and "b" is returned; an argument that is not a string throws
        // ClassCastException.
        JSONTokener t = new JSONTokener(js.substring(js.indexOf('(') + 1));
        for (int i = 0; i < index; i++) { t.nextValue(); t.nextClean(); }
        return (String) t.nextValue();
    }

    private static JSONArray accounts(String html) throws Exception {
        // Matches only a double-quoted data-accounts attribute, the first in the HTML; entities
        // are decoded before JSON parsing.
        Matcher m = Pattern.compile("data-accounts=\"([^\"]*)\"").matcher(html);
        assertTrue(html, m.find());
        return new JSONArray(XNotesEditorHtml.decodeHtmlEntities(m.group(1)));
    }

    private static String cipher(String html) throws Exception { return accounts(html).getJSONObject(0).getString("cipher"); }

    /** Calls the page's bridge "Android" as its buttons would. */
    private Object bridge(String name, String... args) throws Exception {
        Object bridge = shadowOf(web()).getJavascriptInterface("Android");
        // The first public method with the name is used, whatever its parameter count; idle
        // afterwards runs the page calls and dialogs it posted.
        for (Method m : bridge.getClass().getMethods()) if (m.getName().equals(name)) {
            m.setAccessible(true);
            Object out = m.invoke(bridge, (Object[]) args);
            idle();
            return out;
        }
        throw new AssertionError("No bridge method " + name);
    }

    private void answer(String html) {
        assertEquals("getEditorHtml()", lastJs());
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(html));
        idle();
    }

    private String lastJs() { return shadowOf(web()).getLastEvaluatedJavascript(); }

    /**
     * Takes the activity's active editor rather than searching the view tree.
     */
    private WebView web() { return (WebView) a.activeRichEditor.view(); }

    /** The field with this hint in the open dialog. */
    private static EditText field(String hint) { return field(dialogView(), hint); }

    private static EditText field(View v, String hint) {
        // Depth-first search by hint; String.valueOf turns a missing hint into "null", so such
        // fields never match a real hint.
        if (v instanceof EditText && hint.contentEquals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText f = field(((ViewGroup) v).getChildAt(i), hint);
            if (f != null) return f;
        }
        return null;
    }

    /** Presses the latest dialog's positive button (Save, Delete). */
    private static void save() { ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); }

}
