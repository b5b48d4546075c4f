/*
 * Static helpers shared by the billing code. They build the pending-purchase settings, turn a
 * product-details query result into a list that is never null, render unfetched products and
 * billing results as log text, and build the launch parameters for a purchase flow. PriceManager
 * calls productDetailsList and describeUnfetched from its query callbacks, so a missing result
 * becomes an empty list or an empty string rather than a null.
 */
package org.ixritra.engine.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.UnfetchedProduct;

import java.util.Collections;
import java.util.List;

public final class BillingUtils {
    /**
     * Private so that this holder of static methods cannot be instantiated.
     */
    private BillingUtils() {
    }

    public static PendingPurchasesParams pendingPurchasesParams() {
        // Enables pending purchases for one-time products only; no other option is set on the
        // builder.
        return PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();
    }

    public static List<ProductDetails> productDetailsList(QueryProductDetailsResult result) {
        // A null result and a null list inside a result both fall back to an immutable empty list,
        // so callers can use size() and isEmpty() without null checks; a non-null list is returned
        // as is.
        if (result != null && result.getProductDetailsList() != null) {
            return result.getProductDetailsList();
        }
        return Collections.emptyList();
    }

    public static String describeUnfetched(QueryProductDetailsResult result) {
        if (result == null) {
            return "";
        }
        List<UnfetchedProduct> unfetchedProductList = result.getUnfetchedProductList();
        if (unfetchedProductList == null || unfetchedProductList.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (UnfetchedProduct unfetchedProduct : unfetchedProductList) {
            // A separator goes before every entry except the first. For example, two products give
            // "a/inapp/status=1, b/subs/status=2".
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(unfetchedProduct.getProductId())
                    .append('/')
                    .append(unfetchedProduct.getProductType())
                    .append("/status=")
                    .append(unfetchedProduct.getStatusCode());
        }
        return sb.toString();
    }

    // Returns null for a subscription without offers
    public static BillingFlowParams buildFlowParams(ProductDetails productDetails) {
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails);

        // A subscription needs an offer token, and the first offer in the list is chosen whatever
        // its pricing; a one-time product gets no token.
        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty()) {
                return null;
            }
            productDetailsParamsBuilder.setOfferToken(offers.get(0).getOfferToken());
        }

        return BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParamsBuilder.build()))
                .build();
    }

    /**
     * Formats any billing result for logs by joining its response code, its purchase-update
     * sub-code and its debug message.
     */
    public static String describeResult(BillingResult result) {
        return "code=" + result.getResponseCode() +
                " subCode=" + result.getOnPurchasesUpdatedSubResponseCode() +
                " msg=" + result.getDebugMessage();
    }
}
