/*
 * Stand-in for Play Billing (com.android.billingclient.api), which is not served here. The store
 * connects and answers every query, and nothing has been bought: purchase lists are empty.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int mResponseCode;
    private final String mDebugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        mResponseCode = responseCode;
        mDebugMessage = debugMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getDebugMessage() {
        return mDebugMessage;
    }

    public int getOnPurchasesUpdatedSubResponseCode() {
        return 0;
    }
}
