// Stand-in for Google Play Billing (API of billing 8.0.0): receives a product details query's answer.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult productDetailsResult);
}
