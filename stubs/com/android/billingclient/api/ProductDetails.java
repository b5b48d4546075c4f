/*
 * Stand-in for Play Billing (com.android.billingclient.api), which is not served here. The store
 * connects and answers every query, and nothing has been bought: purchase lists are empty.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * A product of the store, with its offers and their prices. The stand-in store lists only the
 * products that a test adds (BillingClient.addProduct).
 */
public class ProductDetails {
    /**
     * Carries only period, currency and formatted price; the library's PricingPhase also gives the
     * price in micros, the billing cycle count and the recurrence mode.
     */
    public static class PricingPhase {
        private final String mBillingPeriod;
        private final String mPriceCurrencyCode;
        private final String mFormattedPrice;

        public PricingPhase(String billingPeriod, String priceCurrencyCode, String formattedPrice) {
            mBillingPeriod = billingPeriod;
            mPriceCurrencyCode = priceCurrencyCode;
            mFormattedPrice = formattedPrice;
        }

        public String getBillingPeriod() {
            return mBillingPeriod;
        }

        public String getPriceCurrencyCode() {
            return mPriceCurrencyCode;
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> mPricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            mPricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return mPricingPhaseList;
        }
    }

    public static class SubscriptionOfferDetails {
        private final String mOfferId;
        private final String mOfferToken;
        private final PricingPhases mPricingPhases;

        public SubscriptionOfferDetails(String offerId, String offerToken, List<PricingPhase> pricingPhases) {
            mOfferId = offerId;
            mOfferToken = offerToken;
            mPricingPhases = new PricingPhases(pricingPhases);
        }

        public String getOfferId() {
            return mOfferId;
        }

        public String getOfferToken() {
            return mOfferToken;
        }

        public PricingPhases getPricingPhases() {
            return mPricingPhases;
        }
    }

    public static class OneTimePurchaseOfferDetails {
        private final String mPriceCurrencyCode;
        private final String mFormattedPrice;
        private final long mPriceAmountMicros;

        public OneTimePurchaseOfferDetails(String priceCurrencyCode, String formattedPrice, long priceAmountMicros) {
            mPriceCurrencyCode = priceCurrencyCode;
            mFormattedPrice = formattedPrice;
            mPriceAmountMicros = priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return mPriceCurrencyCode;
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }

        public long getPriceAmountMicros() {
            return mPriceAmountMicros;
        }
    }

    private final String mProductId;
    private final String mProductType;
    private final List<SubscriptionOfferDetails> mSubscriptionOfferDetails;
    private final OneTimePurchaseOfferDetails mOneTimePurchaseOfferDetails;

    /**
     * Public for tests, whereas the library builds ProductDetails from the store's answer and also
     * gives name, title and description; both offer arguments are returned as given, so pass null
     * where the store would give none.
     */
    public ProductDetails(String productId, String productType, List<SubscriptionOfferDetails> subscriptionOfferDetails,
                          OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails) {
        mProductId = productId;
        mProductType = productType;
        mSubscriptionOfferDetails = subscriptionOfferDetails;
        mOneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getProductType() {
        return mProductType;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return mSubscriptionOfferDetails;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return mOneTimePurchaseOfferDetails;
    }
}
