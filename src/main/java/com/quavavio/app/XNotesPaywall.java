/*
 * Shows a full-screen paywall dialog for a one-time lifetime purchase and keeps a "pro_active"
 * flag in private preferences in step with Google Play Billing. The outer class builds every view
 * in code, while the inner PlayBilling reaches the billing library only through reflection and
 * dynamic proxies, so its calls go through invoke and invokeCompatible and its failures are
 * swallowed. Product-detail and purchase callbacks update PlayBilling's fields and the
 * preferences, then call BillingListener.changed(), which rebuilds the plan card, dismisses the
 * dialog once Pro is active and asks the activity to refresh. A main-thread Handler drives a
 * once-a-second countdown for the launch offer while the dialog is visible.
 */
package com.quavavio.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Owns one activity's billing connection for its whole life: the constructor connects at once, and
 * the dialog can then be shown, dismissed and shown again, each time with freshly built views.
 * hasPro is the gate other code reads, and show() does nothing while it is true.
 */
final class XNotesPaywall
{
    /**
     * Play product id for the lifetime unlock; it is the only product queried, bought and counted
     * as owned.
     */
    static final String LIFETIME_ID = "xnotes_lifetime";
    /**
     * Offer id searched for among the product's one-time offers; a matching offer wins over the
     * base price and is the only source of the struck-through full price, the discount percent and
     * the end time.
     */
    static final String LAUNCH_OFFER_ID = "halfprice";

    private final MainActivityCore activity;
    private final SharedPreferences prefs;
    private final PlayBilling billing;
    /**
     * Non-null only while a dialog exists; the dismiss listener sets it back to null, which is
     * what isShowing and the countdown tick test.
     */
    private Dialog dialog;
    /**
     * The views held from here on are created anew by each show() and updated later by
     * rebuildPlans, updateOfferBanner and updateOfferCountdown; each of those returns early while
     * its view is still null, before the first show().
     */
    private LinearLayout plans;
    private TextView status;
    private LinearLayout offerBanner;
    private TextView offerCountdown;
    private TextView offerHeadline;
    /**
     * Bound to the main looper, so countdown ticks run on the UI thread that owns the banner
     * views.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling tick: it repaints the countdown, then posts itself one second later only
     * while the dialog is showing and the offer end lies in the future. Once the end has passed,
     * or when there is no end (0), no further tick is posted.
     */
    private final Runnable countdownTick = new Runnable()
    {
        @Override
        public void run()
        {
            updateOfferCountdown();
            if(dialog != null
                    && dialog.isShowing()
                    && billing.offerEndMillis()
                    > System.currentTimeMillis())
            {
                timer.postDelayed(this, 1000);
            }
        }
    };

    /**
     * The billing client is created and its connection started here, before any dialog, so prices
     * and owned purchases can already be known when show() runs.
     */
    XNotesPaywall(MainActivityCore activity)
    {
        this.activity = activity;
        // Separate preferences file holding "pro_active" and the debug override flag.
        this.prefs = activity.getSharedPreferences(
                "xnotes_pro",
                Context.MODE_PRIVATE);

        billing = new PlayBilling(
                activity,
                new BillingListener()
                {
                    @Override
                    public void changed()
                    {
                        // Plan cards are rebuilt only while the dialog is on screen; the next
                        // show() builds them from the current billing fields anyway.
                        if(dialog != null
                                && dialog.isShowing())
                        {
                            rebuildPlans();
                        }

                        // A purchase seen by acceptPurchases or queryOwned sets "pro_active", so
                        // the paywall closes itself here; its dismiss listener then clears the
                        // timer and the dialog field.
                        if(hasPro()
                                && dialog != null)
                        {
                            dialog.dismiss();
                        }

                        // Posted to the UI thread because changed() can be reached straight from
                        // billing callbacks; acceptPurchases calls it directly inside the proxy
                        // callback.
                        activity.runOnUiThread(
                                activity::refreshProStatusUi);
                    }

                    @Override
                    public void message(String text)
                    {
                        // Shows user-facing billing text; PlayBilling routes most messages through
                        // safeMessage so they arrive here on the UI thread.
                        Toast.makeText(
                                activity,
                                text,
                                Toast.LENGTH_LONG).show();
                    }
                });

        // Starts the asynchronous connection; a successful setup later triggers a product query
        // and a purchase refresh.
        billing.connect();
    }

    /**
     * True in a debuggable build with the override set, or when the last purchase check stored
     * "pro_active". The stored value survives restarts until a later purchase query writes false.
     */
    boolean hasPro()
    {
        return debugProOverrideEnabled()
                || prefs.getBoolean(
                        "pro_active",
                        false);
    }

    private boolean isDebugBuild()
    {
        ApplicationInfo applicationInfo =
                activity.getApplicationInfo();

        // FLAG_DEBUGGABLE reflects the installed app's manifest, so the override below cannot take
        // effect in a non-debuggable build.
        return (applicationInfo.flags
                & ApplicationInfo.FLAG_DEBUGGABLE)
                != 0;
    }

    boolean debugProOverrideEnabled()
    {
        return isDebugBuild()
                && prefs.getBoolean(
                        "debug_pro_override",
                        false);
    }

    /**
     * Ignored outside debuggable builds, so the flag is never written there; after writing, the
     * activity is told to refresh its Pro UI.
     */
    void setDebugProOverride(boolean enabled)
    {
        if(!isDebugBuild())
        {
            return;
        }

        prefs.edit()
                .putBoolean(
                        "debug_pro_override",
                        enabled)
                .apply();
        activity.refreshProStatusUi();
    }

    /**
     * Silent re-check: manualCheck is false, so no message appears when nothing is owned or the
     * client is still connecting.
     */
    void refreshPurchases()
    {
        billing.refreshPurchases();
    }

    boolean isShowing()
    {
        // A dismissed dialog leaves the field null, so this is false until show() builds a new
        // one.
        return dialog != null && dialog.isShowing();
    }

    /**
     * Builds the whole paywall from code on each call. It returns early when Pro is active, a
     * dialog is already visible, or the activity is finishing, so repeated calls cannot stack
     * dialogs.
     */
    void show()
    {
        if(hasPro()
                || isShowing()
                || activity.isFinishing())
        {
            return;
        }

        // Full-screen light theme without an action bar; the window is also forced to MATCH_PARENT
        // after show().
        dialog = new Dialog(
                activity,
                android.R.style.Theme_Material_Light_NoActionBar);

        FrameLayout screen =
                new FrameLayout(activity);
        screen.setBackgroundColor(
                Color.rgb(248, 249, 253));
        screen.setFitsSystemWindows(true);
        // Pads the root by the top and bottom system-bar insets so the top bar and the last lines
        // stay clear of the status and navigation bars; the insets are returned unconsumed.
        screen.setOnApplyWindowInsetsListener(
                (view, insets) -> {
                    view.setPadding(
                            0,
                            insets.getSystemWindowInsetTop(),
                            0,
                            insets.getSystemWindowInsetBottom());
                    return insets;
                });

        // Vertical column: a fixed 50dp top bar, then the scroll view with weight 1, so the back
        // and Restore controls stay put while the content scrolls beneath them.
        LinearLayout fixedScreen =
                new LinearLayout(activity);
        fixedScreen.setOrientation(
                LinearLayout.VERTICAL);
        screen.addView(
                fixedScreen,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        ScrollView scroll =
                new ScrollView(activity);
        // fillViewport stretches the content to the viewport height so CENTER_VERTICAL can centre
        // short content; taller content simply scrolls.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setOverScrollMode(
                View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        LinearLayout pageContent =
                new LinearLayout(activity);
        pageContent.setOrientation(
                LinearLayout.VERTICAL);
        pageContent.setGravity(
                Gravity.CENTER_VERTICAL);
        // Clipping is off so the pulsing banner, which grows by up to 1%, is not cut at its
        // parent's edges.
        pageContent.setClipChildren(false);
        pageContent.setClipToPadding(false);
        pageContent.setPadding(
                dp(16),
                dp(6),
                dp(16),
                dp(12));
        scroll.addView(
                pageContent,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout top =
                new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(
                dp(16),
                dp(4),
                dp(16),
                0);
        fixedScreen.addView(
                top,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(50)));

        BackArrowView back =
                new BackArrowView(activity);
        back.setBackground(round(
                Color.WHITE,
                22,
                Color.rgb(225, 228, 237),
                1));
        // Reads the dialog field at click time; dismissal then runs the cleanup listener set
        // further down.
        back.setOnClickListener(v -> dialog.dismiss());
        top.addView(
                back,
                new LinearLayout.LayoutParams(
                        dp(38),
                        dp(38)));

        TextView productBadge = text(
                "xNotes Pro",
                16,
                Color.rgb(25, 31, 48),
                true);
        productBadge.setGravity(
                Gravity.CENTER_VERTICAL);
        productBadge.setPadding(
                dp(12),
                0,
                0,
                0);
        top.addView(
                productBadge,
                new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        1));

        // Manual restore: shows a checking message, then refreshes with manualCheck true so the
        // user hears back when nothing is found or the client is still connecting.
        TextView restoreTop =
                text("Restore", 13,
                        Color.rgb(79, 70, 229), true);
        restoreTop.setGravity(Gravity.CENTER);
        restoreTop.setPadding(
                dp(12), 0, dp(12), 0);
        restoreTop.setBackground(round(
                Color.rgb(238, 237, 255), 18, 0, 0));
        restoreTop.setOnClickListener(v -> {
            status.setText(
                    "Checking your purchases…");
            billing.refreshPurchases(true);
        });
        top.addView(restoreTop,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, dp(34)));

        // Zero height with weight 1 hands the scroll view all the height left under the top bar.
        fixedScreen.addView(
                scroll,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1));

        BackupHeroView hero =
                new BackupHeroView(activity);
        LinearLayout.LayoutParams heroParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(112));
        heroParams.setMargins(
                0, dp(5), 0, dp(1));
        pageContent.addView(hero, heroParams);

        TextView title =
                text(
                        "Protect your notes",
                        24,
                        Color.rgb(19, 26, 45),
                        true);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(
                0,
                dp(1),
                0,
                dp(2));
        pageContent.addView(title, titleParams);

        TextView sub =
                text(
                        "Back up your notes and personalise folders with Pro colours and styles.",
                        13,
                        Color.rgb(101, 110, 132),
                        false);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(dp(12), 0, dp(12), 0);
        pageContent.addView(sub);

        // The launch-offer banner is built hidden; updateOfferBanner, reached through
        // rebuildPlans, shows it only while a discount is active and fills its headline and
        // countdown.
        offerBanner =
                new LinearLayout(activity);
        offerBanner.setOrientation(
                LinearLayout.VERTICAL);
        offerBanner.setGravity(Gravity.CENTER);
        offerBanner.setPadding(
                dp(16),
                dp(11),
                dp(16),
                dp(11));
        offerBanner.setBackground(round(
                Color.rgb(255, 247, 214),
                22,
                Color.rgb(245, 158, 11),
                1));
        LinearLayout.LayoutParams offerParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        offerParams.setMargins(
                dp(4),
                dp(12),
                dp(4),
                dp(2));
        pageContent.addView(offerBanner, offerParams);

        // Empty until updateOfferBanner writes "<percent>% OFF", for example "50% OFF".
        offerHeadline = text("", 22,
                Color.rgb(146, 64, 14), true);
        offerHeadline.setGravity(
                Gravity.CENTER);
        offerBanner.addView(offerHeadline);

        TextView offerLabel =
                text("LIMITED-TIME LAUNCH OFFER",
                        11,
                        Color.rgb(180, 83, 9),
                        true);
        offerLabel.setGravity(Gravity.CENTER);
        offerLabel.setLetterSpacing(0.08f);
        offerBanner.addView(offerLabel);

        // Rewritten by updateOfferCountdown on every tick.
        offerCountdown =
                text("", 12,
                        Color.rgb(120, 53, 15), false);
        offerCountdown.setGravity(
                Gravity.CENTER);
        offerCountdown.setPadding(
                0,
                dp(4),
                0,
                0);
        offerBanner.addView(offerCountdown);

        offerBanner.setVisibility(View.GONE);

        LinearLayout benefits =
                new LinearLayout(activity);
        benefits.setOrientation(
                LinearLayout.VERTICAL);
        benefits.setPadding(
                dp(14),
                dp(10),
                dp(14),
                dp(10));
        benefits.setBackground(round(
                Color.WHITE,
                20,
                Color.rgb(228, 231, 240),
                1));
        LinearLayout.LayoutParams benefitsParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        benefitsParams.setMargins(
                0,
                dp(9),
                0,
                dp(8));
        pageContent.addView(
                benefits,
                benefitsParams);

        TextView benefitTitle =
                text(
                        "xNotes Pro benefits",
                        14,
                        Color.rgb(19, 26, 45),
                        true);
        benefitTitle.setPadding(
                0,
                0,
                0,
                dp(2));
        benefits.addView(benefitTitle);

        // Each row passes one BenefitIconView type constant, which picks that icon's colours and
        // shape.
        benefits.addView(feature(BenefitIconView.LOCAL,
                "One-tap local backups"));
        benefits.addView(feature(BenefitIconView.CLOUD,
                "Secure cloud backup"));
        benefits.addView(feature(BenefitIconView.AUTO,
                "Automatic backup"));
        benefits.addView(feature(BenefitIconView.RESTORE,
                "Safe restore"));
        benefits.addView(feature(BenefitIconView.EXPORT,
                "Export and move devices"));
        benefits.addView(feature(BenefitIconView.FOLDER,
                "Custom folder colours and styles"));

        // Container that rebuildPlans empties and refills; show() calls rebuildPlans only once
        // every view exists.
        plans = new LinearLayout(activity);
        plans.setOrientation(
                LinearLayout.VERTICAL);
        pageContent.addView(
                plans,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        // Kept in a field so the Restore button can replace this text with a progress message.
        status = text(
                "Prices and eligibility are confirmed securely by Google Play.",
                11,
                Color.rgb(105, 114, 135),
                false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(
                dp(6),
                dp(7),
                dp(6),
                0);
        pageContent.addView(status);

        TextView notice =
                text(
                        "One-time purchase. No subscription. Payment and purchase restoration are handled securely by Google Play.",
                        10,
                        Color.rgb(126, 134, 154),
                        false);
        notice.setGravity(Gravity.CENTER);
        notice.setPadding(
                dp(8), dp(6), dp(8), 0);
        pageContent.addView(notice);

        dialog.setContentView(screen);
        // Runs on every dismiss path (back button, system back, or changed()): it drops pending
        // ticks so the Handler holds no runnable for a gone dialog, stops the pulse, and nulls the
        // field so isShowing turns false and show() may build again.
        dialog.setOnDismissListener(d -> {
            timer.removeCallbacks(
                    countdownTick);
            if(offerBanner != null)
            {
                offerBanner.clearAnimation();
            }
            dialog = null;
        });
        // The window takes its final form only after show(), so layout and system-bar settings are
        // applied afterwards.
        dialog.show();
        Window window = dialog.getWindow();
        if(window != null)
        {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // On API 30 and later, decor fitting is turned back on so the system insets the
            // content itself.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                window.setDecorFitsSystemWindows(true);
            }

            window.setStatusBarColor(
                    Color.rgb(248, 249, 253));
            window.setNavigationBarColor(
                    Color.rgb(248, 249, 253));
            // Clears the three layout flags that would let content extend beneath the status and
            // navigation bars, keeping every other visibility bit already set.
            int flags = window.getDecorView()
                            .getSystemUiVisibility()
                    & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // Dark navigation-bar icons exist from API 26; older versions only get dark status-bar
            // icons over the light background.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            else
            {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            window.getDecorView()
                    .setSystemUiVisibility(flags);
        }

        // Fills the plans area with a loading row or the price card from whatever details are
        // already known; connect() then re-queries details when ready or starts a connection, and
        // the result's changed() rebuilds again.
        rebuildPlans();
        billing.connect();
    }

    /**
     * Rebuilds the plan area from PlayBilling's current fields. It can be called repeatedly
     * because it empties the container first and the banner update cancels any pending tick.
     */
    private void rebuildPlans()
    {
        if(plans == null)
        {
            return;
        }

        plans.removeAllViews();
        updateOfferBanner();

        // Until stored details, a chosen offer and a formatted price all exist, a placeholder row
        // stands in for the card; a later changed() replaces it.
        if(!billing.hasLifetimeProduct())
        {
            LinearLayout loading =
                    new LinearLayout(activity);
            loading.setGravity(
                    Gravity.CENTER);
            loading.setPadding(
                    dp(16),
                    dp(18),
                    dp(16),
                    dp(18));
            loading.setBackground(round(
                    Color.WHITE,
                    18,
                    Color.rgb(222, 226, 236),
                    1));
            loading.addView(
                    text(
                            "Checking the current Google Play price…",
                            13,
                            Color.rgb(105, 114, 135),
                            false));
            plans.addView(
                    loading,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }

        // One card for the lifetime product, with prices straight from the last readLifetimeOffer.
        // Example: a 50% launch offer shows the formatted full price struck through beside the
        // offer price, plus a "-50%" badge.
        plans.addView(plan(
                "LIFETIME BACKUP",
                billing.currentPrice(),
                billing.fullPrice(),
                billing.discountPercent(),
                LIFETIME_ID));
    }

    /**
     * Builds one tappable price card. Tapping calls billing.buy(id), which checks readiness and
     * product details itself, so the card holds nothing beyond the id.
     */
    private View plan(
            String name,
            String price,
            String originalPrice,
            int discountPercent,
            String id)
    {
        LinearLayout card =
                new LinearLayout(activity);
        card.setOrientation(
                LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(
                dp(15),
                dp(11),
                dp(15),
                dp(11));

        // Horizontal pale gradient with a 2dp indigo border marks the card as the selected plan.
        GradientDrawable background =
                new GradientDrawable(
                        GradientDrawable.Orientation
                                .LEFT_RIGHT,
                        new int[] {
                                Color.rgb(249, 244, 255),
                                Color.rgb(241, 247, 255)
                        });
        background.setCornerRadius(dp(18));
        background.setStroke(
                dp(2),
                Color.rgb(79, 70, 229));
        card.setBackground(background);

        LinearLayout.LayoutParams cardParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(
                0,
                0,
                0,
                dp(8));
        card.setLayoutParams(cardParams);

        LinearLayout heading =
                new LinearLayout(activity);
        heading.setGravity(Gravity.CENTER);
        card.addView(
                heading,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView label =
                text(
                        name,
                        12,
                        Color.rgb(67, 56, 202),
                        true);
        heading.addView(label);

        // Badge appears only for a positive percent; with 25 it reads "-25%".
        if(discountPercent > 0)
        {
            TextView badge =
                    text(
                            "-" + discountPercent
                                    + "%",
                            10,
                            Color.rgb(120, 53, 15),
                            true);
            badge.setGravity(Gravity.CENTER);
            badge.setPadding(
                    dp(7),
                    dp(3),
                    dp(7),
                    dp(3));
            badge.setBackground(round(
                    Color.rgb(254, 243, 199),
                    12,
                    0,
                    0));
            LinearLayout.LayoutParams badgeParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            badgeParams.setMargins(
                    dp(7),
                    0,
                    0,
                    0);
            heading.addView(
                    badge,
                    badgeParams);
        }

        LinearLayout prices =
                new LinearLayout(activity);
        prices.setGravity(Gravity.CENTER);
        prices.setPadding(
                0,
                dp(3),
                0,
                dp(1));

        // The strike-through needs both a discount and a formatted full price; when formatCurrency
        // returned null, the card falls back to the single price.
        if(discountPercent > 0
                && originalPrice != null)
        {
            TextView old =
                    text(
                            originalPrice,
                            15,
                            Color.rgb(126, 134, 154),
                            false);
            // Adds the strike-through bit to the existing paint flags instead of replacing them.
            old.setPaintFlags(
                    old.getPaintFlags()
                            | Paint.STRIKE_THRU_TEXT_FLAG);
            prices.addView(old);

            TextView sale =
                    text(
                            price,
                            21,
                            Color.rgb(19, 26, 45),
                            true);
            sale.setPadding(
                    dp(10),
                    0,
                    0,
                    0);
            prices.addView(sale);
        }
        else
        {
            prices.addView(
                    text(
                            price,
                            21,
                            Color.rgb(19, 26, 45),
                            true));
        }

        card.addView(prices);

        TextView once =
                text(
                        "Pay once • Backup, restore and custom folder styles",
                        11,
                        Color.rgb(105, 114, 135),
                        false);
        once.setGravity(Gravity.CENTER);
        card.addView(
                once,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        card.setOnClickListener(v ->
                billing.buy(id));

        return card;
    }

    /**
     * Shows or hides the offer banner from hasActiveDiscount and restarts the countdown and pulse.
     * Pending ticks are removed before anything is posted, so repeated rebuilds do not stack
     * ticks.
     */
    private void updateOfferBanner()
    {
        if(offerBanner == null)
        {
            return;
        }

        boolean visible = billing.hasActiveDiscount();
        offerBanner.setVisibility(
                visible
                        ? View.VISIBLE
                        : View.GONE);
        timer.removeCallbacks(
                countdownTick);

        if(!visible)
        {
            // A hidden banner also loses any pulse left from an earlier showing.
            offerBanner.clearAnimation();
            return;
        }

        offerHeadline.setText(
                billing.discountPercent() + "% OFF");
        // Writes the countdown at once rather than waiting a second for the first tick.
        updateOfferCountdown();

        // Scales between 99% and 101% around the banner's centre, 900 ms each way, reversing until
        // clearAnimation is called.
        ScaleAnimation pulse =
                new ScaleAnimation(
                        0.990f,
                        1.010f,
                        0.990f,
                        1.010f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f);
        pulse.setDuration(900);
        pulse.setRepeatMode(
                Animation.REVERSE);
        pulse.setRepeatCount(
                Animation.INFINITE);
        pulse.setInterpolator(
                new AccelerateDecelerateInterpolator());
        offerBanner.startAnimation(pulse);

        // An end time of 0 means the offer has no end; no tick is scheduled, and
        // updateOfferCountdown shows the generic "limited time" text instead.
        if(billing.offerEndMillis()
                > System.currentTimeMillis())
        {
            timer.postDelayed(
                    countdownTick,
                    1000);
        }
    }

    /**
     * Writes "Ends <date>  •  <duration> left" with the duration in bold amber; does nothing
     * unless the banner is visible.
     */
    private void updateOfferCountdown()
    {
        if(offerCountdown == null
                || offerBanner == null
                || offerBanner.getVisibility()
                != View.VISIBLE)
        {
            return;
        }

        long end = billing.offerEndMillis();
        // 0 is what readLifetimeOffer leaves when the offer has no valid-time window or no numeric
        // end.
        if(end <= 0)
        {
            offerCountdown.setText(
                    "Available for a limited time");
            return;
        }

        long remaining =
                end - System.currentTimeMillis();
        // Once the end has passed, the banner is hidden and product details are re-queried; their
        // arrival calls changed(), which rebuilds the card from whatever offer Play now returns.
        // The tick stops too, since its own end check fails.
        if(remaining <= 0)
        {
            billing.queryDetails();
            offerBanner.setVisibility(View.GONE);
            offerBanner.clearAnimation();
            return;
        }

        // Splits whole seconds into units. Example: 93 784 000 ms left gives 93 784 s, so 1 day, 7
        // 384 / 3 600 = 2 h, 184 / 60 = 3 min and 4 s, shown as "1 day 02h 03m".
        long seconds = remaining / 1000;
        long days = seconds / 86400;
        long hours =
                (seconds % 86400) / 3600;
        long minutes =
                (seconds % 3600) / 60;
        long secondValue = seconds % 60;

        String duration;
        // With a day or more the seconds are dropped; under a day it shows hours, minutes and
        // seconds, so 3 725 s becomes "01h 02m 05s".
        if(days > 0)
        {
            duration = String.format(
                    Locale.getDefault(),
                    "%d day%s %02dh %02dm",
                    days,
                    days == 1 ? "" : "s",
                    hours,
                    minutes);
        }
        else
        {
            duration = String.format(
                    Locale.getDefault(),
                    "%02dh %02dm %02ds",
                    hours,
                    minutes,
                    secondValue);
        }

        // Absolute end in the device locale's medium date and short time style, ahead of the
        // relative duration.
        String prefix = "Ends "
                + java.text.DateFormat
                .getDateTimeInstance(
                        java.text.DateFormat.MEDIUM,
                        java.text.DateFormat.SHORT)
                .format(new Date(end))
                + "  •  ";
        SpannableString value =
                new SpannableString(
                        prefix
                                + duration
                                + " left");
        // The spans cover only the duration, from the end of the prefix to the end of the
        // duration, leaving the date and " left" unstyled.
        int start = prefix.length();
        int endIndex =
                start + duration.length();
        value.setSpan(
                new StyleSpan(Typeface.BOLD),
                start,
                endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        value.setSpan(
                new ForegroundColorSpan(
                        Color.rgb(180, 83, 9)),
                start,
                endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        offerCountdown.setText(value);
    }

    /**
     * One benefit row: a 27dp icon and a bold label that takes the remaining width.
     */
    private View feature(
            int type,
            String text)
    {
        LinearLayout row =
                new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(
                0,
                dp(5),
                0,
                0);

        BenefitIconView icon =
                new BenefitIconView(
                        activity,
                        type);
        row.addView(
                icon,
                new LinearLayout.LayoutParams(
                        dp(27),
                        dp(27)));

        TextView label =
                text(
                        text,
                        12,
                        Color.rgb(25, 31, 48),
                        true);
        label.setPadding(
                dp(10),
                0,
                0,
                0);
        row.addView(
                label,
                new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1));
        return row;
    }

    /**
     * The int size goes to setTextSize(float), whose default unit is scaled pixels, so text
     * follows the user's font scale; bold switches to the default bold typeface.
     */
    private TextView text(
            String value,
            int size,
            int color,
            boolean bold)
    {
        TextView item =
                new TextView(activity);
        item.setText(value);
        item.setTextSize(size);
        item.setTextColor(color);
        if(bold)
        {
            item.setTypeface(
                    Typeface.DEFAULT,
                    Typeface.BOLD);
        }
        return item;
    }

    /**
     * Rounded rectangle with radius and stroke given in dp. A border is drawn only for a positive
     * width, so round(color, 18, 0, 0) gives a borderless pill and its stroke colour is ignored.
     */
    private GradientDrawable round(
            int color,
            int radiusDp,
            int strokeColor,
            int strokeDp)
    {
        GradientDrawable drawable =
                new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        if(strokeDp > 0)
        {
            drawable.setStroke(
                    dp(strokeDp),
                    strokeColor);
        }
        return drawable;
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, dp(38) is 99.75 + 0.5, truncated to 100; at
     * density 1.5, dp(5) gives 8.
     */
    private int dp(int value)
    {
        return (int) (
                value
                        * activity.getResources()
                        .getDisplayMetrics().density
                        + 0.5f);
    }

    /**
     * Float variant for drawing, with no rounding: dp(2.4f) at density 2 is exactly 4.8 px.
     */
    private float dp(float value)
    {
        return value
                * activity.getResources()
                .getDisplayMetrics().density;
    }

    /**
     * Callbacks from PlayBilling to the paywall: changed() after details or purchases change,
     * message() for text to show the user.
     */
    private interface BillingListener
    {
        void changed();

        void message(String text);
    }

    /**
     * Wraps a BillingClient held as Object and reached only through reflection, so no billing
     * class is referenced at compile time; if the library cannot be loaded, connect() leaves ready
     * false and later calls fail quietly. Its state is plain fields written from billing callbacks
     * and read from the UI thread.
     */
    private final class PlayBilling
    {
        final Activity activity;
        final BillingListener listener;
        /**
         * Product details keyed by product id; only LIFETIME_ID is stored, and each non-empty
         * query result replaces its entry.
         */
        final Map<String, Object> details =
                new HashMap<>();

        /**
         * Null until connect() builds a client; a later connect() after a disconnect replaces it.
         */
        Object client;
        /**
         * True only after setup finished with response code 0; false again after a disconnect or a
         * failed setup.
         */
        boolean ready;
        /**
         * Set while a setup is in flight so a second connect() returns early.
         */
        boolean connecting;

        /**
         * The offer chosen by readLifetimeOffer; buy() attaches its token to the purchase flow.
         */
        Object selectedLifetimeOffer;

        /**
         * Formatted price of the chosen offer, whichever it is.
         */
        String lifetimePrice;

        /**
         * Formatted full price, filled only from the launch offer.
         */
        String lifetimeFullPrice;

        int lifetimeDiscountPercent;

        /**
         * Offer end in epoch milliseconds; 0 when the end is unknown or no launch offer exists.
         */
        long lifetimeOfferEndMillis;

        PlayBilling(
                Activity activity,
                BillingListener listener)
        {
            this.activity = activity;
            this.listener = listener;
        }

        /**
         * Starts a billing connection or, when already connected, re-queries product details.
         * While a setup is in flight it returns at once, so show(), buy() and refreshPurchases can
         * all call it freely.
         */
        void connect()
        {
            if(ready)
            {
                queryDetails();
                return;
            }

            if(connecting)
            {
                return;
            }

            try
            {
                // Loaded by name; when the library is absent this throws and lands in the final
                // catch.
                Class<?> clientClass =
                        Class.forName(
                                "com.android.billingclient.api."
                                        + "BillingClient");

                Object builder =
                        clientClass.getMethod(
                                        "newBuilder",
                                        Context.class)
                                .invoke(null,
                                        activity);

                Class<?> purchasesClass =
                        Class.forName(
                                "com.android.billingclient.api."
                                        + "PurchasesUpdatedListener");

                // Proxy for PurchasesUpdatedListener: its single callback receives a result and a
                // purchase list, and only the list at args[1] goes to acceptPurchases, so a
                // finished purchase flow unlocks Pro without waiting for a query.
                Object purchasesListener =
                        Proxy.newProxyInstance(
                                purchasesClass.getClassLoader(),
                                new Class[]
                                        {purchasesClass},
                                (proxy, method, args) ->
                                {
                                    if(args != null
                                            && args.length
                                            > 1)
                                    {
                                        acceptPurchases(
                                                args[1]);
                                    }

                                    return null;
                                });

                invoke(
                        builder,
                        "setListener",
                        purchasesListener);

                // Tries the no-argument enablePendingPurchases first; when it is absent,
                // invokeCompatible throws NoSuchMethodException and the builder gets
                // PendingPurchasesParams with one-time products enabled instead.
                try
                {
                    invoke(builder,
                            "enablePendingPurchases");
                }
                catch(Exception oldBilling)
                {
                    Class<?> paramsClass =
                            Class.forName(
                                    "com.android"
                                            + ".billingclient.api."
                                            + "PendingPurchases"
                                            + "Params");

                    Object pendingBuilder =
                            paramsClass
                                    .getMethod(
                                            "newBuilder")
                                    .invoke(null);

                    invoke(pendingBuilder,
                            "enableOneTimeProducts");

                    invoke(
                            builder,
                            "enablePendingPurchases",
                            invoke(
                                    pendingBuilder,
                                    "build"));
                }

                // Automatic reconnection is optional; a builder without it is accepted as is.
                try
                {
                    invoke(builder,
                            "enableAutoService"
                                    + "Reconnection");
                }
                catch(Exception ignored)
                {
                }

                client =
                        invoke(builder, "build");

                // Set before startConnection so a connect() during setup returns early; the catch
                // below clears it if startConnection throws.
                connecting = true;

                Class<?> stateClass =
                        Class.forName(
                                "com.android.billingclient.api."
                                        + "BillingClient"
                                        + "StateListener");

                // One proxy receives both state callbacks, told apart by method name.
                Object stateListener =
                        Proxy.newProxyInstance(
                                stateClass.getClassLoader(),
                                new Class[]
                                        {stateClass},
                                (proxy, method, args) ->
                                {
                                    if(method.getName()
                                            .equals(
                                                    "onBilling"
                                                            + "Setup"
                                                            + "Finished"))
                                    {
                                        connecting = false;
                                        // Response code 0 means success in Play Billing; anything
                                        // else, including the -1 responseCode returns on failure,
                                        // leaves ready false so the next connect() builds a new
                                        // client.
                                        ready =
                                                responseCode(
                                                        args[0])
                                                        == 0;

                                        // On success it loads prices and re-checks owned purchases
                                        // in one go, which also covers a refresh dropped while
                                        // connecting.
                                        if(ready)
                                        {
                                            queryDetails();
                                            refreshPurchases();
                                        }
                                    }
                                    else if(method
                                            .getName()
                                            .equals(
                                                    "onBilling"
                                                            + "ServiceDisconnected"))
                                    {
                                        // Both flags are false after a disconnect, so the next
                                        // connect() starts over with a new client.
                                        ready = false;
                                        connecting = false;
                                    }

                                    return null;
                                });

                invoke(client,
                        "startConnection",
                        stateListener);
            }
            catch(Throwable unavailable)
            {
                // Any class-loading or reflection failure leaves the object unconnected; buy() and
                // refreshPurchases() call connect() again later.
                connecting = false;
                ready = false;
            }
        }

        /**
         * The card needs all three results of the last readLifetimeOffer: stored details, a chosen
         * offer and a formatted price.
         */
        boolean hasLifetimeProduct()
        {
            return details.get(LIFETIME_ID)
                    != null
                    && selectedLifetimeOffer
                    != null
                    && lifetimePrice != null;
        }

        String currentPrice()
        {
            return lifetimePrice;
        }

        String fullPrice()
        {
            return lifetimeFullPrice;
        }

        int discountPercent()
        {
            return lifetimeDiscountPercent;
        }

        long offerEndMillis()
        {
            return lifetimeOfferEndMillis;
        }

        /**
         * Banner condition: a product, a positive discount and a full price, with an end that is
         * unset (0 or less) or still ahead of the clock. An offer ending one minute from now
         * passes; once it passes, this turns false even while the old discount fields remain until
         * the re-query.
         */
        boolean hasActiveDiscount()
        {
            return hasLifetimeProduct()
                    && lifetimeDiscountPercent
                    > 0
                    && lifetimeFullPrice
                    != null
                    && (lifetimeOfferEndMillis
                    <= 0
                    || lifetimeOfferEndMillis
                    > System
                    .currentTimeMillis());
        }

        /**
         * Opens the Play purchase sheet for a product id. Readiness, stored details and activity
         * state are checked first, and each failed check gives the user a message instead of a
         * flow.
         */
        void buy(final String id)
        {
            // Not connected: starts a connection and asks the user to retry; no purchase is
            // queued.
            if(!ready)
            {
                connect();
                safeMessage(
                        "Google Play is connecting. Please try again in a moment.");
                return;
            }

            final Object product =
                    details.get(id);

            if(product == null)
            {
                safeMessage(
                        "This plan is not available from Google Play yet.");
                return;
            }

            if(activity.isFinishing()
                    || activity.isDestroyed())
            {
                safeMessage(
                        "The purchase screen cannot be opened right now.");
                return;
            }

            // The flow is built and launched on the UI thread, since launchBillingFlow shows UI
            // over the activity.
            activity.runOnUiThread(() ->
            {
                try
                {
                    Class<?> pairClass =
                            Class.forName(
                                    "com.android.billingclient.api.BillingFlowParams$ProductDetailsParams");
                    Object pair =
                            pairClass.getMethod("newBuilder")
                                    .invoke(null);
                    // invokeCompatible picks the overload whose parameter type accepts the stored
                    // product object.
                    invokeCompatible(pair,
                            "setProductDetails",
                            product);

                    Object offer =
                            selectedLifetimeOffer;

                    String token = null;

                    // The token comes from the offer chosen by readLifetimeOffer; a missing method
                    // or null token just leaves the flow without one.
                    if(offer != null)
                    {
                        try
                        {
                            token = stringValue(
                                    invokeCompatible(
                                            offer,
                                            "getOfferToken"));
                        }
                        catch(Throwable ignored)
                        {
                        }
                    }

                    // Blank tokens are skipped; a setter that is absent or rejects the token is
                    // ignored, and the flow continues with product details only.
                    if(token != null && !token.trim().isEmpty())
                    {
                        try
                        {
                            invokeCompatible(
                                    pair,
                                    "setOfferToken",
                                    token);
                        }
                        catch(Throwable tokenNotSupported)
                        {
                        }
                    }

                    Object pairs =
                            invokeCompatible(pair, "build");

                    Object flow =
                            Class.forName(
                                    "com.android.billingclient.api.BillingFlowParams")
                                    .getMethod("newBuilder")
                                    .invoke(null);

                    // Exactly one product per flow, wrapped in a singleton list.
                    invokeCompatible(
                            flow,
                            "setProductDetailsParamsList",
                            Collections.singletonList(pairs));
                    Object params =
                            invokeCompatible(flow, "build");

                    // The activity is passed so the sheet appears over it.
                    Object result =
                            invokeCompatible(
                                    client,
                                    "launchBillingFlow",
                                    activity,
                                    params);

                    // The immediate result only says whether the sheet started; the purchase
                    // itself arrives later through the PurchasesUpdatedListener proxy.
                    int code = responseCode(result);

                    if(code != 0)
                    {
                        safeMessage(
                                "Google Play could not start this purchase (code "
                                        + code
                                        + ").");
                    }
                }
                catch(Throwable purchaseStartFailed)
                {
                    safeMessage(
                            "Google Play could not start this purchase. Please try again.");
                }
            });
        }

        /**
         * Posts the message to the UI thread, so callers on billing threads can report errors.
         */
        void safeMessage(final String message)
        {
            activity.runOnUiThread(() ->
                listener.message(message));
        }

        /**
         * Only the lifetime product is queried, as a one-time ("inapp") product.
         */
        void queryDetails()
        {
            queryProduct(LIFETIME_ID, "inapp");
        }

        /**
         * Requests details for one product asynchronously; the response proxy stores the first
         * result and re-reads the offer. Any failure, including a null client before connection,
         * is swallowed and the earlier details stay.
         */
        void queryProduct(
                String id,
                String type)
        {
            try
            {
                Class<?> productClass =
                        Class.forName(
                                "com.android.billingclient.api.QueryProductDetailsParams$Product");

                Object product =
                        productClass
                                .getMethod("newBuilder")
                                .invoke(null);
                invoke(product,
                        "setProductId",
                        id);
                invoke(product,
                        "setProductType",
                        type);

                Class<?> paramsClass =
                        Class.forName(
                                "com.android.billingclient.api.QueryProductDetailsParams");

                Object paramsBuilder =
                        paramsClass
                                .getMethod("newBuilder")
                                .invoke(null);

                invoke(paramsBuilder,
                        "setProductList",
                        Collections.singletonList(
                                invoke(
                                        product,
                                        "build")));

                Class<?> listenerClass =
                        Class.forName(
                                "com.android.billingclient.api."
                                        + "ProductDetails"
                                        + "ResponseListener");

                Object detailsListener =
                        Proxy.newProxyInstance(
                                listenerClass
                                        .getClassLoader(),
                                new Class[]
                                        {listenerClass},
                                (proxy, method, args) ->
                                {
                                    // The second callback argument carries the results.
                                    Object rawList =
                                            args.length > 1
                                                    ? args[1]
                                                    : null;

                                    // Accepts either a plain list or a result object exposing
                                    // getProductDetailsList, so both callback shapes of the
                                    // billing library work.
                                    List<?> list =
                                            rawList
                                                    instanceof List<?>
                                                    ? (List<?>) rawList
                                                    : (List<?>) invoke(
                                                    rawList,
                                                    "getProductDetails"
                                                            + "List");
                                    // An empty or missing list leaves the earlier details and
                                    // offer fields untouched and sends no change.
                                    if(list != null
                                            && !list.isEmpty())
                                    {
                                        Object value =
                                                list.get(0);
                                        details.put(
                                                id,
                                                value);
                                        // Re-parsed right after storing, so hasLifetimeProduct and
                                        // the price fields describe the same product; changed() on
                                        // the UI thread then rebuilds the card.
                                        readLifetimeOffer(value);
                                        activity.runOnUiThread(
                                                () -> listener.changed());
                                    }
                                    return null;
                                });

                // The request and the proxy go to the client together; the proxy runs when Play
                // answers.
                invoke(client,
                        "queryProductDetails"
                                + "Async",
                        invoke(
                                paramsBuilder,
                                "build"),
                        detailsListener);
            }
            catch(Throwable ignored)
            {
            }
        }

        /**
         * Silent refresh: no message when not connected or when nothing is owned.
         */
        void refreshPurchases()
        {
            refreshPurchases(false);
        }

        void refreshPurchases(
                boolean manualCheck)
        {
            // When not ready, the check is dropped after starting a connection; the setup callback
            // calls refreshPurchases() itself once setup succeeds.
            if(!ready)
            {
                connect();

                if(manualCheck)
                {
                    listener.message(
                            "Connecting to Google Play…");
                }

                return;
            }

            // One-element array so the proxy lambda can set the flag and read it back after
            // acceptPurchases.
            final boolean[] found =
                    new boolean[1];

            queryOwned(
                    "inapp",
                    found,
                    manualCheck);
        }

        /**
         * Queries owned purchases of one type and makes "pro_active" match the answer: true when
         * an active lifetime purchase is found, false otherwise.
         */
        void queryOwned(
                String type,
                boolean[] found,
                boolean manualCheck)
        {
            try
            {
                Class<?> paramsClass =
                        Class.forName(
                                "com.android"
                                        + ".billingclient.api."
                                        + "QueryPurchases"
                                        + "Params");

                Object builder =
                        paramsClass
                                .getMethod("newBuilder")
                                .invoke(null);
                invoke(builder,
                        "setProductType",
                        type);

                Class<?> listenerClass =
                        Class.forName(
                                "com.android"
                                        + ".billingclient.api."
                                        + "PurchasesResponse"
                                        + "Listener");

                Object purchasesListener =
                        Proxy.newProxyInstance(
                                listenerClass
                                        .getClassLoader(),
                                new Class[]
                                        {listenerClass},
                                (proxy, method, args) ->
                                {
                                    // With null or short arguments acceptPurchases receives null
                                    // and reports nothing found.
                                    Object rawList =
                                            args != null
                                                    && args.length > 1
                                                    ? args[1]
                                                    : null;

                                    if(acceptPurchases(
                                            rawList))
                                    {
                                        found[0] = true;
                                    }

                                    // Written on every answer, so a query that finds no active
                                    // lifetime purchase turns Pro off again, unless the debug
                                    // override is set.
                                    prefs.edit()
                                            .putBoolean(
                                                    "pro_active",
                                                    found[0])
                                            .apply();

                                    // changed() runs on the UI thread; the "not found" message
                                    // appears only for the manual Restore check.
                                    activity.runOnUiThread(
                                            () ->
                                            {
                                                listener.changed();

                                                if(manualCheck
                                                        && !found[0])
                                                {
                                                    this.listener
                                                            .message(
                                                                    "No active xNotes Backup purchase was found.");
                                                }
                                            });

                                    return null;
                                });

                invoke(client,
                        "queryPurchases"
                                + "Async",
                        invoke(
                                builder,
                                "build"),
                        purchasesListener);
            }
            catch(Throwable ignored)
            {
                // Failures are reported only to a user who pressed Restore; silent refreshes stay
                // quiet.
                if(manualCheck)
                {
                    listener.message(
                            "Purchases could not be checked right now.");
                }
            }
        }

        /**
         * Scans a purchase list for purchased entries covering LIFETIME_ID; each match stores
         * "pro_active" true and is acknowledged. Returns whether any matched and, if so, calls
         * changed() on the calling thread.
         */
        boolean acceptPurchases(
                Object rawList)
        {
            // A null or non-list argument counts as nothing found.
            if(!(rawList instanceof List<?>))
            {
                return false;
            }

            boolean changed = false;

            for(Object purchase
                    : (List<?>) rawList)
            {
                boolean active = false;

                try
                {
                    int state =
                            ((Number) invoke(
                                    purchase,
                                    "getPurchase"
                                            + "State"))
                                    .intValue();

                    // Play Billing's PURCHASED state is 1, so pending and unspecified purchases do
                    // not unlock Pro.
                    if(state == 1)
                    {
                        // A purchase lists every product id it covers; only one containing the
                        // lifetime id counts.
                        List<?> products =
                                (List<?>) invoke(
                                        purchase,
                                        "getProducts");

                        if(products.contains(
                                LIFETIME_ID))
                        {
                            active = true;
                        }
                    }
                }
                catch(Throwable ignored)
                {
                }

                // A purchase whose fields throw while being read is skipped rather than treated as
                // active.
                if(!active)
                {
                    continue;
                }

                try
                {
                    prefs.edit()
                            .putBoolean(
                                    "pro_active",
                                    true)
                            .apply();
                    // Acknowledgement follows the local unlock, so a failure there still leaves
                    // Pro stored.
                    acknowledge(purchase);
                }
                catch(Throwable ignored)
                {
                }

                changed = true;
            }

            if(changed)
            {
                listener.changed();
            }

            return changed;
        }

        /**
         * Acknowledges one purchase unless it already is; the response proxy returns null and the
         * result is not read, so an unacknowledged purchase is tried again on the next purchase
         * check.
         */
        void acknowledge(
                Object purchase)
        {
            try
            {
                if((Boolean) invoke(
                        purchase,
                        "isAcknowledged"))
                {
                    return;
                }

                String token =
                        (String) invoke(
                                purchase,
                                "getPurchase"
                                        + "Token");

                Class<?> paramsClass =
                        Class.forName(
                                "com.android"
                                        + ".billingclient.api."
                                        + "Acknowledge"
                                        + "Purchase"
                                        + "Params");

                Object builder =
                        paramsClass
                                .getMethod("newBuilder")
                                .invoke(null);
                invoke(builder,
                        "setPurchaseToken",
                        token);

                Class<?> listenerClass =
                        Class.forName(
                                "com.android"
                                        + ".billingclient.api."
                                        + "Acknowledge"
                                        + "Purchase"
                                        + "ResponseListener");

                Object listener =
                        Proxy.newProxyInstance(
                                listenerClass
                                        .getClassLoader(),
                                new Class[]
                                        {listenerClass},
                                (proxy, method, args) ->
                                    null);

                invoke(client,
                        "acknowledge"
                                + "Purchase",
                        invoke(
                                builder,
                                "build"),
                        listener);
            }
            catch(Throwable ignored)
            {
            }
        }

        /**
         * Picks the offer to sell and fills price, full price, discount and end from it. Every
         * field is reset first, so a failure part way leaves hasLifetimeProduct false and the
         * loading placeholder on screen.
         */
        void readLifetimeOffer(
                Object product)
        {
            selectedLifetimeOffer = null;
            lifetimePrice = null;
            lifetimeFullPrice = null;
            lifetimeDiscountPercent = 0;
            lifetimeOfferEndMillis = 0;

            try
            {
                List<?> offers =
                        (List<?>) invoke(
                                product,
                                "getOneTimePurchase"
                                        + "OfferDetails"
                                        + "List");

                // No one-time offers: the reset values stand.
                if(offers == null
                        || offers.isEmpty())
                {
                    return;
                }

                Object launchOffer =
                        null;

                Object basePlan =
                        null;

                Object firstOffer =
                        null;

                // One pass finds three candidates: the last offer with id LAUNCH_OFFER_ID, a base
                // plan, and the first offer as last resort.
                for(Object offer : offers)
                {
                    if(firstOffer == null)
                    {
                        firstOffer = offer;
                    }

                    String offerId =
                            stringValue(
                                    invoke(
                                            offer,
                                            "getOfferId"));

                    String optionId =
                            stringValue(
                                    invoke(
                                            offer,
                                            "getPurchaseOption"
                                                    + "Id"));

                    if(LAUNCH_OFFER_ID.equals(
                            offerId))
                    {
                        launchOffer = offer;
                    }

                    // A base plan has no offer id; one whose purchase option id is "lifetime"
                    // replaces any earlier pick, otherwise the first id-less offer is kept.
                    if(offerId == null
                            && "lifetime"
                            .equals(
                                    optionId))
                    {
                        basePlan = offer;
                    }

                    if(basePlan == null
                            && offerId == null)
                    {
                        basePlan = offer;
                    }
                }

                // Priority is launch offer, then base plan, then first offer. Example: offers
                // [id-less "lifetime", "halfprice"] select the "halfprice" one, whose token buy()
                // then uses.
                Object offer =
                        launchOffer != null
                                ? launchOffer
                                : (basePlan != null
                                ? basePlan
                                : firstOffer);

                selectedLifetimeOffer = offer;

                lifetimePrice =
                        (String) invoke(
                                offer,
                                "getFormattedPrice");

                // Full price, discount and end time are read only from the launch offer; for any
                // other choice they stay null, 0 and 0, so neither banner nor strike-through
                // appears.
                if(launchOffer != null)
                {
                    Object fullMicros =
                            invoke(
                                    launchOffer,
                                    "getFullPrice"
                                            + "Micros");

                    // The full price arrives in micros with an ISO currency code and is formatted
                    // locally.
                    if(fullMicros instanceof Number)
                    {
                        String currency =
                                (String) invoke(
                                        launchOffer,
                                        "getPriceCurrency"
                                                + "Code");
                        lifetimeFullPrice =
                                formatCurrency(
                                        ((Number) fullMicros).longValue(),
                                        currency);
                    }

                    // A null display info leaves the percent at 0, which hides both badge and
                    // banner.
                    Object discount =
                            invoke(
                                    launchOffer,
                                    "getDiscount"
                                            + "DisplayInfo");
                    if(discount != null)
                    {
                        lifetimeDiscountPercent =
                                ((Number) invoke(
                                        discount,
                                        "getPercentage"
                                                + "Discount")).intValue();
                    }

                    // A null window or a non-numeric end keeps 0, which the banner treats as an
                    // offer with no end.
                    Object window =
                            invoke(
                                    launchOffer,
                                    "getValidTime"
                                            + "Window");
                    if(window != null)
                    {
                        Object end =
                                invoke(
                                        window,
                                        "getEndTimeMillis");
                        if(end instanceof Number)
                        {
                            lifetimeOfferEndMillis =
                                    ((Number) end).longValue();
                        }
                    }
                }
            }
            catch(Throwable ignored)
            {
            }
        }

        /**
         * Formats micros in the default locale's currency style using the given code: 4 990 000
         * micros becomes 4.99 before formatting. Returns null for an unknown code or any other
         * failure, which hides the strike-through price.
         */
        String formatCurrency(long micros, String currency)
        {
            try
            {
                java.text.NumberFormat format =
                        java.text.NumberFormat.getCurrencyInstance();
                format.setCurrency(Currency.getInstance(currency));
                return format.format(micros / 1000000.0);
            }
            catch(Throwable ignored)
            {
                return null;
            }
        }

        /**
         * Null stays null instead of becoming the text "null".
         */
        String stringValue(Object value)
        {
            return value != null ? String.valueOf(value) : null;
        }

        /**
         * Reads getResponseCode from a billing result; any failure, including a null result,
         * yields -1, so it cannot pass as the success code 0.
         */
        int responseCode(
                Object result)
        {
            try
            {
                return ((Number) invokeCompatible(result,
                        "getResponseCode")).intValue();
            }
            catch(Throwable ignored)
            {
                return -1;
            }
        }

        /**
         * Calls a public method by name, picking an overload from the runtime argument types.
         * Candidates share the name and argument count; a null argument fits only a non-primitive
         * parameter, and every other argument must be an instance of the parameter type, boxed for
         * primitives. The first compatible candidate is invoked; failing that, the first
         * same-name, same-count method is tried as is. NoSuchMethodException when nothing fits; an
         * exception thrown by the method itself propagates as InvocationTargetException.
         */
        Object invokeCompatible(
            Object target,
            String name,
            Object... args) throws Exception
    {
        // Names the method in the exception; every PlayBilling caller catches Throwable around
        // these calls.
        if(target == null)
        {
            throw new NullPointerException("Target is null for " + name);
        }

        Method fallback = null;

        for(Method method : target.getClass().getMethods())
        {
            if(!method.getName().equals(name)
                || method.getParameterTypes().length
                != args.length)
            {
                continue;
            }

            // Kept regardless of compatibility as the last-chance candidate.
            if(fallback == null)
            {
                fallback = method;
            }

            Class<?>[] types =
                method.getParameterTypes();

            boolean compatible = true;

            for(int index = 0;
                index < types.length;
                index++)
            {
                if(args[index] == null)
                {
                    if(types[index].isPrimitive())
                    {
                        compatible = false;
                        break;
                    }
                }
                else
                {
                    // Boxing lets an Integer argument match an int parameter: boxed(int.class) is
                    // Integer.class, which accepts the Integer.
                    Class<?> boxed =
                        boxed(types[index]);

                    if(!boxed.isAssignableFrom(
                        args[index].getClass()))
                    {
                        compatible = false;
                        break;
                    }
                }
            }

            if(!compatible)
            {
                continue;
            }

            // IllegalArgumentException means the arguments did not fit after all, so the loop
            // moves on to the next candidate.
            try
            {
                return method.invoke(target, args);
            }
            catch(IllegalArgumentException ignored)
            {
            }
        }

        if(fallback != null)
        {
            try
            {
                return fallback.invoke(target, args);
            }
            catch(IllegalArgumentException ignored)
            {
            }
        }

        throw new NoSuchMethodException(name);
    }

    /**
     * Maps each of the eight primitive types to its wrapper so isAssignableFrom can compare
     * against argument objects; other types pass through unchanged.
     */
    Class<?> boxed(Class<?> type)
    {
        if(!type.isPrimitive())
        {
            return type;
        }

        if(type == Boolean.TYPE) return Boolean.class;
        if(type == Byte.TYPE) return Byte.class;
        if(type == Short.TYPE) return Short.class;
        if(type == Integer.TYPE) return Integer.class;
        if(type == Long.TYPE) return Long.class;
        if(type == Float.TYPE) return Float.class;
        if(type == Double.TYPE) return Double.class;
        if(type == Character.TYPE) return Character.class;

        return type;
    }

        /**
         * Short form of invokeCompatible used throughout PlayBilling.
         */
        Object invoke(
                Object target,
                String name,
                Object... args)
                throws Exception
        {
            return invokeCompatible(
                    target,
                    name,
                    args);
        }
    }

    /**
     * Draws the header illustration in code: a purple gradient cloud, a white page with three blue
     * bars, a teal shield with a white check, and two tilted accent bars. Coordinates are offsets
     * from the horizontal centre and a baseline 5dp below the vertical centre, so the drawing
     * stays centred at any size.
     */
    private final class BackupHeroView
            extends View
    {
        private final Paint paint =
                new Paint(Paint.ANTI_ALIAS_FLAG);

        private final Path path =
                new Path();

        BackupHeroView(Context context)
        {
            super(context);
            setLayerType(
                    View.LAYER_TYPE_SOFTWARE,
                    null);
        }

        @Override
        protected void onDraw(
                Canvas canvas)
        {
            super.onDraw(canvas);

            float width = getWidth();
            float height = getHeight();
            float centerX = width / 2f;
            float centerY = height / 2f;
            float baseline =
                    centerY
                            + dp(5);

            paint.setStyle(
                    Paint.Style.FILL);
            // The gradient spans 140dp around the centre; it is a new shader each draw and is
            // cleared afterwards so later fills use plain colours.
            paint.setShader(
                    new LinearGradient(
                            centerX - dp(70),
                            baseline,
                            centerX + dp(70),
                            baseline,
                            Color.rgb(112, 91, 246),
                            Color.rgb(154, 123, 255),
                            Shader.TileMode.CLAMP));
            // Three overlapping circles form the cloud's top, and the rectangle from the baseline
            // to 32dp below fills its flat bottom.
            canvas.drawCircle(
                    centerX - dp(45),
                    baseline + dp(5),
                    dp(30),
                    paint);
            canvas.drawCircle(
                    centerX - dp(12),
                    baseline - dp(20),
                    dp(42),
                    paint);
            canvas.drawCircle(
                    centerX + dp(35),
                    baseline + dp(1),
                    dp(33),
                    paint);
            canvas.drawRect(
                    centerX - dp(46),
                    baseline,
                    centerX + dp(36),
                    baseline + dp(32),
                    paint);
            paint.setShader(null);

            // The page is 53dp wide and 62dp tall, overlapping the cloud's lower half.
            RectF page =
                    new RectF(
                            centerX - dp(28),
                            baseline - dp(26),
                            centerX + dp(25),
                            baseline + dp(36));
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(
                    page,
                    dp(8),
                    dp(8),
                    paint);
            paint.setColor(
                    Color.rgb(105, 153, 245));
            // Bars are 29dp wide and 5dp tall, spaced 13dp apart, with tops at -12, 1 and 14dp
            // from the baseline.
            for(int i = 0; i < 3; i++)
            {
                canvas.drawRoundRect(
                        new RectF(
                                centerX - dp(16),
                                baseline
                                        - dp(12)
                                        + dp(i * 13),
                                centerX + dp(13),
                                baseline
                                        - dp(7)
                                        + dp(i * 13)),
                        dp(3),
                        dp(3),
                        paint);
            }

            // Shield: top point 10dp above the baseline, sides running down to 29dp below it, and
            // a quadratic curve for the bottom point.
            paint.setColor(
                    Color.rgb(30, 197, 176));
            path.reset();
            path.moveTo(
                    centerX + dp(17),
                    baseline + dp(2));
            path.lineTo(
                    centerX + dp(42),
                    baseline - dp(10));
            path.lineTo(
                    centerX + dp(67),
                    baseline + dp(2));
            path.lineTo(
                    centerX + dp(64),
                    baseline + dp(29));
            path.quadTo(
                    centerX + dp(42),
                    baseline + dp(49),
                    centerX + dp(20),
                    baseline + dp(29));
            path.close();
            canvas.drawPath(
                    path,
                    paint);

            // The shared paint switches to round strokes for the check, then back to fill before
            // the accent bars.
            paint.setStyle(
                    Paint.Style.STROKE);
            paint.setStrokeWidth(dp(5));
            paint.setStrokeCap(
                    Paint.Cap.ROUND);
            paint.setStrokeJoin(
                    Paint.Join.ROUND);
            paint.setColor(Color.WHITE);

            path.reset();
            path.moveTo(
                    centerX + dp(31),
                    baseline + dp(18));
            path.lineTo(
                    centerX + dp(39),
                    baseline + dp(26));
            path.lineTo(
                    centerX + dp(54),
                    baseline + dp(10));
            canvas.drawPath(
                    path,
                    paint);

            paint.setStyle(
                    Paint.Style.FILL);
            paint.setStrokeCap(
                    Paint.Cap.BUTT);

            paint.setColor(
                    Color.rgb(251, 171, 35));
            // Each accent bar is drawn between a rotation and its exact opposite about the same
            // pivot, so the canvas returns to its untilted state.
            canvas.rotate(
                    -15,
                    centerX + dp(77),
                    baseline - dp(3));
            canvas.drawRoundRect(
                    new RectF(
                            centerX + dp(72),
                            baseline - dp(6),
                            centerX + dp(88),
                            baseline - dp(1)),
                    dp(3),
                    dp(3),
                    paint);
            canvas.rotate(
                    15,
                    centerX + dp(77),
                    baseline - dp(3));

            paint.setColor(
                    Color.rgb(255, 111, 97));
            canvas.rotate(
                    55,
                    centerX - dp(76),
                    baseline - dp(23));
            canvas.drawRoundRect(
                    new RectF(
                            centerX - dp(84),
                            baseline - dp(26),
                            centerX - dp(68),
                            baseline - dp(21)),
                    dp(3),
                    dp(3),
                    paint);
            canvas.rotate(
                    -55,
                    centerX - dp(76),
                    baseline - dp(23));
        }
    }

    /**
     * Small round icon for one benefit row: a pastel disc and a shape in a stronger colour, both
     * chosen by type. Sizes scale with the smaller side, so in the 27dp row s is 27dp.
     */
    private final class BenefitIconView
            extends View
    {
        /**
         * The six constants double as indices into the colour arrays in onDraw, so type must lie
         * between 0 and 5.
         */
        static final int LOCAL = 0;
        static final int CLOUD = 1;
        static final int AUTO = 2;
        static final int RESTORE = 3;
        static final int EXPORT = 4;
        static final int FOLDER = 5;

        private final int type;

        private final Paint paint =
                new Paint(Paint.ANTI_ALIAS_FLAG);

        private final Path path =
                new Path();

        BenefitIconView(
                Context context,
                int type)
        {
            super(context);
            this.type = type;
        }

        @Override
        protected void onDraw(
                Canvas canvas)
        {
            super.onDraw(canvas);

            float w = getWidth();
            float h = getHeight();
            float cx = w / 2f;
            float cy = h / 2f;
            // With a 27dp square the disc radius is 0.49 × 27 ≈ 13.2dp, just inside the view.
            float s = Math.min(w, h);

            paint.setStyle(
                    Paint.Style.FILL);
            // Background colours in type order, LOCAL to FOLDER; the next array holds the matching
            // foreground colours.
            paint.setColor(
                    new int[] {
                            Color.rgb(238, 232, 255),
                            Color.rgb(226, 241, 255),
                            Color.rgb(221, 248, 243),
                            Color.rgb(255, 230, 226),
                            Color.rgb(255, 241, 204),
                            Color.rgb(255, 241, 216)
                    }[type]);
            canvas.drawCircle(
                    cx,
                    cy,
                    s * 0.49f,
                    paint);

            paint.setColor(
                    new int[] {
                            Color.rgb(98, 70, 234),
                            Color.rgb(47, 128, 237),
                            Color.rgb(21, 184, 166),
                            Color.rgb(255, 107, 95),
                            Color.rgb(63, 70, 82),
                            Color.rgb(216, 132, 18)
                    }[type]);
            // Width, caps and joins matter only for the shapes drawn as strokes; filled ones
            // ignore them.
            paint.setStrokeWidth(dp(2));
            paint.setStrokeCap(
                    Paint.Cap.ROUND);
            paint.setStrokeJoin(
                    Paint.Join.ROUND);

            if(type == LOCAL)
            {
                // Document with text lines.
                canvas.drawRoundRect(
                        new RectF(
                                cx - s * 0.18f,
                                cy - s * 0.25f,
                                cx + s * 0.16f,
                                cy + s * 0.25f),
                        dp(2),
                        dp(2),
                        paint);
                // The text lines switch to thin white strokes over the filled document.
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(dp(1.5f));
                paint.setStyle(
                        Paint.Style.STROKE);
                canvas.drawLine(
                        cx - s * 0.10f,
                        cy - s * 0.08f,
                        cx + s * 0.08f,
                        cy - s * 0.08f,
                        paint);
                canvas.drawLine(
                        cx - s * 0.10f,
                        cy + s * 0.02f,
                        cx + s * 0.08f,
                        cy + s * 0.02f,
                        paint);
                canvas.drawLine(
                        cx - s * 0.10f,
                        cy + s * 0.12f,
                        cx + s * 0.04f,
                        cy + s * 0.12f,
                        paint);
            }
            else if(type == CLOUD)
            {
                // Cloud: three filled circles plus a rectangle joining their lower halves.
                canvas.drawCircle(
                        cx - s * 0.12f,
                        cy + s * 0.02f,
                        s * 0.15f,
                        paint);
                canvas.drawCircle(
                        cx + s * 0.05f,
                        cy - s * 0.08f,
                        s * 0.19f,
                        paint);
                canvas.drawCircle(
                        cx + s * 0.20f,
                        cy + s * 0.04f,
                        s * 0.13f,
                        paint);
                canvas.drawRect(
                        cx - s * 0.12f,
                        cy,
                        cx + s * 0.20f,
                        cy + s * 0.17f,
                        paint);
            }
            else if(type == AUTO)
            {
                // Circular arrow.
                paint.setStyle(
                        Paint.Style.STROKE);
                // Android angles run clockwise from three o'clock, so sweeping 245° from 35°
                // leaves a gap on the right side, from just past the top round to below three
                // o'clock; the filled triangle near the upper right forms the arrowhead.
                canvas.drawArc(
                        new RectF(
                                cx - s * 0.22f,
                                cy - s * 0.22f,
                                cx + s * 0.22f,
                                cy + s * 0.22f),
                        35,
                        245,
                        false,
                        paint);
                paint.setStyle(
                        Paint.Style.FILL);
                path.reset();
                path.moveTo(
                        cx + s * 0.19f,
                        cy - s * 0.18f);
                path.lineTo(
                        cx + s * 0.25f,
                        cy - s * 0.02f);
                path.lineTo(
                        cx + s * 0.09f,
                        cy - s * 0.05f);
                path.close();
                canvas.drawPath(
                        path,
                        paint);
            }
            else if(type == RESTORE)
            {
                // Shield with checkmark.
                path.reset();
                // Shield outline: top point, shoulders 0.23 s out, sides down to 0.16 s below
                // centre, then a curved bottom.
                path.moveTo(
                        cx,
                        cy - s * 0.27f);
                path.lineTo(
                        cx + s * 0.23f,
                        cy - s * 0.14f);
                path.lineTo(
                        cx + s * 0.20f,
                        cy + s * 0.16f);
                path.quadTo(
                        cx,
                        cy + s * 0.32f,
                        cx - s * 0.20f,
                        cy + s * 0.16f);
                path.lineTo(
                        cx - s * 0.23f,
                        cy - s * 0.14f);
                path.close();
                canvas.drawPath(
                        path,
                        paint);
                // White check mark stroked over the filled shield.
                paint.setColor(Color.WHITE);
                paint.setStyle(
                        Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1.7f));
                path.reset();
                path.moveTo(
                        cx - s * 0.10f,
                        cy);
                path.lineTo(
                        cx - s * 0.01f,
                        cy + s * 0.09f);
                path.lineTo(
                        cx + s * 0.13f,
                        cy - s * 0.09f);
                canvas.drawPath(
                        path,
                        paint);
            }
            else if(type == EXPORT)
            {
                // Outlined page with an outgoing arrow.
                paint.setStyle(
                        Paint.Style.STROKE);
                // Page outline left of centre, with a horizontal arrow from inside it out to 0.25
                // s right of centre; the next two lines form the arrowhead.
                canvas.drawRoundRect(
                        new RectF(
                                cx - s * 0.22f,
                                cy - s * 0.25f,
                                cx + s * 0.08f,
                                cy + s * 0.25f),
                        dp(2),
                        dp(2),
                        paint);
                canvas.drawLine(
                        cx - s * 0.01f,
                        cy,
                        cx + s * 0.25f,
                        cy,
                        paint);
                canvas.drawLine(
                        cx + s * 0.15f,
                        cy - s * 0.10f,
                        cx + s * 0.25f,
                        cy,
                        paint);
                canvas.drawLine(
                        cx + s * 0.15f,
                        cy + s * 0.10f,
                        cx + s * 0.25f,
                        cy,
                        paint);
            }
            else if(type == FOLDER)
            {
                // Folder silhouette: a tab on the upper left stepping down at its edge to the
                // body's top line.
                path.reset();
                path.moveTo(
                        cx - s * 0.30f,
                        cy - s * 0.20f);
                path.lineTo(
                        cx - s * 0.06f,
                        cy - s * 0.20f);
                path.lineTo(
                        cx + s * 0.02f,
                        cy - s * 0.08f);
                path.lineTo(
                        cx + s * 0.30f,
                        cy - s * 0.08f);
                path.lineTo(
                        cx + s * 0.30f,
                        cy + s * 0.22f);
                path.lineTo(
                        cx - s * 0.30f,
                        cy + s * 0.22f);
                path.close();
                canvas.drawPath(
                        path,
                        paint);
            }

            // Leaves the shared paint in fill style with butt caps at the end of each draw.
            paint.setStyle(
                    Paint.Style.FILL);
            paint.setStrokeCap(
                    Paint.Cap.BUTT);
        }
    }

    /**
     * Left-pointing chevron for the 38dp back button; its rounded background comes from round() in
     * show().
     */
    private final class BackArrowView
            extends View
    {
        private final Paint paint =
                new Paint(Paint.ANTI_ALIAS_FLAG);

        private final Path path =
                new Path();

        BackArrowView(Context context)
        {
            super(context);
        }

        @Override
        protected void onDraw(
                Canvas canvas)
        {
            super.onDraw(canvas);

            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;

            paint.setStyle(
                    Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2.4f));
            paint.setStrokeCap(
                    Paint.Cap.ROUND);
            paint.setStrokeJoin(
                    Paint.Join.ROUND);
            paint.setColor(
                    Color.rgb(25, 31, 48));

            // The chevron spans 7dp above and below centre, its point 3dp left and its ends 4dp
            // right of centre.
            path.reset();
            path.moveTo(
                    cx + dp(4),
                    cy - dp(7));
            path.lineTo(
                    cx - dp(3),
                    cy);
            path.lineTo(
                    cx + dp(4),
                    cy + dp(7));
            canvas.drawPath(path, paint);
        }
    }
}
