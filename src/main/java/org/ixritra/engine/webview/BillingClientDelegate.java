/*
 * Drives one purchase as a chain of callbacks. initInAppPurchaseWhenReady builds and connects a
 * fresh BillingClient, the setup callback queries the product's details, the details callback
 * launches the store's flow, and the store later delivers the result to onPurchasesUpdated. Each
 * step that goes wrong ends in failed(), which logs and calls the listener's onPurchaseFailed.
 * Bought items are passed to handlePurchase together with the listener's two callbacks.
 * mBillingClient is shared by all these steps, so a new call replaces the client that earlier
 * callbacks read.
 */
package org.ixritra.engine.webview;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.List;

import org.ixritra.engine.IxriTraEngineBaseApplicationPrivate;
import org.ixritra.engine.PlaybackManager;
import org.ixritra.engine.billing.BillingUtils;
import org.ixritra.sdk.utils.Logger;

/**
 * Buys a product in the store for a screen: connects the billing client, finds the product, starts
 * the store's purchase flow and has what was bought validated with the engine. The screen hears
 * the outcome through its PurchaseListener.
 */
public class BillingClientDelegate {
    private static final String TAG = "AS/Billing";

    private final Activity mActivity;
    private final PurchaseListener mListener;
    /**
     * Set anew on each purchase start; the callbacks read it when they run, not when they were
     * created.
     */
    private BillingClient mBillingClient;

    public BillingClientDelegate(Activity activity, PurchaseListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * Starts the purchase once the billing client is connected.
     */
    public void initInAppPurchaseWhenReady(String skuType, String skuId) {
        // setListener routes every purchase update of this client into onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(this::onPurchasesUpdated)
                .enablePendingPurchases(BillingUtils.pendingPurchasesParams())
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // A setup error ends the purchase here, and no product query is made.
                if(result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    failed("setup: " + BillingUtils.describeResult(result));
                    return;
                }
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuId)
                        .setProductType(skuType)
                        .build();
                mBillingClient.queryProductDetailsAsync(
                        QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
                        (detailsResult, details) -> {
                            // Only the list's contents are checked, not detailsResult's code; an
                            // empty list means the id was not found for this product type.
                            if(BillingUtils.productDetailsList(details).isEmpty()) {
                                failed("product not found: " + skuId);
                                return;
                            }
                            BillingFlowParams params = BillingUtils.buildFlowParams(BillingUtils.productDetailsList(details).get(0));
                            // A null from buildFlowParams is taken as the product having no offer
                            // to buy.
                            if(params == null) {
                                failed("no offer: " + skuId);
                                return;
                            }
                            // launchBillingFlow only opens the store's screen, so an OK here is
                            // not a purchase; the outcome arrives later in onPurchasesUpdated.
                            BillingResult flowResult = mBillingClient.launchBillingFlow(mActivity, params);
                            if(flowResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                failed("flow: " + BillingUtils.describeResult(flowResult));
                            }
                        });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged, and no reconnect is made.
                Logger.v(TAG, "billing: disconnected");
            }
        });
    }

    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A cancel or error code, or an OK with no purchase list, counts as one failure for the
        // whole update.
        if(result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            failed("purchase: " + BillingUtils.describeResult(result));
            return;
        }
        // getInstance may give null, and handlePurchase then receives a null engine API.
        PlaybackManager pm = PlaybackManager.getInstance();
        // Each purchase is handled on its own, so an update holding two purchases can call the
        // listener twice.
        for(Purchase purchase : purchases) {
            IxriTraEngineBaseApplicationPrivate.handlePurchase(pm != null ? pm.getEngineApi() : null, mBillingClient, purchase, true,
                    mListener::onPurchaseSuccess, mListener::onPurchaseFailed, true);
        }
    }

    /**
     * Every failure path in this class ends here, so the listener hears one onPurchaseFailed for
     * each failed step.
     */
    private void failed(String reason) {
        Logger.e(TAG, "purchase failed: " + reason);
        mListener.onPurchaseFailed();
    }
}
