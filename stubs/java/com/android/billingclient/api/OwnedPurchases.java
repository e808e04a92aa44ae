// Stand-in for Google Play Billing: the purchases the stand-in owns. Package-private on purpose:
// nothing in the app can add one; only test code in this package can (TestBillingPurchases).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

final class OwnedPurchases {
    private static final List<Purchase> OWNED = new ArrayList<>();
    private static int serial;

    private OwnedPurchases() {
    }

    /** Adds a purchase of one product in the given state and returns its token. */
    static synchronized String add(String productId, int state) {
        String token = "standin-purchase-" + (++serial) + "-" + productId;
        OWNED.add(new Purchase(productId, token, state, false));
        return token;
    }

    static synchronized List<Purchase> all() {
        return new ArrayList<>(OWNED);
    }

    /** Marks the purchase acknowledged; false when no owned purchase has this token. */
    static synchronized boolean acknowledge(String token) {
        for (int i = 0; i < OWNED.size(); i++) {
            Purchase purchase = OWNED.get(i);
            if (!purchase.getPurchaseToken().equals(token)) continue;
            OWNED.set(i, new Purchase(purchase.getProducts().get(0), token, purchase.getPurchaseState(), true));
            return true;
        }
        return false;
    }

    /** Removes the purchase; false when no owned purchase has this token. */
    static synchronized boolean consume(String token) {
        return OWNED.removeIf(purchase -> purchase.getPurchaseToken().equals(token));
    }

    static synchronized void clear() {
        OWNED.clear();
    }
}
