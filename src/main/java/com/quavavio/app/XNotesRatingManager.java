/*
 * Decides when to invite the user to rate the app, shows a custom rating dialog, and then hands
 * off to either Google Play's in-app review flow or the Play Store listing. Persistent state lives
 * in SharedPreferences: visit count, first-seen time, popup display count, reminder deadline, and
 * the times and count of Play review requests. Two in-memory flags, popupShowing and inFlight,
 * stop a second dialog or a second Play request from starting. registerSession counts visits,
 * maybeShow applies the eligibility gates before showPopup builds the card, and the card's buttons
 * either postpone, mark the prompt completed, or call launchReviewAction. Debug helpers show the
 * popup without the gates, report the current state, and clear the timing keys.
 */
package com.quavavio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.xnotes.app.R;

import java.util.function.BooleanSupplier;

/** Conservative xNotes rating experience built on Google Play In-App Review. */
final class XNotesRatingManager {
  /**
   * The display count persists only for non-debug popups, and from the third display on the dialog
   * adds the already-reviewed button. PROMPT_NEXT_AT is an epoch-millis deadline, and maybeShow
   * stays silent until that time.
   */
  private static final String PROMPT_DISPLAY_COUNT = "xnotes_review_popup_display_count_v1";
  private static final String PROMPT_NEXT_AT = "xnotes_review_popup_next_at_v1";

  /**
   * resetDebugTiming removes every one of these keys together with the two above.
   */
  private static final String RATE_FIRST_SEEN = "rate_prompt_first_seen";
  private static final String RATE_SESSIONS = "rate_prompt_sessions";
  private static final String RATE_LAST_SESSION = "rate_last_session";
  private static final String RATE_LAST_REQUEST = "rate_last_native_request";
  private static final String RATE_REQUESTS = "rate_native_requests";
  private static final String PROMPT_COMPLETED = "rate_prompt_completed";
  private static final String RATE_LAST_ATTEMPT = "rate_last_attempt";
  private static final long DAY = 24L * 60 * 60 * 1000;
  private static final long REMIND_DELAY = 7 * DAY;
  /**
   * 90 days is 7,776,000,000 ms; a native request is made only when the last counted request is at
   * least this old.
   */
  private static final long NATIVE_REVIEW_GAP = 90 * DAY;
  private static final int MIN_SESSIONS = 5;
  private static final int MIN_SAVED_CONTENT = 3;

  private final Activity activity;
  private final SharedPreferences prefs;
  /**
   * For non-debug launches, this is polled before the Play request and again after Play returns
   * review info.
   */
  private final BooleanSupplier safeMoment;
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Cleared only by the dialog's dismiss listener, so any way of closing the dialog allows the
   * next one.
   */
  private boolean popupShowing;
  /**
   * Set before the asynchronous Play request and cleared on every exit path of its callbacks.
   */
  private boolean inFlight;
  /**
   * Returned at the end of debugStatus, so the debug screen shows the latest review outcome.
   */
  private String lastStatus = "No review request in this session.";

  XNotesRatingManager(
      Activity activity, SharedPreferences prefs, BooleanSupplier safeMoment) {
    this.activity = activity;
    this.prefs = prefs;
    this.safeMoment = safeMoment;
  }

  /**
   * A visit counts only when no previous stamp exists or the last one is at least 30 minutes old.
   * For example, stamps at 10:00 and 10:20 count once, while 10:00 and 10:45 count twice. The
   * stamp is refreshed on every call, so calls less than 30 minutes apart never add visits.
   */
  void registerSession() {
    if (prefs == null) return;
    long now = System.currentTimeMillis();
    SharedPreferences.Editor editor = prefs.edit();
    if (!prefs.contains(RATE_FIRST_SEEN)) editor.putLong(RATE_FIRST_SEEN, now);
    long lastSession = prefs.getLong(RATE_LAST_SESSION, 0);
    if (lastSession == 0 || now - lastSession >= 30 * 60 * 1000L) {
      int sessions = prefs.getInt(RATE_SESSIONS, 0);
      // The cap of 1000 stops the stored int from growing without limit.
      editor.putInt(RATE_SESSIONS, Math.min(1000, sessions + 1));
    }
    editor.putLong(RATE_LAST_SESSION, now).apply();
  }

  boolean isInFlight() {
    return inFlight;
  }

  boolean isPopupShowing() {
    return popupShowing;
  }

  boolean hasBeenDisplayed() {
    return prefs != null && prefs.getInt(PROMPT_DISPLAY_COUNT, 0) > 0;
  }

  /**
   * Example: 5 visits, 3 saved items, first seen 8 days ago and no pending reminder shows the
   * popup. With 4 visits, or a first-seen time 6 days ago, nothing happens. Once PROMPT_COMPLETED
   * is set, this always returns early.
   */
  void maybeShow(boolean atSafeMoment, int savedContentCount) {
    if (!canLaunch()
        || prefs == null
        || popupShowing
        || !atSafeMoment
        || prefs.getBoolean(PROMPT_COMPLETED, false)) return;

    long now = System.currentTimeMillis();
    if (now < prefs.getLong(PROMPT_NEXT_AT, 0)
        || prefs.getInt(RATE_SESSIONS, 0) < MIN_SESSIONS
        || savedContentCount < MIN_SAVED_CONTENT
        || now - prefs.getLong(RATE_FIRST_SEEN, now) < REMIND_DELAY) return;
    showPopup(false);
  }

  /**
   * Shows the popup on debuggable builds regardless of visits, age, saved items or the reminder
   * deadline.
   */
  void showDebugPopup() {
    if (isDebugBuild()) showPopup(true);
  }

  private void showPopup(boolean debugVersion) {
    if (popupShowing || !canLaunch()) return;
    // For debug popups the count is forced to at least 3 so the third button appears, and it is
    // never written back.
    int nextCount = (prefs == null ? 0 : prefs.getInt(PROMPT_DISPLAY_COUNT, 0)) + 1;
    int displayCount = debugVersion ? Math.max(3, nextCount) : nextCount;
    // The count is saved before the dialog appears, so a showing counts even if the user closes it
    // at once.
    if (!debugVersion && prefs != null) prefs.edit().putInt(PROMPT_DISPLAY_COUNT, displayCount).apply();
    popupShowing = true;

    int onSurface = Color.rgb(28, 32, 52);
    int onVariant = Color.rgb(112, 119, 139);
    int neutralSurface = Color.rgb(242, 243, 249);
    int neutralText = Color.rgb(78, 83, 107);
    int starColor = Color.rgb(224, 178, 91);

    LinearLayout card = new LinearLayout(activity);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    card.setPadding(dp(22), dp(22), dp(22), dp(18));
    card.setBackground(rounded(Color.WHITE, 25));

    LinearLayout starBadge = new LinearLayout(activity);
    starBadge.setGravity(Gravity.CENTER);
    starBadge.setBackground(rounded(Color.rgb(248, 246, 255), 18));
    LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(dp(52), dp(52));
    badgeParams.bottomMargin = dp(13);
    starBadge.addView(starView(starColor), new LinearLayout.LayoutParams(dp(24), dp(24)));
    card.addView(starBadge, badgeParams);

    TextView heading = label("Improve xNotes", 21, onSurface, Typeface.BOLD);
    heading.setGravity(Gravity.CENTER);
    card.addView(heading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    TextView body = label("Your feedback helps us make xNotes better.", 14, onVariant, Typeface.NORMAL);
    body.setGravity(Gravity.CENTER);
    body.setPadding(dp(4), dp(9), dp(4), dp(16));
    card.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    LinearLayout stars = new LinearLayout(activity);
    stars.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams starsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(25));
    starsParams.bottomMargin = dp(18);
    for (int index = 0; index < 5; index++) {
      ImageView star = starView(starColor);
      star.setAlpha(0.78f);
      star.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      LinearLayout.LayoutParams starParams = new LinearLayout.LayoutParams(dp(23), dp(25));
      starParams.setMargins(dp(4), 0, dp(4), 0);
      stars.addView(star, starParams);
    }
    card.addView(stars, starsParams);

    TextView reviewButton = actionButton("Rate on Google Play", Color.rgb(91, 80, 255), Color.WHITE, 0);
    TextView remindButton = actionButton("Remind me later", neutralSurface, neutralText, 8);
    TextView completeButton = actionButton("I’ve already reviewed", Color.TRANSPARENT, Color.rgb(125, 130, 148), 4);
    completeButton.setVisibility(displayCount >= 3 ? View.VISIBLE : View.GONE);
    card.addView(reviewButton);
    card.addView(remindButton);
    card.addView(completeButton);

    // A one-element array lets the lambdas set this flag. A back press or outside tap leaves it
    // false, so the dismiss listener postpones. Each button sets it first so the listener leaves
    // that button's own handling alone, for example no reminder after the completed button.
    boolean[] dismissedByButton = {false};
    AlertDialog dialog =
        new AlertDialog.Builder(activity).setView(card).create();
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    dialog.setOnShowListener(shown -> {
      if (dialog.getWindow() != null) {
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The width is 88% of the screen, e.g. 1080 px gives round(950.4) = 950 px.
        dialog.getWindow().setLayout(Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.88f), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setDimAmount(0.46f);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      }
      animateIn(reviewButton, 60);
      animateIn(remindButton, 120);
      if (displayCount >= 3) animateIn(completeButton, 180);
    });
    dialog.setOnDismissListener(closed -> {
      popupShowing = false;
      if (!debugVersion && !dismissedByButton[0]) postpone();
    });
    // The reminder is set before launching, so the popup can return in 7 days whatever happens in
    // Play. The 180 ms delay lets the dialog close first, because canLaunch in the launch paths
    // requires the activity to have window focus, which the dialog holds while it is open.
    reviewButton.setOnClickListener(clicked -> animateTap(reviewButton, () -> {
      dismissedByButton[0] = true;
      if (!debugVersion) postpone();
      dialog.dismiss();
      handler.postDelayed(() -> {
        if (debugVersion) {
          launchNativeReview(true);
        } else {
          launchReviewAction();
        }
      }, 180);
    }));
    remindButton.setOnClickListener(clicked -> animateTap(remindButton, () -> {
      dismissedByButton[0] = true;
      if (!debugVersion) postpone();
      dialog.dismiss();
    }));
    // Setting PROMPT_COMPLETED makes maybeShow return early from then on; the debug popup leaves
    // it unset.
    completeButton.setOnClickListener(clicked -> animateTap(completeButton, () -> {
      dismissedByButton[0] = true;
      if (!debugVersion && prefs != null) {
        prefs.edit().putBoolean(PROMPT_COMPLETED, true).apply();
      }
      dialog.dismiss();
    }));
    dialog.show();
    // Alpha and scale are set after show(), and the card then fades and grows to full size over
    // 230 ms.
    card.setAlpha(0f);
    card.setScaleX(0.97f);
    card.setScaleY(0.97f);
    card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(230).start();
  }

  /**
   * All three limits must hold for the native flow. Example: 2 earlier requests, the last one 100
   * days ago and the last attempt 2 days ago gives the native flow. With 3 requests, a request
   * within 90 days, or an attempt within a day, the store listing opens instead.
   */
  private void launchReviewAction() {
    long now = System.currentTimeMillis();
    long lastRequest = prefs == null ? 0 : prefs.getLong(RATE_LAST_REQUEST, 0);
    long lastAttempt = prefs == null ? 0 : prefs.getLong(RATE_LAST_ATTEMPT, 0);
    int requestCount = prefs == null ? 0 : prefs.getInt(RATE_REQUESTS, 0);
    boolean nativeReviewAllowed =
        requestCount < 3
            && (lastRequest == 0 || now - lastRequest >= NATIVE_REVIEW_GAP)
            && (lastAttempt == 0 || now - lastAttempt >= DAY);

    // Use the in-app review flow while the local limits allow it; otherwise open the Play listing.
    if (nativeReviewAllowed) {
      launchNativeReview(false);
    } else {
      openPlayStoreListing();
    }
  }

  /**
   * The deadline is exactly 7 days from the moment of the call.
   */
  private void postpone() {
    if (prefs != null) {
      prefs.edit().putLong(PROMPT_NEXT_AT, System.currentTimeMillis() + REMIND_DELAY).apply();
    }
  }

  /**
   * Requiring window focus makes this false while another window, such as a dialog, has focus.
   */
  private boolean canLaunch() {
    return !activity.isFinishing() && !activity.isDestroyed() && activity.hasWindowFocus();
  }

  private boolean isDebugBuild() {
    return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  /**
   * The debug path skips the safe-moment check and never writes the attempt or request keys.
   */
  void launchNativeReview(boolean fromDebugButton) {
    if (fromDebugButton && !isDebugBuild()) return;
    if (inFlight || !canLaunch()) return;
    if (!fromDebugButton && !safeMoment.getAsBoolean()) return;

    // A package name other than the Play app's means the Play card cannot be tested, so the method
    // reports and returns without setting inFlight.
    boolean debugInstallIsDifferent = fromDebugButton && !"com.xnotes.app".equals(activity.getPackageName());
    if (debugInstallIsDifferent) {
      status(
          "This .debug package is separate from the Play app. Use the reviewTest build through Internal App Sharing to test the Google Play card.",
          true);
      return;
    }

    inFlight = true;
    if (!fromDebugButton && prefs != null) {
      // Record the attempt before Play returns a flow, so retries wait a day.
      prefs.edit().putLong(RATE_LAST_ATTEMPT, System.currentTimeMillis()).apply();
    }
    status("Requesting Google Play review info…", fromDebugButton);
    ReviewManager reviewManager = ReviewManagerFactory.create(activity);
    reviewManager
        .requestReviewFlow()
        .addOnCompleteListener(
            requestTask -> {
              if (!requestTask.isSuccessful()) {
                inFlight = false;
                status(errorMessage("Review request", requestTask.getException()), fromDebugButton);
                return;
              }
              // The user may have moved on while Play answered, so the gates are checked again.
              // Only the attempt stamp has been written at this point, so the quota stays
              // untouched.
              if (!canLaunch() || (!fromDebugButton && !safeMoment.getAsBoolean())) {
                inFlight = false;
                status("Request deferred because the app is no longer at a safe moment. No review cooldown was consumed.", fromDebugButton);
                return;
              }

              ReviewInfo reviewInfo = requestTask.getResult();
              // The earlier values are kept so a failed launch can restore them exactly.
              long previousRequest = prefs == null ? 0 : prefs.getLong(RATE_LAST_REQUEST, 0);
              int previousRequestCount = prefs == null ? 0 : prefs.getInt(RATE_REQUESTS, 0);
              // The quota is consumed before launch and kept on success, since Play does not
              // report whether a review was given.
              if (!fromDebugButton && prefs != null) {
                prefs.edit()
                    .putLong(RATE_LAST_REQUEST, System.currentTimeMillis())
                    .putInt(RATE_REQUESTS, previousRequestCount + 1)
                    .apply();
              }
              reviewManager
                  .launchReviewFlow(activity, reviewInfo)
                  .addOnCompleteListener(
                      launchTask -> {
                        inFlight = false;
                        if (launchTask.isSuccessful()) {
                          status("Review flow finished. Google does not report whether feedback was submitted.", fromDebugButton);
                        } else {
                          // A failed launch rolls back the request count and time.
                          // RATE_LAST_ATTEMPT stays, so the next native try still waits a day.
                          if (!fromDebugButton && prefs != null) {
                            prefs.edit()
                                .putLong(RATE_LAST_REQUEST, previousRequest)
                                .putInt(RATE_REQUESTS, previousRequestCount)
                                .apply();
                          }
                          status(errorMessage("Review launch", launchTask.getException()), fromDebugButton);
                        }
                      });
            });
  }

  /**
   * The market URI is tied to the Play Store package first. If starting it throws, the web URL is
   * opened with any handler, and if that also throws a short toast is shown.
   */
  private void openPlayStoreListing() {
    Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
    Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage("com.android.vending");
    try {
      activity.startActivity(intent);
    } catch (Exception ignored) {
      try {
        activity.startActivity(
            new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
      } catch (Exception ignoredAgain) {
        Toast.makeText(activity, "Unable to open Google Play", Toast.LENGTH_SHORT).show();
      }
    }
  }

  private ImageView starView(int color) {
    ImageView star = new ImageView(activity);
    star.setImageResource(R.drawable.ic_xnotes_star_24);
    star.setColorFilter(color);
    star.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    return star;
  }

  /**
   * The 46 dp height is set as both the minimum and the layout height, and topMargin spaces the
   * stacked buttons.
   */
  private TextView actionButton(String text, int fillColor, int textColor, int topMargin) {
    TextView button = label(text, 14, textColor, Typeface.BOLD);
    button.setGravity(Gravity.CENTER);
    button.setMinHeight(dp(46));
    button.setClickable(true);
    button.setFocusable(true);
    button.setBackground(rounded(fillColor, 15));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
    params.topMargin = dp(topMargin);
    button.setLayoutParams(params);
    return button;
  }

  private TextView label(
      String text, int textSizeSp, int textColor, int textStyle) {
    TextView label = new TextView(activity);
    label.setText(text);
    label.setTextSize(textSizeSp);
    label.setTextColor(textColor);
    label.setTypeface(Typeface.DEFAULT, textStyle);
    label.setIncludeFontPadding(false);
    return label;
  }

  private GradientDrawable rounded(int color, int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radiusDp));
    return drawable;
  }

  /**
   * Example: at density 2.75, dp(22) = round(60.5) = 61 px.
   */
  private int dp(int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * The callers' delays of 60, 120 and 180 ms make the buttons appear one after another.
   */
  private void animateIn(View view, long delay) {
    view.setAlpha(0f);
    view.setScaleX(0.88f);
    view.setScaleY(0.88f);
    view.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(delay).setDuration(250).start();
  }

  /**
   * The view is disabled first, so repeated taps during the 175 ms press-and-release animation
   * cannot run the action twice. The action runs only after the release finishes.
   */
  private void animateTap(View view, Runnable action) {
    view.setEnabled(false);
    view.animate()
        .scaleX(0.96f)
        .scaleY(0.96f)
        .setDuration(75)
        .withEndAction(
            () ->
                view.animate().scaleX(1f).scaleY(1f).setDuration(100).withEndAction(action).start())
        .start();
  }

  /**
   * A Play error code is appended only for a ReviewException, giving "<operation> failed (Play
   * error <code>). …"; any other exception, or null, gives no code.
   */
  private String errorMessage(String operation, Exception exception) {
    String code = exception instanceof ReviewException ? " (Play error " + ((ReviewException) exception).getErrorCode() + ")" : "";
    return operation + " failed" + code + ". Check the Play install, selected account and existing review.";
  }

  /**
   * Every message is logged and stored. A toast is shown only when visibleToUser is true, which
   * the review paths pass as fromDebugButton.
   */
  private void status(String message, boolean visibleToUser) {
    lastStatus = message;
    Log.d("XNotesReview", message);
    if (visibleToUser && !activity.isFinishing() && !activity.isDestroyed()) {
      Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The age is in whole days and floored at zero, e.g. 10.5 days shows 10. The /5, /7 and /3 texts
   * are written out by hand and mirror MIN_SESSIONS, REMIND_DELAY and the request limit.
   */
  String debugStatus() {
    if (prefs == null) return lastStatus;
    long now = System.currentTimeMillis();
    // "ready" only means the reminder deadline has passed; the other gates in maybeShow may still
    // block the popup.
    boolean isReadyForReminder = prefs.getLong(PROMPT_NEXT_AT, 0) <= now;
    String readyState = isReadyForReminder ? "ready" : "waiting for 7-day reminder";
    return "Package: "
        + activity.getPackageName()
        + "\nVisits: "
        + prefs.getInt(RATE_SESSIONS, 0)
        + "/5 • Age: "
        + Math.max(0, (now - prefs.getLong(RATE_FIRST_SEEN, now)) / DAY)
        + "/7 days\nSaved items: 3 required • Popup displays: "
        + prefs.getInt(PROMPT_DISPLAY_COUNT, 0)
        + " • Prompt: "
        + readyState
        + "\nStopped after review confirmation: "
        + prefs.getBoolean(PROMPT_COMPLETED, false)
        + "\nGoogle Play requests: "
        + prefs.getInt(RATE_REQUESTS, 0)
        + "/3\n"
        + lastStatus;
  }

  void resetDebugTiming() {
    // Does nothing while a Play request or popup is active, so callbacks cannot write keys that
    // were just cleared.
    if (!isDebugBuild() || prefs == null || inFlight || popupShowing) return;
    prefs
        .edit()
        .remove(RATE_FIRST_SEEN)
        .remove(RATE_SESSIONS)
        .remove(RATE_LAST_SESSION)
        .remove(RATE_LAST_REQUEST)
        .remove(RATE_LAST_ATTEMPT)
        .remove(RATE_REQUESTS)
        .remove(PROMPT_COMPLETED)
        .remove(PROMPT_NEXT_AT)
        .remove(PROMPT_DISPLAY_COUNT)
        .apply();
    // With all keys cleared, this call sets first-seen to now and the visit count to 1, so the
    // 7-day and 5-visit gates start over.
    registerSession();
    lastStatus = "Local timing reset. Google's account eligibility and quota are unchanged.";
  }
}
