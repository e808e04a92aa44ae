// Stand-in for Google Play Billing (API of billing 8.0.0): told how a purchase screen ended.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
