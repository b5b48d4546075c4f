/*
 * Stand-in for Play Billing (com.android.billingclient.api), which is not served here. The store
 * connects and answers every query, and nothing has been bought: purchase lists are empty.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * A product of the store; the stand-in store lists none.
 */
public abstract class ProductDetails {
    public abstract static class SubscriptionOfferDetails {
        public abstract String getOfferToken();
    }

    public abstract String getProductType();
    public abstract List<SubscriptionOfferDetails> getSubscriptionOfferDetails();
}
