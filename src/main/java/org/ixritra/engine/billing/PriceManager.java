/*
 * Looks up localized prices for one subscription or one in-app product and delivers them through
 * an RxJava Observable that does nothing until it is subscribed. On each subscription it checks
 * that the client supports the needed features, sends an asynchronous product-details query, and
 * checks the response code, the product's presence and type, and its offers inside the callback
 * before it emits one list and completes. Each rejection path reports through onError instead. The
 * BillingClient is passed in, and neither method opens or closes its connection, so the caller
 * owns the client's lifecycle.
 */
package org.ixritra.engine.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ixritra.sdk.state.ProductPrice;
import org.ixritra.sdk.state.SubscriptionPrice;
import org.ixritra.sdk.utils.Logger;

public class PriceManager {
    private static final String TAG = "AS/PriceManager";

    /**
     * Emits one list with an entry for every pricing phase of every offer. A subscription with two
     * offers of two phases each yields four SubscriptionPrice items.
     */
    public static Observable<List<SubscriptionPrice>> getSubscriptionPrice(BillingClient client, String subscriptionId) {
        return Observable.create(emitter -> {
            // Subscription support is checked before product-details support. If either is
            // missing, no query is sent and the Observable errors at once.
            if (client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Logger.v(TAG, "getSubscriptionPrice: subs feature is not supported by client");
                // The disposed check keeps an error from reaching a subscriber that has already
                // gone; RxJava would otherwise pass it to its global error handler.
                if (!emitter.isDisposed()) {
                    emitter.onError(new Exception("subs feature is not supported"));
                }
                return;
            }

            if (client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Logger.v(TAG, "getSubscriptionPrice: product details feature is not supported by client");
                if (!emitter.isDisposed()) {
                    emitter.onError(new Exception("product details feature is not supported"));
                }
                return;
            }

            // The query asks for exactly one product, typed as a subscription.
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(subscriptionId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();

            // The callback runs later, after this subscribe lambda has returned, so the emitter is
            // captured and completed from inside it.
            client.queryProductDetailsAsync(
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(Collections.singletonList(product))
                            .build(),
                    (billingResult, result) -> {
                        // Anything thrown while reading the result is caught below and becomes
                        // onError; otherwise it would escape into the billing library's callback
                        // and never reach the subscriber.
                        try {
                            // Read before the response-code check so that the log line below can
                            // report the list size and the unfetched products even when the query
                            // fails.
                            List<ProductDetails> productDetailsList = BillingUtils.productDetailsList(result);

                            Logger.v(
                                    TAG, "getSubscriptionPrice:query:" +
                                            " subscriptionId=" + subscriptionId +
                                            " result=" + billingResult.getResponseCode() +
                                            " msg=" + billingResult.getDebugMessage() +
                                            " listSize=" + productDetailsList.size() +
                                            " unfetched=[" + BillingUtils.describeUnfetched(result) + "]"
                            );

                            // A non-OK code fails the lookup even when some details came back.
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Logger.v(TAG, "getSubscriptionPrice:query: error code " + billingResult.getResponseCode());
                                if (!emitter.isDisposed()) {
                                    emitter.onError(new Exception("query failed"));
                                }
                                return;
                            }

                            if (productDetailsList.isEmpty()) {
                                Logger.v(TAG, "getSubscriptionPrice:query: product not found");
                                if (!emitter.isDisposed()) {
                                    emitter.onError(new Exception("product not found"));
                                }
                                return;
                            }

                            // Only the first entry is used, which matches the single product that
                            // was queried.
                            ProductDetails productDetails = productDetailsList.get(0);

                            // Details whose type is not SUBS are rejected, even though the query
                            // asked for that type.
                            if (!productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                                Logger.v(TAG, "getSubscriptionPrice:query: product is not a subscription");
                                if (!emitter.isDisposed()) {
                                    emitter.onError(new Exception("product product is not a subscription"));
                                }
                                return;
                            }

                            List<ProductDetails.SubscriptionOfferDetails> offersList = productDetails.getSubscriptionOfferDetails();

                            // Null and empty offer lists are reported as separate errors, so the
                            // log can tell them apart.
                            if (offersList == null) {
                                Logger.v(TAG, "getSubscriptionPrice: null offers");
                                if (!emitter.isDisposed()) {
                                    emitter.onError(new Exception("null offers"));
                                }
                                return;
                            }

                            if (offersList.isEmpty()) {
                                Logger.v(TAG, "getSubscriptionPrice: no offers");
                                if (!emitter.isDisposed()) {
                                    emitter.onError(new Exception("no offers"));
                                }
                                return;
                            }

                            // The result is flat: each phase's entry repeats its offer's id, so
                            // entries that share an id belong to one offer. An offer with a free
                            // trial phase and a paid phase yields two entries with the same offer
                            // id.
                            List<SubscriptionPrice> subscriptionPriceList = new ArrayList<>();

                            for (ProductDetails.SubscriptionOfferDetails offer : offersList) {
                                Logger.v(TAG, "getSubscriptionPrice:offer:" +
                                        " id=" + offer.getOfferId() +
                                        " token=" + offer.getOfferToken()
                                );

                                List<ProductDetails.PricingPhase> pricingPhaseList = offer
                                        .getPricingPhases()
                                        .getPricingPhaseList();

                                // Phases are added in the order the library returns them.
                                for (ProductDetails.PricingPhase pricingPhase : pricingPhaseList) {
                                    Logger.v(TAG, "getSubscriptionPrice:pricingPhase:" +
                                            " period=" + pricingPhase.getBillingPeriod() +
                                            " currency=" + pricingPhase.getPriceCurrencyCode() +
                                            " price=" + pricingPhase.getFormattedPrice()
                                    );
                                    subscriptionPriceList.add(
                                            new SubscriptionPrice(
                                                    offer.getOfferId(),
                                                    pricingPhase.getBillingPeriod(),
                                                    pricingPhase.getPriceCurrencyCode(),
                                                    pricingPhase.getFormattedPrice()
                                            )
                                    );
                                }
                            }

                            // Exactly one value is emitted and then the stream completes, so
                            // subscribers see a single-shot request.
                            emitter.onNext(subscriptionPriceList);
                            emitter.onComplete();
                        } catch (Throwable e) {
                            // Logged with its stack trace, then forwarded to the subscriber
                            // unchanged.
                            Logger.e(TAG, "getSubscriptionPrice:error: " + e.getMessage(), e);

                            if (!emitter.isDisposed()) {
                                emitter.onError(e);
                            }
                        }
                    }
            );
        });
    }

    /**
     * Emits a one-element list with the one-time price of an in-app product, or an error if any
     * check fails. Unlike the subscription lookup, this checks only for product-details support.
     */
    public static Observable<List<ProductPrice>> getProductPrice(BillingClient client, String productId) {
        return Observable.create(emitter -> {
            if (client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Logger.v(TAG, "getProductPrice: product details feature is not supported by client");
                if (!emitter.isDisposed()) {
                    emitter.onError(new Exception("product details feature is not supported"));
                }
                return;
            }

            // Queried as INAPP, and the type check further down rejects details of any other type.
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();

            client.queryProductDetailsAsync(
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(Collections.singletonList(product))
                            .build(),
                    (billingResult, result) -> {
                        try {
                            // A null result gives an empty list here, which the emptiness check
                            // below turns into a "product not found" error once the response code
                            // is OK.
                            List<ProductDetails> productDetailsList = BillingUtils.productDetailsList(result);

                            Logger.v(
                                    TAG, "getProductPrice:query:" +
                                            " productId=" + productId +
                                            " result=" + billingResult.getResponseCode() +
                                            " msg=" + billingResult.getDebugMessage() +
                                            " listSize=" + productDetailsList.size() +
                                            " unfetched=[" + BillingUtils.describeUnfetched(result) + "]");

                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Logger.v(TAG, "getProductPrice:query: error code " + billingResult.getResponseCode());
                                if (!emitter.isDisposed()) {
                                    emitter.onError(new Exception("query failed"));
                                }
                                return;
                            }

                            if (productDetailsList.isEmpty()) {
                                Logger.v(TAG, "getProductPrice:query: product not found");
                                if (!emitter.isDisposed()) {
                                    emitter.onError(new Exception("product not found"));
                                }
                                return;
                            }

                            // Only the first entry is used, which matches the single product that
                            // was queried.
                            ProductDetails productDetails = productDetailsList.get(0);

                            if (!productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                                Logger.v(TAG, "getProductPrice:query: product is not an in-app product");
                                if (!emitter.isDisposed()) {
                                    emitter.onError(new Exception("product product is not an in-app product"));
                                }
                                return;
                            }

                            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();

                            // A product without a one-time offer is reported as an error rather
                            // than as an empty list.
                            if (oneTimePurchaseOfferDetails == null) {
                                Logger.v(TAG, "getProductPrice: null offer");
                                if (!emitter.isDisposed()) {
                                    emitter.onError(new Exception("null offer"));
                                }
                                return;
                            }

                            // This list always ends up with exactly one entry.
                            List<ProductPrice> productPriceList = new ArrayList<>();

                            Logger.v(TAG, "getProductPrice:"
                                            + " currency=" + oneTimePurchaseOfferDetails.getPriceCurrencyCode()
                                            + " price=" + oneTimePurchaseOfferDetails.getFormattedPrice()
                                    );

                            // The micros amount is the price times one million. A price of 1.99 in
                            // the listed currency arrives as 1990000 next to the formatted text.
                            productPriceList.add(new ProductPrice(
                                    oneTimePurchaseOfferDetails.getPriceCurrencyCode(),
                                    oneTimePurchaseOfferDetails.getFormattedPrice(),
                                    oneTimePurchaseOfferDetails.getPriceAmountMicros()
                            ));

                            emitter.onNext(productPriceList);
                            emitter.onComplete();
                        } catch (Throwable e) {
                            // Logged with its stack trace, then forwarded to the subscriber
                            // unchanged.
                            Logger.e(TAG, "getProductPrice:error: " + e.getMessage(), e);

                            if (!emitter.isDisposed()) {
                                emitter.onError(e);
                            }
                        }
                    }
            );
        });
    }
}
