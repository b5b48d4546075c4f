/*
 * Stand-in for Play Billing (com.android.billingclient.api), which is not served here. The store
 * connects and answers every query, and nothing has been bought: purchase lists are empty.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * A purchase; the stand-in store has none to hand out.
 */
public abstract class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public abstract List<String> getProducts();
    public abstract int getPurchaseState();
    public abstract long getPurchaseTime();
    public abstract String getPurchaseToken();
    public abstract String getOrderId();
    public abstract boolean isAcknowledged();
}
