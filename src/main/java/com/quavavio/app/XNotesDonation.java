/*
 * Shows a one-time donation dialog and runs the Google Play Billing work behind it. The outer
 * class builds the views, and the inner DonationBilling class connects, loads product details,
 * launches purchases and consumes finished ones. The constructor starts the connection. show()
 * builds the dialog and then asks billing for prices and owned purchases. Billing results come
 * back through updatePrices, message and onPurchaseComplete, which write into the view fields that
 * show() filled in. destroy() ends the connection and drops those views, and after that, queued
 * callbacks do nothing.
 */
package com.quavavio.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.xnotes.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class XNotesDonation {
    /**
     * Supplies the Context, theme colors, the optional paywall and the Activity used to launch the
     * purchase flow.
     */
    private final MainActivityCore core;
    /**
     * Created and connected once in the constructor, and it lives until destroy(). Each show()
     * call reuses the same connection.
     */
    private final DonationBilling billing;
    /**
     * dialog, status, prices and amountCards stay null until show() runs, and destroy() sets them
     * back to null. Billing callbacks check status and prices for null, so they can still arrive
     * when no dialog exists.
     */
    private Dialog dialog;
    private TextView status;
    /**
     * prices and amountCards are filled at the same index as PRODUCT_IDS, so index i in every
     * array refers to the same product.
     */
    private TextView[] prices;
    private View[] amountCards;

    XNotesDonation(MainActivityCore core) {
        this.core = core;
        billing = new DonationBilling(core);
        billing.connect();
    }

    /**
     * Only recovers owned purchases (reconnecting first if needed). It does not reload prices, so
     * it can run without the dialog being open.
     */
    void refreshPurchases() {
        billing.refresh();
    }

    /**
     * Closes billing first, so callbacks already queued on the main handler see closed and skip
     * their view updates. Then it releases the dialog and its views.
     */
    void destroy() {
        billing.close();
        if (dialog != null) dialog.dismiss();
        dialog = null;
        status = null;
        prices = null;
        amountCards = null;
    }

    void show() {
        // Building a Dialog on a finishing or destroyed Activity would fail, and a second tap
        // while the dialog is open must not stack a new one.
        if (core.isFinishing() || core.isDestroyed()) return;
        if (dialog != null && dialog.isShowing()) return;
        dialog = new Dialog(core);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout root = new LinearLayout(core);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(round(Color.WHITE, 20, Color.rgb(231, 233, 241), 1));
        root.setClipToOutline(true);

        LinearLayout header = new LinearLayout(core);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(17), dp(14), dp(12), dp(14));
        header.setBackgroundColor(core.primary);
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout heading = new LinearLayout(core);
        heading.setOrientation(LinearLayout.VERTICAL);
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        heading.addView(text("Support xNotes", 18, Color.WHITE, true));
        TextView subtitle = text("A small thank-you helps us keep improving the app.", 12, Color.rgb(232, 232, 255), false);
        subtitle.setPadding(0, dp(4), 0, 0);
        heading.addView(subtitle);
        TextView close = text("×", 27, Color.WHITE, false);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("Close donation window");
        header.addView(close, new LinearLayout.LayoutParams(dp(40), dp(40)));

        LinearLayout content = new LinearLayout(core);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(14), dp(12), dp(14), dp(8));
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView choose = text("Choose a one-time amount", 13, core.text, true);
        choose.setPadding(dp(2), 0, 0, dp(8));
        content.addView(choose);
        LinearLayout gridRow = new LinearLayout(core);
        gridRow.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(gridRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout bottomGridRow = new LinearLayout(core);
        bottomGridRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomParams.topMargin = dp(9);
        content.addView(bottomGridRow, bottomParams);

        // The arrays are rebuilt on every show(), so prices that arrive later write into the
        // dialog that is currently showing.
        prices = new TextView[XNotesDonation.PRODUCT_IDS.length];
        amountCards = new View[XNotesDonation.PRODUCT_IDS.length];
        // With four products, indexes 0 and 1 go in the top row and 2 and 3 in the bottom row. Odd
        // indexes get a left margin, which puts the gap between the two tiles of each row.
        for (int product = 0; product < XNotesDonation.PRODUCT_IDS.length; product++) {
            LinearLayout tile = makeAmountCard(product);
            amountCards[product] = tile;
            // Each tile starts disabled and dimmed. updatePrices enables it only after Google Play
            // returns a price for its product.
            tile.setEnabled(false);
            tile.setAlpha(.55f);
            LinearLayout targetRow = product < 2 ? gridRow : bottomGridRow;
            LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(0, dp(90), 1);
            if (product % 2 == 1) tileParams.leftMargin = dp(9);
            targetRow.addView(tile, tileParams);
            // This copies the loop index into a local, because the lambda needs a variable that no
            // longer changes.
            int index = product;
            tile.setOnClickListener(view -> startDonation(index));
        }
        TextView country = text("Prices are shown by Google Play for your region.", 11, core.muted, false);
        country.setPadding(dp(2), dp(8), 0, 0);
        content.addView(country);

        View divider = new View(core);
        divider.setBackgroundColor(Color.rgb(235, 236, 242));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        dividerParams.setMargins(dp(14), dp(7), dp(14), dp(10));
        root.addView(divider, dividerParams);

        LinearLayout proButton = new LinearLayout(core);
        proButton.setOrientation(LinearLayout.HORIZONTAL);
        proButton.setGravity(Gravity.CENTER_VERTICAL);
        proButton.setPadding(dp(13), dp(9), dp(11), dp(9));
        proButton.setBackground(round(Color.rgb(255, 250, 235), 14, Color.rgb(241, 222, 174), 1));
        LinearLayout.LayoutParams proButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        proButtonParams.setMargins(dp(14), 0, dp(14), 0);
        root.addView(proButton, proButtonParams);
        ImageView proIcon = new ImageView(core);
        proIcon.setImageResource(R.drawable.ic_google_crown_24);
        proIcon.setImageTintList(ColorStateList.valueOf(Color.rgb(173, 126, 28)));
        proButton.addView(proIcon, new LinearLayout.LayoutParams(dp(30), dp(30)));
        LinearLayout proText = new LinearLayout(core);
        proText.setOrientation(LinearLayout.VERTICAL);
        proText.setPadding(dp(10), 0, dp(6), 0);
        proButton.addView(proText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        proText.addView(text("xNotes Pro", 14, core.text, true));
        TextView proSubtitle = text("Unlock Pro features", 11, core.muted, false);
        proSubtitle.setPadding(0, dp(2), 0, 0);
        proText.addView(proSubtitle);
        proButton.addView(text("›", 23, Color.rgb(153, 111, 26), true));
        // Dismisses first so the paywall does not open underneath this dialog. If paywall is null,
        // the tap only closes the dialog.
        proButton.setOnClickListener(view -> {
            dialog.dismiss();
            if (core.paywall != null) core.paywall.show();
        });

        status = text("Loading Google Play prices…", 11, core.muted, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(12), dp(8), dp(12), dp(1));
        root.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView cancel = text("CANCEL", 13, core.primary, true);
        cancel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        cancelParams.setMargins(dp(12), dp(2), dp(12), dp(5));
        root.addView(cancel, cancelParams);
        cancel.setOnClickListener(view -> dialog.dismiss());
        close.setOnClickListener(view -> dialog.dismiss());

        ScrollView scroller = new ScrollView(core);
        scroller.setFillViewport(true);
        scroller.setClipToPadding(false);
        scroller.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(scroller);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = .56f;
            window.setAttributes(attributes);
            // The width is the screen width minus 32dp, capped at 420dp. For example, with 1080px
            // at density 3: 1080 - 96 = 984, and the cap is 1260, so the width is 984px.
            window.setLayout(Math.min(core.getResources().getDisplayMetrics().widthPixels - dp(32), dp(420)), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
        // The same width is applied again after show(), so the size still holds once the window is
        // displayed.
        if (window != null)
            window.setLayout(Math.min(core.getResources().getDisplayMetrics().widthPixels - dp(32), dp(420)), WindowManager.LayoutParams.WRAP_CONTENT);
        // Prices are fetched again on each open. refresh() also picks up purchases that were left
        // unconsumed, for example after an earlier failed consume.
        billing.queryPrices();
        billing.refresh();
    }

    /**
     * The card's price label is stored in prices[product] so updatePrices can later replace the
     * placeholder text.
     */
    private LinearLayout makeAmountCard(int product) {
        LinearLayout tile = new LinearLayout(core);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(round(Color.rgb(250, 250, 252), 15, Color.rgb(231, 233, 241), 1));
        ImageView icon = new ImageView(core);
        icon.setImageResource(AMOUNT_ICONS[product]);
        icon.setImageTintList(ColorStateList.valueOf(ACCENTS[product]));
        tile.addView(icon, new LinearLayout.LayoutParams(dp(25), dp(25)));
        TextView price = text(FALLBACK_PRICES[product], 14, core.text, true);
        price.setGravity(Gravity.CENTER);
        price.setPadding(dp(4), dp(5), dp(4), 0);
        tile.addView(price);
        prices[product] = price;
        return tile;
    }

    /**
     * Dimmed tiles are disabled, but the check is still needed: a disconnect clears the details
     * after a tile was enabled. In that case it asks for prices again and tells the user why
     * nothing opened.
     */
    private void startDonation(int product) {
        if (billing.hasProduct(product)) {
            billing.purchase(product);
        } else {
            billing.queryPrices();
            String message = billing.isReady() ? "This donation amount is not available on Google Play yet." : "Google Play is connecting. Please try again in a moment.";
            Toast.makeText(core, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A product missing from loadedPrices is shown as Unavailable, disabled and dimmed. For
     * example, with an empty map and googlePlayReady false, all four cards are dimmed and the
     * status reads "could not be loaded yet".
     */
    private void updatePrices(Map<String, String> loadedPrices, boolean googlePlayReady) {
        if (prices != null) {
            for (int product = 0; product < prices.length; product++) {
                String productId = XNotesDonation.PRODUCT_IDS[product];
                String price = loadedPrices.get(productId);
                prices[product].setText(price == null ? "Unavailable" : price);
                amountCards[product].setEnabled(price != null);
                amountCards[product].setAlpha(price == null ? .55f : 1f);
                amountCards[product].setContentDescription(price == null ? "Donation unavailable" : "Donate " + price);
            }
        }
        if (status != null) {
            boolean anyAvailable = false;
            for (String productId : XNotesDonation.PRODUCT_IDS) if (loadedPrices.containsKey(productId)) anyAvailable = true;
            // Connection failure is checked first. After that, the text depends on whether at
            // least one known product came back with a price.
            status.setText(!googlePlayReady ? "Google Play prices could not be loaded yet" : anyAvailable ? "Secure one-time purchase through Google Play" : "Donation options are not available on Google Play yet");
        }
    }

    /**
     * Called only after a successful consume. The dialog may already be closed, so the Toast is
     * the only feedback that always appears.
     */
    private void onPurchaseComplete(String message) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        Toast.makeText(core, message, Toast.LENGTH_LONG).show();
    }


    /**
     * Owns the BillingClient and its state. Each callback is moved onto the main thread through
     * ui(), so the maps, sets and flags are only touched there.
     */
    private final class DonationBilling {
        private final BillingClient client;
        /**
         * details and offers hold the same keys. queryPrices fills both together, and a disconnect
         * or a new query clears both.
         */
        private final Map<String, ProductDetails> details = new HashMap<>();
        private final Map<String, ProductDetails.OneTimePurchaseOfferDetails> offers = new HashMap<>();
        /**
         * consumingTokens holds consumes that are in progress. completedTokens holds tokens
         * already consumed in this instance, so a later purchase query does not consume them again
         * or thank the user twice.
         */
        private final Set<String> consumingTokens = new HashSet<>();
        private final Set<String> completedTokens = new HashSet<>();
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final Runnable retry = this::refresh;
        /**
         * connecting blocks a second startConnection while one is pending. purchasing blocks a
         * second billing flow until the listener or a failed launch resets it.
         */
        private boolean closed;
        private boolean connecting;
        private boolean purchasing;
        private int retries;

        DonationBilling(Activity activity) {
            client = BillingClient.newBuilder(activity.getApplicationContext())
                    .setListener((result, purchases) -> ui(() -> {
                        purchasing = false;
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) handlePurchases(purchases);
                        else purchaseError(result);
                    }))
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .enableAutoServiceReconnection()
                    .build();
        }

        /**
         * Posts the work to the main thread and drops it if close() ran in between, so no view or
         * Toast work happens after destroy.
         */
        private void ui(Runnable action) {
            mainHandler.post(() -> {
                if (!closed) action.run();
            });
        }

        boolean isReady() {
            return !closed && client.isReady();
        }

        boolean hasProduct(int product) {
            // Requires both a live connection and loaded details, because purchase() needs the
            // ProductDetails and its offer token.
            return isReady() && details.containsKey(XNotesDonation.PRODUCT_IDS[product]);
        }

        void connect() {
            // Returns early when closed, when a connection attempt is already running, or when the
            // client is already connected.
            if (closed || connecting || client.isReady()) return;
            connecting = true;
            client.startConnection(new BillingClientStateListener() {
                @Override public void onBillingSetupFinished(BillingResult result) {
                    ui(() -> {
                        connecting = false;
                        log("connect", result);
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            queryPrices();
                            // A successful connection loads prices and also recovers purchases
                            // made earlier that were never consumed.
                            queryOwnedDonations();
                        } else {
                            updatePrices(new HashMap<>(), false);
                            message("Google Play is unavailable. Close and reopen to retry.");
                            // Each failure counts toward the three retries. Each retry calls
                            // refresh(), which calls connect() again while not ready.
                            scheduleRetry();
                        }
                    });
                }
                @Override public void onBillingServiceDisconnected() {
                    ui(() -> {
                        connecting = false;
                        // Cached details are cleared here so hasProduct() stays false until prices
                        // are queried again.
                        details.clear(); offers.clear();
                        updatePrices(new HashMap<>(), false);
                        scheduleRetry();
                    });
                }
            });
        }

        void refresh() {
            if (closed) return;
            // When not ready, it only starts connecting. The OK branch of the connection callback
            // then queries owned donations.
            if (!isReady()) { connect(); return; }
            queryOwnedDonations();
        }

        void queryPrices() {
            if (closed) return;
            if (!isReady()) { connect(); return; }
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String id : XNotesDonation.PRODUCT_IDS) products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.INAPP).build());
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), (result, productResult) -> ui(() -> {
                // The maps are cleared before the response is read, so a failed query leaves no
                // products and every card becomes unavailable.
                log("products", result); details.clear(); offers.clear(); Map<String, String> prices = new HashMap<>();
                boolean ready = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (ready) for (ProductDetails product : productResult.getProductDetailsList()) {
                    // Skips any product ID the dialog has no card for, and any product with no
                    // one-time offer. Only the first offer's price and token are used.
                    if (!Arrays.asList(XNotesDonation.PRODUCT_IDS).contains(product.getProductId())) continue;
                    List<ProductDetails.OneTimePurchaseOfferDetails> productOffers = product.getOneTimePurchaseOfferDetailsList();
                    if (productOffers == null || productOffers.isEmpty()) continue;
                    ProductDetails.OneTimePurchaseOfferDetails offer = productOffers.get(0);
                    details.put(product.getProductId(), product);
                    offers.put(product.getProductId(), offer);
                    prices.put(product.getProductId(), offer.getFormattedPrice());
                }
                Log.d("XNotesDonation", "Available donation products: " + prices.keySet());
                updatePrices(prices, ready);
            }));
        }

        private void queryOwnedDonations() {
            // Has no readiness check. Its callers, refresh() and the OK branch of connect, run it
            // only after the client is ready.
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (result, purchases) -> ui(() -> {
                log("recover", result);
                // Any purchases returned that are already purchased get consumed here, which also
                // covers a consume that failed earlier.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) handlePurchases(purchases); else scheduleRetry();
            }));
        }

        void purchase(int product) {
            // A tap during a running flow does nothing. If the product is not loaded, it requests
            // prices again instead of launching.
            if (closed || purchasing) return;
            String productId = XNotesDonation.PRODUCT_IDS[product];
            if (!hasProduct(product)) { queryPrices(); return; }
            BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.get(productId)).setOfferToken(offers.get(productId).getOfferToken()).build();
            purchasing = true;
            // A non-OK result here means the flow never opened, so the listener will not fire.
            // purchasing is reset right here for that reason.
            BillingResult launch = client.launchBillingFlow(core, BillingFlowParams.newBuilder().setProductDetailsParamsList(Arrays.asList(productParams)).build());
            log("launch", launch);
            if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) { purchasing = false; purchaseError(launch); }
        }

        private void purchaseError(BillingResult result) {
            log("purchase", result);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) message("Donation cancelled.");
            else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) { message("Checking your previous donation with Google Play…"); refresh(); }
            else message("Google Play could not complete the donation. Please check Play and try again. (" + result.getResponseCode() + ")");
        }

        private void handlePurchases(List<Purchase> purchases) {
            if (purchases == null) return;
            for (Purchase purchase : purchases) {
                // Skips purchases with no products or with any product outside PRODUCT_IDS. States
                // other than PENDING and PURCHASED are ignored.
                if (purchase.getProducts().isEmpty() || !Arrays.asList(XNotesDonation.PRODUCT_IDS).containsAll(purchase.getProducts())) continue;
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) message("Donation pending. Google Play will confirm when payment completes.");
                else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) consume(purchase);
            }
        }

        private void consume(Purchase purchase) {
            String token = purchase.getPurchaseToken();
            // Set.add returns false when the token is already being consumed, so overlapping
            // purchase results start only one consume for each token.
            if (completedTokens.contains(token) || !consumingTokens.add(token)) return;
            client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), (result, ignored) -> ui(() -> {
                consumingTokens.remove(token);
                log("consume", result);
                // A successful consume resets the retry count, so a later failure again gets three
                // attempts.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) { completedTokens.add(token); retries = 0; onPurchaseComplete("Thank you for supporting xNotes!"); }
                else { message("Your donation is awaiting confirmation. We will retry automatically."); scheduleRetry(); }
            }));
        }

        // Up to three retries with a doubling delay: 2s, 4s, 8s.
        private void scheduleRetry() {
            // Stops after the third attempt until a successful consume sets retries back to 0. A
            // manual refresh() still works after that. Removing the callback first keeps at most
            // one retry waiting.
            if (closed || retries >= 3) return;
            mainHandler.removeCallbacks(retry);
            // The post-increment uses the old count for the shift: retries 0, 1 and 2 give 2000 <<
            // 0, 2000 << 1 and 2000 << 2.
            mainHandler.postDelayed(retry, (2_000L << retries++));
        }
        /**
         * Writes to the status line only while a dialog has set it. The Toast is shown in every
         * case.
         */
        private void message(String message) { if (status != null) status.setText(message); Toast.makeText(core, message, Toast.LENGTH_LONG).show(); }
        private void log(String operation, BillingResult result) { Log.d("XNotesDonation", operation + " response=" + result.getResponseCode() + " " + result.getDebugMessage()); }
        /**
         * Sets closed before removing callbacks, so ui() actions that are already queued turn into
         * no-ops and no retry runs after shutdown.
         */
        void close() { closed = true; mainHandler.removeCallbacksAndMessages(null); client.endConnection(); }
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(core);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * A strokeDp of zero or less gives a fill-only shape. The radius and stroke width are given in
     * dp and converted to pixels.
     */
    private GradientDrawable round(int color, int radius, int stroke, int strokeDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        if (strokeDp > 0) shape.setStroke(dp(strokeDp), stroke);
        return shape;
    }

    /**
     * Rounds to the nearest pixel for non-negative values. For example, at density 2.75, dp(9) =
     * 24.75 + 0.5 = 25.25, which truncates to 25.
     */
    private int dp(int value) { return (int) (value * core.getResources().getDisplayMetrics().density + .5f); }

    /**
     * AMOUNT_ICONS, ACCENTS and FALLBACK_PRICES are read at the same index as this array, so every
     * array needs at least as many entries. The card layout assumes two products per row.
     */
    private static final String[] PRODUCT_IDS = {"xnotes_donate_299", "xnotes_donate_599", "xnotes_donate_1199", "xnotes_donate_2399"};
    /**
     * Placeholders shown on the cards until the first price query returns.
     */
    private static final String[] FALLBACK_PRICES = {"…", "…", "…", "…"};
    private static final int[] AMOUNT_ICONS = {R.drawable.ic_donate_bean_24, R.drawable.ic_donate_mug_24, R.drawable.ic_donate_cup_24, R.drawable.ic_donate_bag_24};
    private static final int[] ACCENTS = {Color.rgb(105, 117, 139), Color.rgb(181, 116, 72), Color.rgb(91, 80, 255), Color.rgb(62, 137, 115)};
}
