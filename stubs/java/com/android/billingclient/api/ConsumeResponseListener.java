// Stand-in for Google Play Billing (API of billing 8.0.0): receives a consumption's answer.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
