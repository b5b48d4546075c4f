/*
 * Stand-in for Play Billing (com.android.billingclient.api), which is not served here. The store
 * connects and answers every query, and nothing has been bought: purchase lists are empty.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    public static class Builder {
        public Builder setPurchaseToken(String token) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
