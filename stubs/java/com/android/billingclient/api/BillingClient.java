// Stand-in for Google Play Billing's client (API of billing 8.0.0). No Play services here: it connects
// at once, serves product details from its catalogue file, owns only purchases that test code added
// (OwnedPurchases), and its purchase screen ends unpaid (USER_CANCELED). Answers come on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_NOT_OWNED = 8;

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;
    private int connection;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Unlike the real client, which binds to the Play Store service, this one answers OK on the
     * main looper and never calls onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener listener) {
        int attempt = ++connection;
        main.post(() -> {
            // endConnection (or a newer startConnection) before this runs cancels this answer.
            if (attempt != connection) return;
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, "Connected to the billing stand-in"));
        });
    }

    public void endConnection() {
        connection++;
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!ready) {
            main.post(() -> listener.onProductDetailsResponse(disconnected(), new QueryProductDetailsResult(Collections.emptyList())));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = Catalogue.find(product.productId, product.productType);
            if (details != null) found.add(details);
        }
        main.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), new QueryProductDetailsResult(Collections.unmodifiableList(found))));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready) {
            main.post(() -> listener.onQueryPurchasesResponse(disconnected(), Collections.emptyList()));
            return;
        }
        // Every product of the stand-in is a one-time (in-app) product.
        List<Purchase> owned = ProductType.INAPP.equals(params.productType) ? OwnedPurchases.all() : new ArrayList<>();
        main.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    /**
     * Shows no payment: the launch itself succeeds, then the purchase listener hears that the user
     * cancelled, so nothing is ever bought through this path.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return disconnected();
        if (activity == null) return result(DEVELOPER_ERROR, "An activity is required to launch the billing flow");
        if (purchasesListener != null) {
            main.post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The stand-in purchase screen takes no payment"), null));
        }
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult answer = !ready ? disconnected()
                : OwnedPurchases.acknowledge(params.purchaseToken) ? result(BillingResponseCode.OK, "")
                : result(ITEM_NOT_OWNED, "No owned purchase has this token");
        main.post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult answer = !ready ? disconnected()
                : OwnedPurchases.consume(params.purchaseToken) ? result(BillingResponseCode.OK, "")
                : result(ITEM_NOT_OWNED, "No owned purchase has this token");
        main.post(() -> listener.onConsumeResponse(answer, params.purchaseToken));
    }

    private static BillingResult disconnected() {
        return result(SERVICE_DISCONNECTED, "The billing stand-in is not connected");
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            pendingPurchases = params != null;
            return this;
        }

        /**
         * Does nothing here; in the real library it turns on automatic reconnection of the billing
         * service.
         */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchases) throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            return new BillingClient(listener);
        }
    }
}
