/*
 * Adds Firebase Analytics logging and a Google Play Billing maintenance cycle to the engine
 * application singleton. doInternalMaintain stores the engine API and calls queryInAppProducts,
 * but only when the user's auth level is above zero. queryInAppProducts creates and connects a
 * BillingClient on first use, then runs again from the setup listener. It queries subscriptions
 * first, then one-time purchases, and passes each list to checkPurchaseList. An unacknowledged
 * single-product purchase goes to handlePurchase, which validates it with the server, acknowledges
 * it with Play and caches its token. A failure sets a static flag that shortens the maintenance
 * interval and broadcasts a maintenance request. Billing shuts down after the in-app pass, and
 * each shutdown also clears mEngineApi, so every cycle must start from doInternalMaintain.
 */
package org.ixritra.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.ixritra.engine.billing.BillingUtils;
import org.ixritra.engine.python.PyEmbedded;
import org.ixritra.engine.ui.auth.LoginActivityPrivate;
import org.ixritra.engine.webview.WebViewActivityPrivate;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.api.response.ValidateInAppPurchaseResponse;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.AndroidConfig;
import org.ixritra.sdk.events.AppEvent;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.MiscUtils;
import org.ixritra.sdk.utils.ThreadManager;

/**
 * Only initialize creates an instance. The billing client, engine API and pending flag belong to
 * that instance, while the token cache and the failure flag are static.
 */
public class IxriTraEngineBaseApplicationPrivate extends IxriTraEngineBaseApplication {
    private final static String TAG = "AS/App";

    /**
     * Holds purchase tokens that the server has validated, in memory for the life of the process.
     * It is consulted only when the config enables use_acknowledged_purchase_cache.
     */
    private final static Set<String> sAcknowledgedPurchases = new HashSet<>();

    /**
     * Set by notifyPurchaseFailed and cleared at the start of every checkPurchaseList. It chooses
     * between the 1-minute and 15-minute maintenance intervals.
     */
    private static boolean sGotFailedPurchases = false;

    /**
     * Non-null once a connection has been started. A disconnect or shutdown sets it back to null,
     * and the next queryInAppProducts then builds a new client.
     */
    private BillingClient mBillingClient = null;
    private EngineApi mEngineApi = null;
    /**
     * Carries a notifySuccess request across the asynchronous connection setup. Requests are ORed,
     * so a true request survives several calls made before setup finishes.
     */
    private boolean mPendingNotifySuccess = false;

    /**
     * No-op listener: purchases are found only by the periodic queries below.
     */
    private final PurchasesUpdatedListener mPurchasesUpdatedListener = (billingResult, purchases) -> {};

    private final BillingClientStateListener mBillingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // A null client here means a shutdown or disconnect happened before setup completed,
            // so there is nothing to query.
            if(mBillingClient == null) {
                Logger.v(TAG, "billing: stopped when ready");
                return;
            }

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // If setup fails or subscriptions are unsupported, no query runs and
                // mPendingNotifySuccess stays set. The client stays non-null, so the next
                // queryInAppProducts queries straight away.
                if(mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Logger.v(TAG, "billing: client ready");
                    // The pending flag is read and cleared before the query, so a success
                    // notification is requested only once.
                    boolean notifySuccess = mPendingNotifySuccess;
                    mPendingNotifySuccess = false;
                    queryInAppProducts(notifySuccess);
                }
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            Logger.v(TAG, "billing: client disconnected");
            // Dropping the reference makes the next queryInAppProducts build and connect a new
            // client.
            mBillingClient = null;
        }
    };

    protected IxriTraEngineBaseApplicationPrivate(Context context) {
        super(context);

        Logger.i(TAG, "init:pb", true);

        // Gets the analytics instance once at startup and does not keep it.
        FirebaseAnalytics.getInstance(context());

        // Base apps skip the embedded ABI lookup. A link error becomes part of the log line
        // instead of aborting construction.
        String compiledAbi;
        try {
            if(IxriTra.isBaseApp()) {
                compiledAbi = "base";
            }
            else {
                compiledAbi = PyEmbedded.getCompiledABI();
            }
        }
        catch(UnsatisfiedLinkError e) {
            compiledAbi = "[error: " + e.getMessage() + "]";
        }
        String supportedAbis;
        try {
            supportedAbis = TextUtils.join(",", Build.SUPPORTED_ABIS);
        }
        catch (Exception e) {
            supportedAbis = "[error: " + e.getMessage() + "]";
        }

        Log.d(TAG, "id=" + IxriTra.getApplicationId()
                + " build=" + IxriTra.getStringAppMetadata("arch")
                + " compiled=" + compiledAbi
                + " supported=" + supportedAbis);

        // Registers the private activity variants, so the base application opens these classes.
        setWebViewActivityClass(WebViewActivityPrivate.class);
        setLoginActivityClass(LoginActivityPrivate.class);
        setResolverActivityClass(ResolverActivity.class);
    }

    /**
     * Only the first call creates the singleton; later calls ignore their context.
     */
    public static void initialize(Context context) {
        if(sInstance == null) {
            sInstance = new IxriTraEngineBaseApplicationPrivate(context);
        }
    }

    @Override
    public void logEvent(String name, Bundle bundle) {
        super.logEvent(name, bundle);
        FirebaseAnalytics.getInstance(context()).logEvent(name, bundle);
    }

    /**
     * At most one of onSuccess and onFailure runs, and either may be null. Neither runs for a
     * multi-product purchase. The server callbacks run asynchronously after this method returns.
     */
    public static void handlePurchase(EngineApi engineApi, BillingClient billingClient, Purchase purchase, boolean showNotifications,
                                      Runnable onSuccess, Runnable onFailure, boolean notifySuccess) {
        // Acknowledge the purchase if it hasn't already been acknowledged.
        String skuList = MiscUtils.dump(purchase.getProducts().toArray(new String[0]));

        Log.v(TAG, "billing:handlePurchase: sku=" + skuList
                + " purchaseTime=" + purchase.getPurchaseTime()
                + " orderId=" + purchase.getOrderId()
                + " state=" + purchase.getPurchaseState()
                + " ack(goo)=" + purchase.isAcknowledged()
                + " ack(ace)=" + isPurchaseAcknowledged(purchase)
                + " notifySuccess=" + notifySuccess
        );

        // A purchase that is not in the PURCHASED state is not validated, but it is reported as
        // success so the caller continues.
        if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Logger.v(TAG, "handlePurchase: skip: state=" + purchase.getPurchaseState());
            if(onSuccess != null) {
                onSuccess.run();
            }
            return;
        }

        if(purchase.getProducts().size() != 1) {
            Logger.e(TAG, "handlePurchase: multiple skus are not supported");
            return;
        }

        String sku = purchase.getProducts().get(0);

        // Records the product and purchase time before the acknowledgement check, so
        // already-handled purchases also refresh the local package info.
        PlaybackManager pm = PlaybackManager.getInstance();
        if(pm != null) {
            pm.setLocalPackageInfo(sku, purchase.getPurchaseTime());
        }

        // check if not acknowledged yet
        if (isPurchaseAcknowledged(purchase)) {
            // This path is reached only when the token cache is enabled and already holds this
            // token.
            Logger.v(TAG, "handlePurchase: skip acknowledged");
            if(onSuccess != null) {
                onSuccess.run();
            }
            return;
        }

        // Without an engine API the purchase cannot be validated. It is treated as a failure,
        // which switches maintenance to the 1-minute retry.
        if(engineApi == null) {
            Logger.v(TAG, "handlePurchase: missing engine api controller");
            if(onFailure != null) {
                onFailure.run();
            }
            notifyPurchaseFailed();
            return;
        }

        // The server checks the sku and token first. Only STATUS_OK leads to acknowledging the
        // purchase with Play.
        engineApi.validateInAppPurchase(sku, purchase.getPurchaseToken(), new Callback<ValidateInAppPurchaseResponse>() {
            @Override
            public void onSuccess(ValidateInAppPurchaseResponse result) {
                if(result.status == EngineApi.STATUS_OK) {
                    // The token is cached before the Play acknowledgement returns. The cache
                    // therefore skips this purchase even if that call fails, because its result is
                    // only logged.
                    acknowledgePurchase(purchase);

                    AcknowledgePurchaseParams.Builder acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder();
                    acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
                    // With a null billing client, only the local cache marks the purchase as
                    // acknowledged.
                    if (billingClient != null) {
                        billingClient.acknowledgePurchase(
                                acknowledgePurchaseParams.build(),
                                billingResult -> Logger.v(TAG,
                                        "billing: purchase ack result:"
                                                + " skuList=" + skuList
                                                + " result=" + billingResult.getDebugMessage())
                        );
                    }
                    Logger.v(TAG,"billing: successful purchase: skuList=" + skuList);
                    if(showNotifications) {
                        IxriTra.toast("Successful purchase");
                    }
                    if(onSuccess != null) {
                        onSuccess.run();
                    }

                    // force refresh auth
                    AppEvent event = AppEvent.create("refresh-auth");
                    event.getParameters().putBoolean("forceRefresh", true);
                    IxriTra.publishAppEvent(event);

                    // Published only when the request chain from doInternalMaintain asked for it.
                    if(notifySuccess) {
                        IxriTra.publishAppEvent(AppEvent.create("notify-purchase-success"));
                    }
                }
                else {
                    Logger.e(TAG, "billing: failed to validate purchase:"
                            + " skuList=" + skuList
                            + " status=" + result.status
                            + " err=" + result.error);
                    if(showNotifications) {
                        IxriTra.toast("Purchase failed");
                    }
                    if(onFailure != null) {
                        onFailure.run();
                    }
                    // Every failure path ends here, which also starts a maintenance run right
                    // away.
                    notifyPurchaseFailed();
                }
            }

            @Override
            public void onError(String errMsg) {
                Logger.e(TAG, "billing: failed to validate purchase: " + errMsg);
                if(showNotifications) {
                    IxriTra.toast("Purchase failed");
                }
                if(onFailure != null) {
                    onFailure.run();
                }
                notifyPurchaseFailed();
            }
        });
    }

    /**
     * Sets the flag that shortens the interval and broadcasts do_internal_maintain through
     * LocalBroadcastManager to request an immediate run.
     */
    private static void notifyPurchaseFailed() {
        sGotFailedPurchases = true;
        LocalBroadcastManager.getInstance(context())
                .sendBroadcast(new Intent("do_internal_maintain"));
    }

    @Override
    public long internalMaintainInterval() {
        // Normally check for purchases every 15 minutes.
        if(sGotFailedPurchases) {
            // retry failed purchases once per 1 minute.
            return 1L * 60L * 1000L;
        }
        else {
            return 15L * 60L * 1000L;
        }
    }

    /**
     * Only starts the connection; the query runs later from onBillingSetupFinished.
     */
    private void initBilling() {
        Logger.v(TAG, "billing: init");

        // Already initialized
        if(mBillingClient != null) {
            return;
        }

        // Setup billing client
        mBillingClient = BillingClient.newBuilder(context())
                .setListener(mPurchasesUpdatedListener)
                .enablePendingPurchases(BillingUtils.pendingPurchasesParams())
                .build();

        mBillingClient.startConnection(mBillingClientStateListener);
    }

    /**
     * Called from doInternalMaintain and from the setup listener. For example, a maintain call
     * with notifySuccess true and no client stores true, connects, and after setup calls this
     * method again with true.
     */
    private void queryInAppProducts(boolean notifySuccess) {
        if(mBillingClient == null) {
            Logger.v(TAG, "queryInAppProducts: init billing, defer notifySuccess=" + notifySuccess);
            mPendingNotifySuccess = mPendingNotifySuccess || notifySuccess;
            initBilling();
            return;
        }

        // A shutdown clears mEngineApi, so a query without a fresh doInternalMaintain ends billing
        // instead.
        if(mEngineApi == null) {
            Logger.v(TAG, "queryInAppProducts: missing engine api");
            shutdownBilling();
            return;
        }

        // Subscriptions are checked with shutdownOnFinish false, because the in-app pass still
        // follows.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        mBillingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) -> {
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                checkPurchaseList(BillingClient.ProductType.SUBS, purchases, false, notifySuccess);
            }
            else {
                // A failed subscriptions query is only logged; the in-app query still runs if the
                // client is still set.
                Log.w(TAG, "Failed to get list of subscriptions: code=" + billingResult.getResponseCode());
            }

            // Query one-time purchases when subscriptions query is finished.
            if(mBillingClient != null) {
                QueryPurchasesParams inAppParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                mBillingClient.queryPurchasesAsync(inAppParams, (billingResult1, purchases1) -> {
                    if(billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The in-app pass is the last one, so it is the pass that ends the
                        // connection.
                        checkPurchaseList(BillingClient.ProductType.INAPP, purchases1, true, notifySuccess);
                    }
                    else {
                        Log.w(TAG, "Failed to get list of in-app purchases: code=" + billingResult1.getResponseCode());
                        // A failed in-app query shuts down immediately rather than after the
                        // delay.
                        shutdownBilling();
                    }
                });
            }
        });
    }

    /**
     * Handles at most one purchase per call: it returns after handing the first unacknowledged
     * single-product purchase to handlePurchase. Any remaining purchases wait for a later
     * maintenance run.
     */
    private void checkPurchaseList(String productType, List<Purchase> purchases, boolean shutdownOnFinish, boolean notifySuccess) {
        // Cleared before processing; a failed handlePurchase sets it again.
        sGotFailedPurchases = false;

        Logger.v(TAG, "billing:checkPurchaseList:"
                + " productType=" + productType
                + " count=" + purchases.size()
                + " shutdownOnFinish=" + shutdownOnFinish);

        for(Purchase purchase : purchases) {
            // The age is used only in the log line below.
            long packageAge = System.currentTimeMillis() - purchase.getPurchaseTime();
            Logger.i(TAG, "billing:checkPurchaseList:"
                    + " skus=" + MiscUtils.dump(purchase.getProducts().toArray(new String[0]))
                    + " state=" + purchase.getPurchaseState()
                    + " age=" + packageAge
                    + " ack(goo)=" + purchase.isAcknowledged()
                    + " ack(ace)=" + isPurchaseAcknowledged(purchase));
            if(purchase.getProducts().size() != 1) {
                Logger.e(TAG, "billing:checkPurchaseList: multiple skus are not supported");
                continue;
            }
            // With the cache disabled this never skips, so the first single-product purchase is
            // validated again on every run.
            if(isPurchaseAcknowledged(purchase)) {
                continue;
            }
            String sku = purchase.getProducts().get(0);

            if(sku != null) {
                // try to auto-acknowledge this purchase
                handlePurchase(mEngineApi,
                        mBillingClient,
                        purchase,
                        false,
                        () -> {
                            // After a successful validation, the playback manager refreshes its
                            // auth state.
                            PlaybackManager pm = PlaybackManager.getInstance();
                            if(pm != null) {
                                pm.updateAuth();
                            }
                            if(shutdownOnFinish) {
                                shutdownBillingDelayed();
                            }
                        },
                        () -> {
                            Logger.e(TAG, "billing:checkPurchaseList: handlePurchase failed");
                            if(shutdownOnFinish) {
                                shutdownBillingDelayed();
                            }
                        },
                        notifySuccess);
                // The loop stops here, so the shutdown after it is skipped and the callbacks shut
                // billing down instead. A pending purchase also ends the pass, because
                // handlePurchase reports it as success.
                return;
            }
        }

        // Reached when no purchase needed handling, including when the list is empty.
        if(shutdownOnFinish) {
            shutdownBillingDelayed();
        }
    }

    private void shutdownBillingDelayed() {
        // Used after purchase handling. Query failures and a missing engine API use the immediate
        // shutdownBilling instead.
        Logger.v(TAG, "billing:shutdownBillingDelayed: delay=2000");
        ThreadManager.getInstance().postOnMainThread(this::shutdownBilling, 2000L);
    }

    private void shutdownBilling() {
        // Can be called repeatedly. Clearing mEngineApi means billing restarts only through
        // doInternalMaintain.
        Logger.v(TAG, "billing:shutdownBilling");
        if(mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        mEngineApi = null;
    }

    @Override
    public void doInternalMaintain(IxriTraManagerImpl am, boolean notifySuccess) {
        // Billing runs only for users with an auth level above zero. Any Throwable is logged and
        // not rethrown.
        try {
            EngineApi engineApi = am.getEngineApi();
            if (engineApi == null) {
                Logger.v(TAG, "doInternalMaintain: missing engine api");
                return;
            }

            if(am.getAuthLevel() > 0) {
                // Must be stored before the query, which shuts billing down if it finds the engine
                // API null.
                mEngineApi = engineApi;
                queryInAppProducts(notifySuccess);
            }
        } catch(Throwable e) {
            Logger.e(TAG, "doInternalMaintain:error: " + e.getMessage(), e);
        }
    }

    private static void acknowledgePurchase(Purchase purchase) {
        // Updates only the local token cache; the Play acknowledgement is sent separately in
        // handlePurchase.
        Logger.v(TAG, "acknowledgePurchase");
        sAcknowledgedPurchases.add(purchase.getPurchaseToken());
    }

    private static boolean isPurchaseAcknowledged(Purchase purchase) {
        // Returns true only if the playback manager and its config exist, the cache flag is on,
        // and the token is in the cache. Play's own isAcknowledged value is only logged.
        PlaybackManager pm = PlaybackManager.getInstance();
        if (pm != null) {
            AndroidConfig config = pm.getConfig();
            if (config != null && config.use_acknowledged_purchase_cache) {
                return sAcknowledgedPurchases.contains(purchase.getPurchaseToken());
            }
        }

        return false;
    }
}
