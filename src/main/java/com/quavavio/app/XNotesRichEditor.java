/*
 * Hosts an HTML note editor page in a WebView and connects it to the native screen that owns it
 * (owner). The constructor loads the page built by XNotesEditorHtml and registers a JavaScript
 * object named "Android". The page calls that object to report text and title changes, title
 * focus, and credential-card actions. In the other direction, native methods drive the page by
 * evaluating JavaScript, and most toolbar actions are wrapped in runEditorToolAction. The inner
 * ManualImeWebView acts as a text editor only while its manual-IME flag is on, and it ends that
 * keyboard session once the IME is seen closed. Clipboard pastes of HTML or content URIs are
 * intercepted: the page selection is saved, then attachments are copied into app storage on a
 * background thread and inserted on the UI thread.
 */
package com.quavavio.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ParagraphStyle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONTokener;

/**
 * Owns a single ManualImeWebView for its whole life. The page must define the JavaScript functions
 * named in the evaluated strings, and each guarded call (typeof or try) becomes a no-op when a
 * function or element is absent.
 */
final class XNotesRichEditor {
  /**
   * Invoked only while a user touch is recent (see onScrollChanged). The argument is true when the
   * vertical scroll offset grew, meaning the content moved up under the finger.
   */
  interface ScrollDirectionListener {
    void onScrollDirectionChanged(boolean scrollingDown);
  }

  /**
   * WebView that exposes an input connection only while manualImeEnabled is true, so the soft
   * keyboard can attach only after the code turns the flag on. A session starts when the flag
   * turns on and is marked as seen once the IME is visible. It ends when the IME is later found
   * hidden, which clears the flag and runs onManualImeClosed. API 30+ detects this through inset
   * callbacks; older versions use a global layout listener with a delayed re-check.
   */
  private static final class ManualImeWebView extends WebView {
    /**
     * Returning true means the paste was consumed, so the default paste action of the input
     * connection is skipped.
     */
    interface ClipboardPasteListener {
      boolean pasteClipboardAttachments();
    }

    private Runnable onManualImeClosed;
    private boolean manualImeEnabled;
    /**
     * Set once the IME has been seen visible since the flag was enabled.
     * finishSessionIfImeReallyClosed requires it, so a keyboard that has not opened yet is not
     * mistaken for one that closed.
     */
    private boolean imeWasVisibleInThisSession;
    /**
     * Installed only below API 30, where the inset animation callback used in the constructor is
     * unavailable.
     */
    private ViewTreeObserver.OnGlobalLayoutListener legacyImeWatcher;
    /**
     * Created lazily and then reused, so removeCallbacks can cancel the one pending instance
     * before it is posted again.
     */
    private Runnable pendingLegacyCloseCheck;
    private ScrollDirectionListener scrollDirectionListener;
    private ClipboardPasteListener clipboardPasteListener;
    /**
     * True from ACTION_DOWN until 300 ms after ACTION_UP or ACTION_CANCEL. Scrolling that
     * continues just after the finger lifts still reports a direction, while later programmatic
     * scrolls do not.
     */
    private boolean userTouchActive;
    private final Runnable clearUserTouch = () -> userTouchActive = false;

    void setClipboardPasteListener(ClipboardPasteListener listener) {
      clipboardPasteListener = listener;
    }
    void setScrollDirectionListener(ScrollDirectionListener listener) { scrollDirectionListener = listener; }

    /**
     * Reports only vertical changes. For example, t=400 and oldt=380 reports true (scrolling
     * down), and an equal t and oldt reports nothing.
     */
    @Override protected void onScrollChanged(int l,int t,int oldl,int oldt) {
      super.onScrollChanged(l,t,oldl,oldt);
      if (userTouchActive && t != oldt && scrollDirectionListener != null) {
        scrollDirectionListener.onScrollDirectionChanged(t > oldt);
      }
    }

    ManualImeWebView(Context context) {
      super(context);
      // On API 30+ the IME is tracked through inset animations. DISPATCH_MODE_CONTINUE_ON_SUBTREE
      // lets child views receive the same callbacks.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        setWindowInsetsAnimationCallback(new android.view.WindowInsetsAnimation.Callback(
            android.view.WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
          @Override public android.view.WindowInsets onProgress(
              android.view.WindowInsets insets,
              java.util.List<android.view.WindowInsetsAnimation> runningAnimations) {
            // Any progress frame with the IME visible marks the session as seen, so a keyboard
            // that is still opening counts.
            if (manualImeEnabled && insets.isVisible(android.view.WindowInsets.Type.ime())) {
              imeWasVisibleInThisSession = true;
            }
            return insets;
          }

          @Override public void onEnd(android.view.WindowInsetsAnimation animation) {
            super.onEnd(animation);
            if ((animation.getTypeMask() & android.view.WindowInsets.Type.ime()) != 0) {
              // The visibility check is deferred to a later main-thread pass instead of running
              // inside the callback, and it is skipped if the flag was turned off meanwhile.
              post(() -> {
                if (!manualImeEnabled) return;
                if (isImeActuallyVisible()) {
                  imeWasVisibleInThisSession = true;
                } else {
                  // The IME animation ended with the keyboard hidden.
                  finishSessionIfImeReallyClosed();
                }
              });
            }
          }
        });
      }
    }

    void setOnManualImeClosed(Runnable r) { onManualImeClosed = r; }

    /**
     * Returns early when the value is unchanged, which avoids restarting input. Enabling resets
     * the seen flag and cancels a pending legacy check, so a close detected in the previous
     * session cannot end the new one. restartInput makes the IME query onCheckIsTextEditor and
     * onCreateInputConnection again, so the new flag takes effect.
     */
    void setManualImeEnabled(boolean enabled) {
      if (manualImeEnabled == enabled) return;
      manualImeEnabled = enabled;
      if (enabled) {
        imeWasVisibleInThisSession = false;
        removeCallbacks(pendingLegacyCloseCheck);
      }
      InputMethodManager imm = (InputMethodManager)
          getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) imm.restartInput(this);
    }

    boolean isManualImeEnabled() { return manualImeEnabled; }

    /**
     * Tells the framework this view is a text editor only while the manual flag is on.
     */
    @Override public boolean onCheckIsTextEditor() {
      return manualImeEnabled && super.onCheckIsTextEditor();
    }

    /**
     * Returns null while disabled, so no IME can attach. While enabled, it wraps the connection
     * only to route the paste context action to clipboardPasteListener first.
     */
    @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
      InputConnection base = manualImeEnabled ? super.onCreateInputConnection(outAttrs) : null;
      if (base == null) return null;
      return new InputConnectionWrapper(base, false) {
        @Override public boolean performContextMenuAction(int id) {
          if (id == android.R.id.paste && clipboardPasteListener != null
              && clipboardPasteListener.pasteClipboardAttachments()) return true;
          return super.performContextMenuAction(id);
        }
      };
    }

    /**
     * Marks the session as seen when the applied insets show the IME on API 30+; the insets are
     * still passed through unchanged.
     */
    @Override public android.view.WindowInsets onApplyWindowInsets(android.view.WindowInsets insets) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && manualImeEnabled && insets != null
          && insets.isVisible(android.view.WindowInsets.Type.ime())) {
        imeWasVisibleInThisSession = true;
      }
      return super.onApplyWindowInsets(insets);
    }

    /**
     * Returns false when the view is not attached. On API 30+ it reads the root window insets.
     * Below that, it takes the keyboard height as root height minus the visible frame bottom, and
     * compares it with the larger of 120 dp and one fifth of the screen height. For example, at
     * density 3 with a 2400 px root the threshold is max(360, 480) = 480: a visible bottom of 1500
     * gives 900, so the IME counts as visible, while 2300 gives 100, so it does not.
     */
    private boolean isImeActuallyVisible() {
      if (!isAttachedToWindow()) return false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        android.view.WindowInsets insets = getRootWindowInsets();
        return insets != null && insets.isVisible(android.view.WindowInsets.Type.ime());
      }
      android.graphics.Rect visibleFrame = new android.graphics.Rect();
      getWindowVisibleDisplayFrame(visibleFrame);
      View root = getRootView();
      int screenHeight = root != null ? root.getHeight() : getHeight();
      int keyboardHeight = Math.max(0, screenHeight - visibleFrame.bottom);
      int threshold = Math.max(
          (int) (120 * getResources().getDisplayMetrics().density),
          screenHeight / 5);
      return keyboardHeight > threshold;
    }

    /**
     * Ends the session only when the flag is on, the IME was seen, and it is not visible now. The
     * flag is cleared before onManualImeClosed runs, so the callback sees the session as already
     * finished.
     */
    private void finishSessionIfImeReallyClosed() {
      if (!manualImeEnabled || !imeWasVisibleInThisSession || isImeActuallyVisible()) return;
      setManualImeEnabled(false);
      if (onManualImeClosed != null) onManualImeClosed.run();
    }

    /**
     * Below API 30 only. After a layout that shows no keyboard, it waits 220 ms and checks again,
     * so brief layouts during the IME animation do not end the session. Removing the callback
     * before posting restarts the delay on each such layout.
     */
    private void scheduleLegacyCloseCheck() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || !manualImeEnabled || !imeWasVisibleInThisSession) return;
      if (pendingLegacyCloseCheck == null) pendingLegacyCloseCheck = () -> {
        if (!manualImeEnabled) return;
        if (isImeActuallyVisible()) imeWasVisibleInThisSession = true;
        else finishSessionIfImeReallyClosed();
      };
      removeCallbacks(pendingLegacyCloseCheck);
      postDelayed(pendingLegacyCloseCheck, 220);
    }

    /**
     * The null check keeps a single watcher registered, even if onAttachedToWindow runs more than
     * once.
     */
    @Override protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && legacyImeWatcher == null) {
        legacyImeWatcher = () -> {
          if (!manualImeEnabled) return;
          if (isImeActuallyVisible()) {
            imeWasVisibleInThisSession = true;
            removeCallbacks(pendingLegacyCloseCheck);
          } else if (imeWasVisibleInThisSession) {
            scheduleLegacyCloseCheck();
          }
        };
        getViewTreeObserver().addOnGlobalLayoutListener(legacyImeWatcher);
      }
    }

    /**
     * The listener is removed only while the observer is alive. The reference is cleared in every
     * case, so the next attach installs a fresh watcher.
     */
    @Override protected void onDetachedFromWindow() {
      if (legacyImeWatcher != null && getViewTreeObserver().isAlive()) {
        getViewTreeObserver().removeOnGlobalLayoutListener(legacyImeWatcher);
      }
      legacyImeWatcher = null;
      removeCallbacks(pendingLegacyCloseCheck);
      super.onDetachedFromWindow();
    }

    /**
     * The touch flag is set before and the delayed reset posted after super.onTouchEvent, so
     * scroll changes that occur while super handles the event see userTouchActive as true.
     */
    @Override public boolean onTouchEvent(android.view.MotionEvent event) {
      int action = event.getActionMasked();
      if (action == android.view.MotionEvent.ACTION_DOWN) {
        removeCallbacks(clearUserTouch);
        userTouchActive = true;
      }
      boolean handled = super.onTouchEvent(event);
      if (action == android.view.MotionEvent.ACTION_UP
          || action == android.view.MotionEvent.ACTION_CANCEL) {
        postDelayed(clearUserTouch, 300);
      }
      return handled;
    }

    /**
     * Keeps the scroll offsets across a size change, such as a keyboard resize. It skips the first
     * layout, when the old width or height is 0.
     */
    @Override protected void onSizeChanged(int w,int h,int oldw,int oldh) {
      int sx = getScrollX();
      int sy = getScrollY();
      super.onSizeChanged(w,h,oldw,oldh);
      if (oldw > 0 && oldh > 0) scrollTo(sx, sy);
    }

    /**
     * The back key can dismiss the keyboard, so 180 ms after the key is released during a session
     * it checks whether the IME actually closed.
     */
    @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
      boolean handled = super.onKeyPreIme(keyCode, event);
      if (keyCode == KeyEvent.KEYCODE_BACK
          && event.getAction() == KeyEvent.ACTION_UP
          && manualImeEnabled) {
        postDelayed(this::finishSessionIfImeReallyClosed, 180);
      }
      return handled;
    }
  }

  private final NotesEditorCore owner;
  private final ManualImeWebView web;
  private final TextView stats;
  /**
   * Volatile because JavaScript bridge methods, which the WebView calls off the main thread, read
   * this field (pasteMediaFromNativeClipboard) or currentTitle (onTitleChanged writes it).
   */
  private volatile boolean readOnly;
  private volatile String currentTitle = "";
  /**
   * Mirrors whether the page currently holds a toolbar selection, so begin and end are each sent
   * to the page only once.
   */
  private boolean toolbarSelectionLockActive;
  /**
   * When true, a closed IME session is re-enabled shortly afterwards instead of switching the page
   * out of manual keyboard mode.
   */
  private boolean automaticKeyboardEnabled;
  /**
   * Bottom space in CSS px reserved for a task note's overlay. Zero means none. Once set,
   * setFloatingToolbarBottomSpace never reserves less than this value.
   */
  private int taskBottomOverlaySpaceCssPx;
  private Runnable onContentChanged;

  XNotesRichEditor(NotesEditorCore owner, String html, String title, String subtitle,
                   String tags, TextView stats) {
    // Delegates to the full constructor as editable, with no toolbar bottom space.
    this(owner, html, title, subtitle, tags, stats, false, 0);
  }

  XNotesRichEditor(NotesEditorCore owner, String html, String title, String subtitle,
                   String tags, TextView stats, boolean readOnly, int toolbarBottomSpace) {
    this.readOnly = readOnly;
    this.owner = owner;
    this.stats = stats;
    currentTitle = title == null ? "" : title;
    web = new ManualImeWebView(owner);
    web.setClipboardPasteListener(this::pasteMediaFromNativeClipboard);
    web.setManualImeEnabled(false);
    // In automatic mode, re-enabling waits 160 ms and is cancelled if automatic mode was turned
    // off meanwhile. Otherwise the page is told that manual keyboard mode is off, with no
    // follow-up action.
    web.setOnManualImeClosed(() -> {
      if (automaticKeyboardEnabled) {
        // In automatic keyboard mode, re-enable the IME shortly after it closes.
        web.postDelayed(() -> {
          if (!automaticKeyboardEnabled) return;
          web.setManualImeEnabled(true);
          setAutomaticHtmlKeyboardMode();
        }, 160);
      } else {
        setHtmlManualKeyboardMode(false, null);
      }
    });
    web.setBackgroundColor(Color.WHITE);
    web.setPadding(0, 0, 0, 0);
    web.setOverScrollMode(View.OVER_SCROLL_NEVER);
    web.setWebChromeClient(new WebChromeClient());
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowContentAccess(true);
    settings.setAllowFileAccess(true);
    settings.setAllowFileAccessFromFileURLs(true);
    settings.setAllowUniversalAccessFromFileURLs(false);
    // Exposed to the page as window.Android. Its methods run on the WebView's bridge thread, so
    // anything that touches views or dialogs is posted through owner.runOnUiThread.
    web.addJavascriptInterface(new Object() {
      @android.webkit.JavascriptInterface
      public void onTextChanged(String text) {
        owner.runOnUiThread(() -> {
          // The stats view is optional. When present, it shows owner.noteStats for the plain text
          // the page reports.
          if (XNotesRichEditor.this.stats != null) XNotesRichEditor.this.stats.setText(owner.noteStats(text));
          if (onContentChanged != null) onContentChanged.run();
        });
      }

      @android.webkit.JavascriptInterface
      public void onTitleChanged(String text) {
        // Stored directly on the bridge thread; the field is volatile, and titleText reads it from
        // the main thread.
        currentTitle = text == null ? "" : text;
        owner.runOnUiThread(() -> {
          if (onContentChanged != null) onContentChanged.run();
        });
      }

      @android.webkit.JavascriptInterface
      public void onTitleFocusChanged(boolean focused) {
        owner.runOnUiThread(() -> setTitleKeyboardFocused(focused));
      }

      @android.webkit.JavascriptInterface
      public void openNoteAttachment(String uri) {
        owner.runOnUiThread(() -> {
          // Attachments open only in read-only mode, and only while the WebView is still attached
          // when the posted task runs.
          if (!XNotesRichEditor.this.readOnly || !web.isAttachedToWindow()) return;
          owner.openNoteAttachment(uri);
        });
      }
      @android.webkit.JavascriptInterface
      public boolean pasteMediaFromClipboard() {
        return pasteMediaFromNativeClipboard();
      }
      @android.webkit.JavascriptInterface
      public String revealCredentialPassword(String encodedPayload) {
        return CredentialCrypto.decrypt(owner, encodedPayload);
      }

      @android.webkit.JavascriptInterface
      public void editCredential(String payload, String title, String username, String password,
                                 String website, String credentialGroup) {
        owner.runOnUiThread(() -> owner.editCredentialDialog(
            XNotesRichEditor.this, payload, title, username, password, website, credentialGroup));
      }

      @android.webkit.JavascriptInterface
      public void addCredentialToGroup(String credentialGroup) {
        owner.runOnUiThread(() -> owner.addCredentialToGroup(XNotesRichEditor.this, credentialGroup));
      }

      @android.webkit.JavascriptInterface
      public void moveCredential(String payload, String title, String username, String password,
                                 String website, String oldGroup, String newGroup) {
        owner.runOnUiThread(() -> owner.moveCredentialDialog(
            XNotesRichEditor.this, payload, title, username, password, website, oldGroup, newGroup));
      }

      @android.webkit.JavascriptInterface
      public void openCredentialWebsite(String website) {
        owner.runOnUiThread(() -> owner.openCredentialWebsite(website));
      }
      @android.webkit.JavascriptInterface
      public void copyCredentialText(String text) {
        // The text comes from the page as-is, so it is passed on directly under the "Username"
        // label. The password variant below decrypts its payload first.
        owner.runOnUiThread(() -> owner.copyCredentialValue("Username", text));
      }
      @android.webkit.JavascriptInterface
      public void copyCredentialPassword(String encodedPayload) {
        owner.runOnUiThread(() -> owner.copyCredentialValue("Password", CredentialCrypto.decrypt(owner, encodedPayload)));
      }

      @android.webkit.JavascriptInterface
      public void showCredentialGroupOptions(String credentialGroup) {
        owner.runOnUiThread(() -> owner.showCredentialGroupOptions(
            XNotesRichEditor.this, credentialGroup));
      }

      @android.webkit.JavascriptInterface
      public void deleteCredential(String payload) {
        owner.runOnUiThread(() -> owner.deleteCredentialDialog(XNotesRichEditor.this, payload));
      }
    }, "Android");
    // The page is built once from the initial html, title, subtitle, tags, read-only flag, and
    // toolbar space. Later changes go through evaluated JavaScript, not through reloading.
    web.loadDataWithBaseURL(owner.editorBaseUrl(), XNotesEditorHtml.editorPageHtml(html, title, subtitle, tags, readOnly, toolbarBottomSpace),
        "text/html", "UTF-8", null);
  }
  View view() { return web; }

  void setOnScrollDirectionChanged(ScrollDirectionListener l) { web.setScrollDirectionListener(l); }

  boolean isReadOnly() { return readOnly; }

  /**
   * Tells the page the new IME state. When the IME is shown, the same call is sent again 220 ms
   * later together with revealCaretAfterIme. That second call is skipped if the editor became
   * read-only or detached, or the manual IME was switched off by then.
   */
  void onEditorImeVisibilityChanged(boolean visible) {
    if (readOnly) return;
    String js = "try{if(typeof setEditorImeVisible==='function')setEditorImeVisible("
        + visible + ");}catch(e){}";
    web.evaluateJavascript(js, null);
    if (visible) {
      web.postDelayed(() -> {
        if (readOnly || !web.isAttachedToWindow() || !web.isManualImeEnabled()) return;
        web.evaluateJavascript("try{if(typeof setEditorImeVisible==='function')setEditorImeVisible(true);"
            + "if(typeof revealCaretAfterIme==='function')revealCaretAfterIme();}catch(e){}", null);
      }, 220);
    }
  }

/**
 * When switching to read-only, the IME is disabled and the keyboard hidden before the page is
 * told, so no input connection stays open on a read-only note.
 */
void setReadOnly(boolean value) {
    readOnly = value;
    if (value) {
      web.setManualImeEnabled(false);
      InputMethodManager imm = (InputMethodManager)
          owner.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) imm.hideSoftInputFromWindow(web.getWindowToken(), 0);
    }
    web.evaluateJavascript("setNoteReadOnly(" + value + ")", null);
  }

  /**
   * Never returns null; a missing title yields "".
   */
  String titleText() {
    String title = currentTitle;
    return title == null ? "" : title;
  }

  void focusTitle() {
    // Focus happens 200 ms later through the page. The try and null check make it a no-op when the
    // title element is absent.
    web.postDelayed(() -> {
      web.evaluateJavascript("try{var t=document.getElementById('noteTitle');"
          + "if(t){t.focus();}}catch(e){}", null);
    }, 200);
  }

  void showFindDialog() {
    web.showFindDialog(null, true);
  }

  boolean isManualKeyboardEnabled() { return web.isManualImeEnabled(); }

  /**
   * Turns on automatic mode: the view becomes focusable, the IME flag is enabled, and the editor's
   * inputmode attributes are set after 280 ms. Each later touch-down re-enables the flag if a
   * session ended and re-applies the attributes. The listener returns false so the WebView still
   * processes the touch.
   */
  void enableAutomaticKeyboard() {
    automaticKeyboardEnabled = true;
    web.setFocusable(true);
    web.setFocusableInTouchMode(true);
    web.setManualImeEnabled(true);
    web.postDelayed(this::setAutomaticHtmlKeyboardMode, 280);
    web.setOnTouchListener((view, event) -> {
      if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
        if (!web.isManualImeEnabled()) web.setManualImeEnabled(true);
        setAutomaticHtmlKeyboardMode();
      }
      return false;
    });
  }

  private void setAutomaticHtmlKeyboardMode() {
    // Let the editor's inputmode="text" bring up the keyboard automatically.
    web.evaluateJavascript("try{var e=document.getElementById('editor');"
        + "if(e){e.setAttribute('inputmode','text');"
        + "e.setAttribute('virtualkeyboardpolicy','auto');}}catch(x){}", null);
  }

  /**
   * While the title has focus and the note is editable, it opens the IME; restartInput comes first
   * so the IME binds to the newly enabled connection. Losing focus, or being read-only, hides the
   * keyboard and disables the flag.
   */
  private void setTitleKeyboardFocused(boolean focused) {
    if (focused && !readOnly) {
      // Keep the IME open while the note title has focus.
      web.setManualImeEnabled(true);
      web.setFocusableInTouchMode(true);
      web.requestFocus();
      InputMethodManager imm = (InputMethodManager)
          owner.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.restartInput(web);
        imm.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
      }
      return;
    }
    InputMethodManager imm = (InputMethodManager)
        owner.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) imm.hideSoftInputFromWindow(web.getWindowToken(), 0);
    web.setManualImeEnabled(false);
  }

  /**
   * afterSync runs on the main thread only after the page script has finished. This keeps native
   * IME changes ordered after the page has switched modes.
   */
  private void setHtmlManualKeyboardMode(boolean enabled, Runnable afterSync) {
    String js = "try{if(typeof setManualKeyboardMode==='function')"
        + "setManualKeyboardMode(" + (enabled ? "true" : "false") + ");}catch(e){}";
    web.evaluateJavascript(js, result -> {
      if (afterSync != null) web.post(afterSync);
    });
  }

  /**
   * Order matters: the page enters manual mode, then the flag is enabled before focus and
   * restartInput, because onCreateInputConnection returns null while the flag is off.
   */
  void showManualKeyboard() {
    setHtmlManualKeyboardMode(true, () -> {
      web.setManualImeEnabled(true);
      web.setFocusableInTouchMode(true);
      web.requestFocus();
      InputMethodManager imm = (InputMethodManager)
          owner.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.restartInput(web);
        imm.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
      }
    });
  }

  /**
   * After the page leaves manual mode the keyboard is hidden. 260 ms later the session is ended if
   * the IME is gone. finishSessionIfImeReallyClosed still requires the IME to have been seen, so a
   * session whose keyboard never appeared stays enabled.
   */
  void hideManualKeyboard() {
    setHtmlManualKeyboardMode(false, () -> {
      InputMethodManager imm = (InputMethodManager)
          owner.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) imm.hideSoftInputFromWindow(web.getWindowToken(), 0);
      web.postDelayed(() -> {
        if (web.isManualImeEnabled() && !web.isImeActuallyVisible()) {
          web.finishSessionIfImeReallyClosed();
        }
      }, 260);
    });
  }

  void toggleManualKeyboard() {
    if (web.isManualImeEnabled()) hideManualKeyboard();
    else showManualKeyboard();
  }
  /**
   * Converts device px to CSS px by display density; for example, 168 px at density 2.625 gives
   * 64. With a task overlay of 80 the effective value is 80, and the attribute and a scroll
   * padding of 88px are written directly instead of calling setEditorBottomOcclusion.
   */
  void setFloatingToolbarBottomSpace(int bottomSpacePx) {
    int bottomCssPx = Math.max(0,
        Math.round(bottomSpacePx / owner.getResources().getDisplayMetrics().density));
    // A task note with a fixed bottom overlay must keep its overlay reservation.
    int effectiveBottomCssPx = taskBottomOverlaySpaceCssPx > 0
        ? Math.max(bottomCssPx, taskBottomOverlaySpaceCssPx) : bottomCssPx;
    if (taskBottomOverlaySpaceCssPx > 0) {
      String syncJs = "(function(){var e=document.getElementById('editor');"
          + "if(e){e.setAttribute('data-bottom-occlusion','" + effectiveBottomCssPx + "');"
          + "e.style.scrollPaddingBottom='" + (effectiveBottomCssPx + 8) + "px';}})()";
      web.evaluateJavascript(syncJs, null);
      return;
    }
    String js = "setEditorBottomOcclusion(" + bottomCssPx + ",false)";
    web.evaluateJavascript(js, null);
  }

  /**
   * Records the reservation first, so setFloatingToolbarBottomSpace respects it right away, then
   * applies it to the page after 120 ms.
   */
  void setTaskFloatingToolbarBottomSpace(int bottomSpacePx) {
    int bottomCssPx = Math.max(0,
        Math.round(bottomSpacePx / owner.getResources().getDisplayMetrics().density));
    taskBottomOverlaySpaceCssPx = bottomCssPx;
    web.postDelayed(() -> applyTaskBottomSpaceWhenReady(bottomCssPx, 0), 120);
  }

  /**
   * evaluateJavascript returns the script result as a JSON-quoted string, hence the contains
   * check. The first call plus retries for attempts 0 through 11 give at most 13 evaluations 120
   * ms apart, after which it stops without reporting.
   */
  private void applyTaskBottomSpaceWhenReady(int bottomCssPx, int attempt) {
    // Reserves space below the text with a pseudo-element; retried until the
    // editor element exists.
    String js = "(function(){try{var e=document.getElementById('editor');"
        + "if(!e)return 'pending';"
        + "var s=document.getElementById('task-bottom-overlay-style');"
        + "if(!s){s=document.createElement('style');s.id='task-bottom-overlay-style';"
        + "s.textContent='#editor.task-bottom-overlay::after{content:\"\";display:block;"
        + "height:var(--task-bottom-space,0px);pointer-events:none;"
        + "-webkit-user-select:none;user-select:none;}';"
        + "document.head.appendChild(s);}"
        + "e.setAttribute('data-bottom-occlusion',String(" + bottomCssPx + "));"
        + "e.style.scrollPaddingBottom='" + (bottomCssPx + 8) + "px';"
        + "e.style.paddingBottom='18px';"
        + "e.style.setProperty('--task-bottom-space','" + bottomCssPx + "px');"
        + "e.classList.add('task-bottom-overlay');return 'applied';}catch(e){return 'pending';}})()";
    web.evaluateJavascript(js, value -> {
      if (value != null && value.contains("applied")) return;
      if (attempt < 12) web.postDelayed(() -> applyTaskBottomSpaceWhenReady(bottomCssPx, attempt + 1), 120);
    });
  }
  void setOnContentChanged(Runnable onContentChanged) {
    this.onContentChanged = onContentChanged;
  }

  /**
   * operationBody must be complete JavaScript statements. Callers quote every string argument
   * through owner.jsString, and numbers are concatenated directly.
   */
  private void toolJs(String operationBody) {
    // Runs a toolbar action through the page's tool wrapper.
    String js = "runEditorToolAction(function(){"
        + operationBody + "})";
    web.evaluateJavascript(js, null);
  }

  void command(String command) { command(command, ""); }
  /**
   * Both the command name and the value are quoted for JavaScript, so an empty value is sent as an
   * empty string literal.
   */
  void command(String command, String value) {
    toolJs("cmd(" + owner.jsString(command) + "," + owner.jsString(value) + ");");
  }

  /**
   * Applies an h2 block through the page's formatBlock command.
   */
  void heading() { command("formatBlock", "h2"); }

  void titleBar() { toolJs("toggleTitleBar();"); }

  void bulletList() {
    toolJs("bulletList();");
  }

  void numberedList() {
    toolJs("numberedList();");
  }

  /**
   * Uses the 'checkbox' style by default.
   */
  void checkList() { toolJs("checkList('checkbox');"); }

  void checkList(String style) {
    toolJs("checkList(" + owner.jsString(style) + ");");
  }

  void textColor(String color) {
    toolJs("setTextColor(" + owner.jsString(color) + ");");
  }

  void setFontSize(int sizePx) {
    toolJs("setFontSizePx(" + sizePx + ");");
  }

  void setFontFamily(String fontFamily) {
    toolJs("setFontFamily(" + owner.jsString(fontFamily) + ");");
  }

  void setBlock(String tag) {
    toolJs("setBlockTag(" + owner.jsString(tag) + ");");
  }

  void clearFormatting() {
    toolJs("clearFormatting();");
  }

  void selectAll() {
    toolJs("selectAllEditor();");
  }

  /**
   * Runs outside runEditorToolAction. It also clears the local lock flag without sending
   * endToolbarSelection, so a later beginToolbarSelectionLock call is not blocked.
   */
  void unselectAll() {
    web.evaluateJavascript("unselectAllEditor();", null);
    toolbarSelectionLockActive = false;
  }

  void setBackground(String background) {
    toolJs("setBackground(" + owner.jsString(background) + ");");
  }

  void setBackgroundColor(String color) {
    toolJs("setBackgroundColor(" + owner.jsString(color) + ");");
  }

  /** Starts the toolbar selection lock. */
  void keepSelectionReady() { beginToolbarSelectionLock(); }

  /** Asks the page to hold the current selection while toolbar actions run. */
  void beginToolbarSelectionLock() {
    if (toolbarSelectionLockActive) return;
    toolbarSelectionLockActive = true;
    web.evaluateJavascript("beginToolbarSelection()", null);
  }

  /**
   * Sends endToolbarSelection only when a lock was begun, so unmatched calls do nothing.
   */
  void endToolbarSelectionLock() {
    if (!toolbarSelectionLockActive) return;
    toolbarSelectionLockActive = false;
    web.evaluateJavascript("endToolbarSelection()", null);
  }

  void keepSavedSelectionVisible() { web.evaluateJavascript("keepSavedSelectionVisible()", null); }

  /** Keeps the selected row near the top. */
  void keepCurrentSelectionNearTop() { web.evaluateJavascript("keepCurrentSelectionNearTop()", null); }

  /** Positions the caret row above the given bottom obstruction. */
  void positionCurrentRowAboveBottom(int bottomObstructionPx) {
    // Uses the same density conversion as the toolbar spacing; for example, 300 px at density 3
    // gives 100 CSS px.
    int bottomCssPx = Math.max(0,
        Math.round(bottomObstructionPx / owner.getResources().getDisplayMetrics().density));
    web.evaluateJavascript("positionCaretAboveBottom(" + bottomCssPx + ")", null);
  }

  void saveSelectionAndThen(Runnable action) {
    // Runs the action directly without waiting for JavaScript.
    if (action != null) action.run();
  }
  void changeFontSize(int step) {
    toolJs("changeFontSize(" + step + ");");
  }

  void normalText() {
    toolJs("normalText();");
  }

  void highlight(String color) {
    toolJs("applyHighlight(" + owner.jsString(color) + ");");
  }

  void insertQuoteBlock() {
    toolJs("insertQuoteBlock();");
  }

  void resizeSelectedImage(int percent) {
    toolJs("resizeSelectedImage(" + percent + ");");
  }

  void insertText(String text) {
    toolJs("insertText(" + owner.jsString(text) + ");");
  }

  void insertHtml(String html) {
    toolJs("insertHtml(" + owner.jsString(html) + ");");
  }

  /**
   * Credential insertions call insertCredentialHtml directly, not through runEditorToolAction. The
   * card HTML comes from XNotesEditorHtml and is quoted as a single JavaScript string.
   */
  void insertCredentialCard(String title, String websiteUrl, String username,
                            String secretId, String credentialGroup) {
    String html = XNotesEditorHtml.credentialCardHtml(title, websiteUrl, username,
        secretId, credentialGroup);
    web.evaluateJavascript("insertCredentialHtml(" + owner.jsString(html) + ")", null);
  }

  void insertCredentialCard(String title, String websiteUrl, String username,
                            JSONArray secretIds, String credentialGroup) {
    insertCredentialCard(title, websiteUrl, username, secretIds, credentialGroup, "");
  }

  void insertCredentialCard(String title, String websiteUrl, String username,
                            JSONArray secretIds, String credentialGroup, String notes) {
    String html = XNotesEditorHtml.credentialCardHtml(title, websiteUrl, username,
        secretIds, credentialGroup, notes);
    web.evaluateJavascript("insertCredentialHtml(" + owner.jsString(html) + ")", null);
  }

  void insertCredentialCard(String title, String websiteUrl, String username,
                            JSONArray secretIds, String credentialGroup,
                            JSONArray entryTitles) {
    String html = XNotesEditorHtml.credentialCardHtml(title, websiteUrl, username,
        secretIds, credentialGroup, entryTitles);
    web.evaluateJavascript("insertCredentialHtml(" + owner.jsString(html) + ")", null);
  }
  /**
   * Replaces the card whose identifier is secretId with freshly built HTML; this overload keeps
   * the username.
   */
  void updateCredentialCard(String secretId, String title, String websiteUrl,
                            String username, String credentialGroup) {
    String html = XNotesEditorHtml.credentialCardHtml(title, websiteUrl, username, secretId, credentialGroup);
    web.evaluateJavascript("updateCredentialCard(" + owner.jsString(secretId)
        + "," + owner.jsString(html) + ")", null);
  }

  void updateCredentialCard(String secretId, String title, String websiteUrl,
                            JSONArray secretIds, String credentialGroup) {
    updateCredentialCard(secretId, title, websiteUrl, secretIds, credentialGroup, "");
  }

  /**
   * The array-based overloads build the card with an empty username, then call
   * normalizeCredentialGroups after the replacement.
   */
  void updateCredentialCard(String secretId, String title, String websiteUrl,
                            JSONArray secretIds, String credentialGroup, String notes) {
    String html = XNotesEditorHtml.credentialCardHtml(title, websiteUrl, "",
        secretIds, credentialGroup, notes);
    web.evaluateJavascript("updateCredentialCard(" + owner.jsString(secretId)
        + "," + owner.jsString(html) + ");normalizeCredentialGroups()", null);
  }

  void updateCredentialCard(String secretId, String title, String websiteUrl,
                            JSONArray secretIds, String credentialGroup,
                            JSONArray entryTitles) {
    String html = XNotesEditorHtml.credentialCardHtml(title, websiteUrl, "",
        secretIds, credentialGroup, entryTitles);
    web.evaluateJavascript("updateCredentialCard(" + owner.jsString(secretId)
        + "," + owner.jsString(html) + ");normalizeCredentialGroups()", null);
  }

  /**
   * The page collects distinct, trimmed, non-empty data-group-name values. Native code then drops
   * case-insensitive duplicates, keeping the first spelling; for example, Work, work and Home give
   * [Work, Home]. The callback always runs on the UI thread and receives an empty or partial list
   * if parsing fails.
   */
  void getCredentialGroups(Consumer<ArrayList<String>> callback) {
    String js = "JSON.stringify(Array.from(new Set(" +
        "Array.from(document.querySelectorAll('.credential-card[data-group-name]'))" +
        ".map(function(c){return (c.getAttribute('data-group-name')||'').trim();}).filter(Boolean))))";
    web.evaluateJavascript(js, value -> {
      ArrayList<String> groups = new ArrayList<>();
      try {
        // JSON.stringify makes the script result a JSON string literal, which is first read as a
        // String and then parsed as an array. A null result becomes JSONObject.NULL, fails the
        // cast, and is caught.
        Object parsed = new JSONTokener(value == null ? "null" : value).nextValue();
        JSONArray array = parsed instanceof String ? new JSONArray((String) parsed) : (JSONArray) parsed;
        for (int i = 0; i < array.length(); i++) {
          String group = array.optString(i, "").trim();
          if (!group.isEmpty() && groups.stream().noneMatch(group::equalsIgnoreCase)) {
            groups.add(group);
          }
        }
      } catch (Exception ignored) {
      }
      owner.runOnUiThread(() -> callback.accept(groups));
    });
  }

  void removeCredentialCard(String secretId) {
    String js = "removeCredentialCard(" + owner.jsString(secretId) + ")";
    web.evaluateJavascript(js, null);
  }

  void renameCredentialGroup(String oldGroup, String newGroup) {
    web.evaluateJavascript("renameCredentialGroup(" + owner.jsString(oldGroup)
        + "," + owner.jsString(newGroup) + ")", null);
  }

  void deleteCredentialGroup(String credentialGroup) {
    web.evaluateJavascript("deleteCredentialGroup(" + owner.jsString(credentialGroup) + ")", null);
  }

  /**
   * owner.fromJsResult converts the JSON-encoded script result before the caller receives it.
   */
  void getHtml(ValueCallback<String> callback) {
    web.evaluateJavascript("getEditorHtml()", value -> callback.onReceiveValue(owner.fromJsResult(value)));
  }

  void insertAttachment(Uri uri, String name, String mimeType) {
    String mime = mimeType == null ? "" : mimeType.toLowerCase(Locale.US);
    if ((mime.isEmpty() || "application/octet-stream".equals(mime)) && name != null) {
      String lower = name.toLowerCase(Locale.US);
      if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")
          || lower.endsWith(".webp") || lower.endsWith(".gif")
          || lower.endsWith(".heic") || lower.endsWith(".heif")) mime = "image/*";
      else if (lower.endsWith(".mp4") || lower.endsWith(".mov") || lower.endsWith(".webm")
          || lower.endsWith(".mkv") || lower.endsWith(".m4v") || lower.endsWith(".3gp")) mime = "video/*";
      else if (lower.endsWith(".mp3") || lower.endsWith(".m4a") || lower.endsWith(".wav")
          || lower.endsWith(".ogg")) mime = "audio/*";
    }
    if (mime.startsWith("image/") || mime.startsWith("video/") || mime.startsWith("audio/")) {
      String js = "insertMediaAttachment(" + owner.jsString(uri.toString()) + ","
          + owner.jsString(name == null ? "Attachment" : name) + "," + owner.jsString(mime) + ")";
      web.evaluateJavascript(js, null);
      return;
    }
    String label = owner.escapeHtml(name == null ? "Attachment" : name);
    String safeUri = owner.escapeHtmlAttr(uri.toString());
    insertHtml("<div class=\"file\" contenteditable=\"false\"><span class=\"i\">"
        + (mime.startsWith("audio/") ? "🎤" : "📎") + "</span><span><div class=\"n\">" + label + "</div><div class=\"u\">"
        + "Attachment • " + safeUri + "</div></span></div><div><br></div>");
  }

  /**
   * Prefers the clip's HTML. Plain text with character or paragraph spans is converted with
   * Html.toHtml. Unstyled text returns null, so callers insert plain text instead.
   */
  private String clipboardHtml(ClipData.Item item) {
    String html = item.getHtmlText();
    if (html != null && !html.trim().isEmpty()) return html;
    CharSequence clipboardText = item.getText();
    if (clipboardText instanceof Spanned) {
      Spanned spanned = (Spanned) clipboardText;
      if (spanned.getSpans(0, spanned.length(), CharacterStyle.class).length > 0
          || spanned.getSpans(0, spanned.length(), ParagraphStyle.class).length > 0) {
        // Keep the structure of styled clipboard text.
        return Html.toHtml(spanned);
      }
    }
    return null;
  }

  /**
   * Callers may be on a background thread, so evaluation is posted to the UI thread. HTML goes
   * through the page's cleanPasteHtml first, and empty text inserts nothing.
   */
  private void insertClipboardText(ClipData.Item item, String html) {
    if (html != null) {
      owner.runOnUiThread(() -> web.evaluateJavascript("insertHtml(cleanPasteHtml("
          + owner.jsString(html) + "))", null));
      return;
    }
    if (item.getText() != null && item.getText().length() > 0) {
      String text = item.getText().toString();
      owner.runOnUiThread(() -> web.evaluateJavascript("insertText(" + owner.jsString(text) + ")", null));
    }
  }

  /**
   * Copies content URIs from the clip into app storage and inserts them along
   * with the clipboard text. Runs on a background thread.
   */
  private void pasteClipboardAttachments(ClipData clip) {
    // Items whose URI is not a content URI are inserted as text. Each content URI is copied under
    // a name prefixed with paste_ and the current nanoTime, so repeated pastes of the same file do
    // not collide. On any failure the item's plain text is inserted and a toast is shown.
    for (int i = 0; i < clip.getItemCount(); i++) {
      ClipData.Item item = clip.getItemAt(i);
      Uri sharedUri = item.getUri();
      String html = clipboardHtml(item);
      boolean localAttachment = sharedUri != null && "content".equals(sharedUri.getScheme());
      if (!localAttachment) {
        insertClipboardText(item, html);
        continue;
      }
      try {
        String mime = clipboardMime(sharedUri, clip);
        String original = owner.displayName(sharedUri);
        String prefix = "paste_" + System.nanoTime() + "_";
        Uri appUri = XNotesBackupManager.copyAttachmentIntoApp(owner, sharedUri, prefix + original);
        if (appUri == null) throw new IOException("Attachment copy failed");
        String originalUri = sharedUri.toString();
        // The cheap contains check runs before compiling the regex. Pattern.quote makes URI
        // characters match literally inside an img, video, audio or source tag.
        boolean hasInlineTarget = html != null && html.contains(originalUri)
            && Pattern.compile("<(?:img|video|audio|source)\\b[^>]*"
                + Pattern.quote(originalUri), Pattern.CASE_INSENSITIVE).matcher(html).find();
        // Every occurrence of the shared URI in the HTML is rewritten to the app copy. A separate
        // attachment is added only when no media tag already points at it.
        insertClipboardText(item, html == null ? null : html.replace(originalUri, appUri.toString()));
        if (!hasInlineTarget) owner.runOnUiThread(() -> insertAttachment(appUri, original, mime));
      } catch (Exception ex) {
        insertClipboardText(item, null);
        owner.runOnUiThread(() -> Toast.makeText(owner,
            "Could not paste this attachment", Toast.LENGTH_SHORT).show());
      }
    }
  }

  /**
   * Handles a paste of clipboard HTML or content URIs; returns false to let the
   * default paste run.
   */
  private boolean pasteMediaFromNativeClipboard() {
    // Returns false, so the default paste runs, when the note is read-only, the clipboard is
    // empty, no item has HTML, styled text or a content URI, or reading the clipboard throws.
    // Returning true only means the paste was taken over; the insertion happens later.
    if (readOnly) return false;
    ClipData clip;
    try {
      ClipboardManager manager = (ClipboardManager) owner.getSystemService(Context.CLIPBOARD_SERVICE);
      if (manager == null || !manager.hasPrimaryClip()) return false;
      clip = manager.getPrimaryClip();
      if (clip == null || clip.getItemCount() == 0) return false;
      boolean handledClip = false;
      for (int i = 0; i < clip.getItemCount(); i++) {
        ClipData.Item item = clip.getItemAt(i);
        Uri sharedUri = item.getUri();
        if (clipboardHtml(item) != null
            || sharedUri != null && "content".equals(sharedUri.getScheme())) {
          handledClip = true;
          break;
        }
      }
      if (!handledClip) return false;
    } catch (RuntimeException ex) {
      return false;
    }
    // The page selection is saved first. The background thread starts only in the evaluation
    // callback, so later insertions land where the caret was.
    owner.runOnUiThread(() -> web.evaluateJavascript("saveSelection()", value ->
        new Thread(() -> pasteClipboardAttachments(clip),
            "XNotesClipboardImport").start()));
    return true;
  }

  /**
   * Resolution order: the content resolver's type unless it is octet-stream; then the first image,
   * video, audio or application type in the clip description that is not octet-stream; then the
   * file extension; finally any octet-stream found, or "". For example, a null resolver type with
   * a description of text/plain and image/png returns image/png.
   */
  private String clipboardMime(Uri uri, ClipData clip) {
    String resolvedMime = owner.getContentResolver().getType(uri);
    if (resolvedMime != null && !"application/octet-stream".equalsIgnoreCase(resolvedMime)) {
      return resolvedMime.toLowerCase(Locale.US);
    }
    if (clip.getDescription() != null) {
      for (int i = 0; i < clip.getDescription().getMimeTypeCount(); i++) {
        String candidate = clip.getDescription().getMimeType(i);
        if (candidate != null && (candidate.startsWith("image/")
            || candidate.startsWith("video/") || candidate.startsWith("audio/")
            || candidate.startsWith("application/"))) {
          resolvedMime = candidate.toLowerCase(Locale.US);
          if (!"application/octet-stream".equals(resolvedMime)) return resolvedMime;
        }
      }
    }
    String name = owner.displayName(uri).toLowerCase(Locale.US);
    // Fall back to the file extension.
    if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
    if (name.endsWith(".png")) return "image/png";
    if (name.endsWith(".gif")) return "image/gif";
    if (name.endsWith(".webp")) return "image/webp";
    if (name.endsWith(".heic") || name.endsWith(".heif")) return "image/heic";
    if (name.endsWith(".mp4") || name.endsWith(".m4v")) return "video/mp4";
    if (name.endsWith(".mov")) return "video/quicktime";
    if (name.endsWith(".webm")) return "video/webm";
    if (name.endsWith(".mkv")) return "video/x-matroska";
    if (name.endsWith(".mp3")) return "audio/mpeg";
    if (name.endsWith(".m4a")) return "audio/mp4";
    if (name.endsWith(".wav")) return "audio/wav";
    if (name.endsWith(".ogg") || name.endsWith(".opus")) return "audio/ogg";
    if (name.endsWith(".pdf")) return "application/pdf";
    if (name.endsWith(".doc")) return "application/msword";
    if (name.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    if (name.endsWith(".txt")) return "text/plain";
    // Reached only when no extension matched, so the result is the octet-stream type found
    // earlier, or "" if none was found.
    return resolvedMime == null ? "" : resolvedMime.toLowerCase(Locale.US);
  }

  void onSystemKeyboardHidden() {}

}
