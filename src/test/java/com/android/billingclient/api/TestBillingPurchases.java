package com.android.billingclient.api;

/**
 * Test-only way to give the billing stand-in (stubs/) an owned purchase. The store is static, so
 * call clear() before each test that relies on it.
 */
public final class TestBillingPurchases {
    private TestBillingPurchases() {
    }

    /** Adds a completed (PURCHASED, not yet acknowledged) purchase of the product; returns its token. */
    public static String addPurchase(String productId) {
        return OwnedPurchases.add(productId, Purchase.PurchaseState.PURCHASED);
    }

    /** Adds a purchase whose payment is still PENDING; returns its token. */
    public static String addPendingPurchase(String productId) {
        return OwnedPurchases.add(productId, Purchase.PurchaseState.PENDING);
    }

    /** True while a purchase of the product is owned (not consumed). */
    public static boolean isOwned(String productId) {
        for (Purchase purchase : OwnedPurchases.all()) if (purchase.getProducts().contains(productId)) return true;
        return false;
    }

    /** True when an owned purchase of the product has been acknowledged. */
    public static boolean isAcknowledged(String productId) {
        for (Purchase purchase : OwnedPurchases.all())
            if (purchase.getProducts().contains(productId) && purchase.isAcknowledged()) return true;
        return false;
    }

    public static void clear() {
        OwnedPurchases.clear();
    }
}
