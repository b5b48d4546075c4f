/*
 * Stand-in for Play Billing (com.android.billingclient.api), which is not served here. The store
 * connects and answers every query, and nothing has been bought: purchase lists are empty. It
 * lists only the products that a test adds, and it takes no payment: a purchase flow is refused.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String PRODUCT = "product";
        public static final String PRODUCT_DETAILS = "product_details";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    /**
     * Static and never cleared, so every client shares it and products added in one test remain in
     * later ones.
     */
    private static final List<ProductDetails> sProducts = new ArrayList<>();

    private boolean mConnected;

    /**
     * For tests: the store lists this product from now on.
     */
    public static void addProduct(ProductDetails product) {
        sProducts.add(product);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Calls back at once on the caller's thread, whereas the library connects asynchronously.
     */
    public void startConnection(BillingClientStateListener listener) {
        mConnected = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        mConnected = false;
    }

    /**
     * Answers OK for any feature, whereas the library reports FEATURE_NOT_SUPPORTED for features
     * the device lacks.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, "unpaid"), Collections.emptyList());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for(QueryProductDetailsParams.Product wanted : params.mProductList) {
            for(ProductDetails product : sProducts) {
                if(product.getProductId().equals(wanted.mProductId) && product.getProductType().equals(wanted.mProductType)) {
                    found.add(product);
                }
            }
        }
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "the stand-in store takes no payment");
    }
}
