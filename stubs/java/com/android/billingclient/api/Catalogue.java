// Stand-in for Google Play Billing: the products the stand-in sells, read once from the class path
// resource billing-catalogue.json (stubs/resources).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Catalogue {
    static final String RESOURCE = "billing-catalogue.json";
    private static List<ProductDetails> products;

    private Catalogue() {
    }

    /** The product with this id and type, or null when the catalogue has none. */
    static ProductDetails find(String productId, String productType) {
        for (ProductDetails product : products()) {
            if (product.getProductId().equals(productId) && product.productType.equals(productType)) return product;
        }
        return null;
    }

    private static synchronized List<ProductDetails> products() {
        // The catalogue is a fixed resource read once per process, whereas Play fetches product
        // details from its servers on each query.
        if (products == null) products = Collections.unmodifiableList(load());
        return products;
    }

    private static List<ProductDetails> load() {
        try (InputStream in = Catalogue.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in == null) throw new IllegalStateException(RESOURCE + " is not on the class path");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
            JSONArray items = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())).getJSONArray("products");
            List<ProductDetails> result = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String productId = item.getString("productId");
                JSONArray offerItems = item.getJSONArray("offers");
                List<ProductDetails.OneTimePurchaseOfferDetails> offers = new ArrayList<>();
                for (int j = 0; j < offerItems.length(); j++) {
                    JSONObject offer = offerItems.getJSONObject(j);
                    String offerId = offer.has("offerId") ? offer.getString("offerId") : null;
                    String optionId = offer.getString("purchaseOptionId");
                    // Offer tokens here are spelt out from the product, option and offer ids; Play
                    // returns opaque offer tokens that the app can only pass back, not build or
                    // read.
                    offers.add(new ProductDetails.OneTimePurchaseOfferDetails(
                            offerId,
                            optionId,
                            offer.getString("formattedPrice"),
                            offer.getString("priceCurrencyCode"),
                            offer.has("fullPriceMicros") ? offer.getLong("fullPriceMicros") : null,
                            offer.has("percentageDiscount") ? offer.getInt("percentageDiscount") : null,
                            offer.has("endTimeMillis") ? offer.getLong("endTimeMillis") : null,
                            "standin-offer:" + productId + ":" + optionId + (offerId == null ? "" : ":" + offerId)));
                }
                result.add(new ProductDetails(productId, item.getString("productType"), Collections.unmodifiableList(offers)));
            }
            return result;
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException("Unreadable " + RESOURCE, e);
        }
    }
}
