// Stand-in for Google Play Billing (API of billing 8.0.0): a product of the stand-in's catalogue
// (stubs/resources/billing-catalogue.json) with its one-time offers.
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
    private final String productId;
    /**
     * Play exposes the type through a public getProductType(), along with the name, title and
     * description; this stub has none of these, so app code cannot call them.
     */
    final String productType;
    private final List<OneTimePurchaseOfferDetails> offers;

    ProductDetails(String productId, String productType, List<OneTimePurchaseOfferDetails> offers) {
        this.productId = productId;
        this.productType = productType;
        this.offers = offers;
    }

    public String getProductId() {
        return productId;
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return offers;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String offerId;
        private final String purchaseOptionId;
        /**
         * Play's offer details also give the price in micros through getPriceAmountMicros(), which
         * this stub leaves out; only the formatted text and the currency code are here.
         */
        private final String formattedPrice;
        private final String priceCurrencyCode;
        private final Long fullPriceMicros;
        private final DiscountDisplayInfo discountDisplayInfo;
        private final ValidTimeWindow validTimeWindow;
        private final String offerToken;

        OneTimePurchaseOfferDetails(String offerId, String purchaseOptionId, String formattedPrice, String priceCurrencyCode,
                                    Long fullPriceMicros, Integer percentageDiscount, Long endTimeMillis, String offerToken) {
            this.offerId = offerId;
            this.purchaseOptionId = purchaseOptionId;
            this.formattedPrice = formattedPrice;
            this.priceCurrencyCode = priceCurrencyCode;
            this.fullPriceMicros = fullPriceMicros;
            this.discountDisplayInfo = percentageDiscount == null ? null : new DiscountDisplayInfo(percentageDiscount);
            this.validTimeWindow = endTimeMillis == null ? null : new ValidTimeWindow(endTimeMillis);
            this.offerToken = offerToken;
        }

        /** Null for the purchase option's base offer. */
        public String getOfferId() {
            return offerId;
        }

        public String getPurchaseOptionId() {
            return purchaseOptionId;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        /** Null when the offer is not discounted. */
        public Long getFullPriceMicros() {
            return fullPriceMicros;
        }

        /** Null when the offer is not discounted. */
        public DiscountDisplayInfo getDiscountDisplayInfo() {
            return discountDisplayInfo;
        }

        /** Null when the offer has no end. */
        public ValidTimeWindow getValidTimeWindow() {
            return validTimeWindow;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public static final class DiscountDisplayInfo {
            private final Integer percentageDiscount;

            DiscountDisplayInfo(Integer percentageDiscount) {
                this.percentageDiscount = percentageDiscount;
            }

            public Integer getPercentageDiscount() {
                return percentageDiscount;
            }
        }

        public static final class ValidTimeWindow {
            private final Long endTimeMillis;

            ValidTimeWindow(Long endTimeMillis) {
                this.endTimeMillis = endTimeMillis;
            }

            public Long getEndTimeMillis() {
                return endTimeMillis;
            }
        }
    }
}
