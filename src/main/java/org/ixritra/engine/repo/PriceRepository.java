/*
 * Answers price questions for a product id by connecting one shared BillingClient on demand,
 * running a PriceManager query on it and blocking until the query's first result arrives.
 * connect() builds the client, waits for its setup and caches it in mClient until the store
 * reports a disconnect. first() turns a missing connection and every thrown error into null. A
 * first call can block for the setup wait and then for the query wait, each bounded by
 * TIMEOUT_SECONDS.
 */
package org.ixritra.engine.repo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;

import org.ixritra.engine.IxriTraEngineBaseApplication;
import org.ixritra.engine.billing.BillingUtils;
import org.ixritra.engine.billing.PriceManager;
import org.ixritra.sdk.state.ProductPrice;
import org.ixritra.sdk.state.SubscriptionPrice;
import org.ixritra.sdk.utils.Logger;

/**
 * The store's prices, asked through PriceManager. Calls wait for the answer, so they run off the
 * main thread (a page's bridge calls do); null when the store can't tell.
 */
public class PriceRepository {
    private static final String TAG = "AS/PriceRepository";
    /**
     * Bounds both the setup wait in connect() and each price query, at 10 seconds each.
     */
    private static final long TIMEOUT_SECONDS = 10;
    private static PriceRepository sInstance;

    private BillingClient mClient;

    /**
     * Created lazily under the class lock, so all callers share one instance and therefore one
     * cached client.
     */
    public static synchronized PriceRepository getInstance() {
        if(sInstance == null) {
            sInstance = new PriceRepository();
        }
        return sInstance;
    }

    /**
     * The first list the query emits, or null when the store could not be reached or gave nothing
     * within the timeouts.
     */
    public List<SubscriptionPrice> getSubscriptionPrices(String productId) {
        return first(client -> PriceManager.getSubscriptionPrice(client, productId));
    }

    public List<ProductPrice> getProductPrices(String productId) {
        return first(client -> PriceManager.getProductPrice(client, productId));
    }

    /**
     * Any Throwable from connecting, from the query or from its timeout is logged and turned into
     * null, the same result as having no connection. That includes a TimeoutException after 10
     * seconds and the NoSuchElementException that blockingFirst throws on an empty stream.
     */
    private <T> T first(java.util.function.Function<BillingClient, Observable<T>> query) {
        try {
            BillingClient client = connect();
            return client == null ? null : query.apply(client).timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS).blockingFirst();
        }
        catch(Throwable e) {
            Logger.v(TAG, "prices: " + e.getMessage());
            return null;
        }
    }

    /**
     * Synchronized, so concurrent callers don't start setups in parallel; once a setup has
     * succeeded, later callers get the cached client.
     */
    private synchronized BillingClient connect() throws InterruptedException {
        if(mClient != null) {
            return mClient;
        }
        BillingClient client = BillingClient.newBuilder(IxriTraEngineBaseApplication.context())
                .setListener((result, purchases) -> {})
                .enablePendingPurchases(BillingUtils.pendingPurchasesParams())
                .build();
        // The setup answer arrives on another thread. The latch lets this thread wait for it, and
        // the one-element array carries its result out of the callback.
        CountDownLatch ready = new CountDownLatch(1);
        boolean[] ok = new boolean[1];
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                ok[0] = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                ready.countDown();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection drops the cache, so the next call builds and connects a new
                // client.
                mClient = null;
            }
        });
        // Only a setup that answers OK within the timeout is cached; on a timeout or an error code
        // mClient stays null and null is returned.
        if(ready.await(TIMEOUT_SECONDS, TimeUnit.SECONDS) && ok[0]) {
            mClient = client;
        }
        return mClient;
    }
}
