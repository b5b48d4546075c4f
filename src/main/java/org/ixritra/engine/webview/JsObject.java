/*
 * Bridges JavaScript in a WebView page to the host app. Each @JavascriptInterface method either
 * answers a query (host version, language, TV, sign-in state, prices) or forwards an action to the
 * owning activity, its PlaybackManager, the billing delegate or the static IxriTra helpers.
 * Asynchronous results, such as sign-in, go back to the page as a JsEvent pushed through
 * sendEvent, which calls appBridge.handleEvent with the event's JSON. setTitle, close and toast
 * move their work to the main thread through ThreadManager. Methods that need a PlaybackManager
 * return false or 0, or do nothing, when the activity has none.
 */
package org.ixritra.engine.webview;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;

import java.util.List;

import org.ixritra.engine.IxriTraEngineBaseApplication;
import org.ixritra.engine.PlaybackManager;
import org.ixritra.engine.helpers.IntentHelper;
import org.ixritra.engine.privatemodules.PlaybackManagerPrivate;
import org.ixritra.engine.repo.PriceRepository;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.api.response.AuthData;
import org.ixritra.sdk.notification.BrowserIntentData;
import org.ixritra.sdk.state.ProductPrice;
import org.ixritra.sdk.state.SubscriptionPrice;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.ThreadManager;

public class JsObject extends BaseJsObject {
    private final static String TAG = "AS/WV";
    /**
     * The PlaybackManager is fetched from this activity on every call rather than cached, so each
     * method checks it for null again.
     */
    protected final WebViewActivityInterface activity;
    protected final BillingClientDelegate billingClientDelegate;

    public JsObject(WebViewActivityInterface activity, WebView webview, BillingClientDelegate billingClientDelegate) {
        super(webview);
        this.activity = activity;
        this.billingClientDelegate = billingClientDelegate;
    }

    @JavascriptInterface
    public void sendEvent(JsEvent event) {
        // The page must define appBridge.handleEvent, because the event JSON is placed inside a
        // single-quoted JavaScript string literal and run as a javascript: URL.
        webview.loadUrl(
                "javascript:appBridge.handleEvent('" +
                        event.toJson() +
                        "')");
    }

    @JavascriptInterface
    public int getHostVersionCode() {
        return IxriTra.getApplicationVersionCode();
    }

    @JavascriptInterface
    public String getHostPackageId() {
        return IxriTra.getApplicationId();
    }

    @JavascriptInterface
    public String getHostArch() {
        return IxriTra.getArch();
    }

    @JavascriptInterface
    public void setTitle(String title) {
        Log.v(TAG, "setTitle: title=" + title);

        // Null or empty titles are ignored, so the current title stays.
        if(!TextUtils.isEmpty(title)) {
            ThreadManager.getInstance().runOnMainThread(() -> {
                activity.setTitle(title);
            });
        }
    }

    @JavascriptInterface
    public void setGdprConsent(boolean value) {
        Log.v(TAG, "setGdprConsent: value=" + value);
    }

    @JavascriptInterface
    public void close() {
        Log.v(TAG, "close");
        // Finishing the activity also closes the page that made this call.
        ThreadManager.getInstance().runOnMainThread(activity::finish);
    }

    @JavascriptInterface
    public void toast(String msg) {
        Log.v(TAG, "toast");
        ThreadManager.getInstance().runOnMainThread(() -> {
            IxriTra.toast(msg);
        });
    }

    @JavascriptInterface
    public void updateAuth() {
        PlaybackManager playbackManager = activity.getPlaybackManager();
        if(playbackManager != null) {
            Log.v(TAG, "updateAuth");
            playbackManager.updateAuth();
        }
        else {
            Log.v(TAG, "updateAuth: no playback manager");
        }
    }

    @JavascriptInterface
    public void purchaseFinished() {
        activity.purchaseFinished();
    }

    @JavascriptInterface
    public void startPlayback(String infohash) {
        Log.v(TAG, "startPlayback: infohash=" + infohash);
        // Playback is started before the activity is finished, so the request is made while this
        // bridge is still alive.
        IxriTraEngineBaseApplication.startPlaybackByInfohash(infohash);
        activity.finish();
    }

    @JavascriptInterface
    public void dismissNotification() {
        activity.dismissNotification();
    }

    @JavascriptInterface
    public boolean isAndroidTV() {
        return IxriTra.isAndroidTv();
    }

    @JavascriptInterface
    public boolean canInstallPackages() {
        return IxriTra.canInstallPackages();
    }

    @JavascriptInterface
    public boolean isGoogleApiAvailable() {
        PlaybackManager pm = activity.getPlaybackManager();
        return (pm != null && pm.isGoogleApiAvailable());
    }

    @JavascriptInterface
    public String getLanguage() {
        return IxriTra.getCurrentLanguage();
    }

    @JavascriptInterface
    public String getISO3Language() {
        return IxriTra.getISO3Language();
    }

    @JavascriptInterface
    public void setLanguage(String code) {
        IxriTra.setLanguage(code);
    }

    @JavascriptInterface
    public boolean isUserSignedIn() {
        PlaybackManager pm = activity.getPlaybackManager();
        return (pm != null && pm.isUserLoggedIn());
    }

    @JavascriptInterface
    public int getAuthLevel() {
        PlaybackManager pm = activity.getPlaybackManager();
        // 0 is what the page sees when there is no PlaybackManager.
        return (pm != null ? pm.getAuthLevel() : 0);
    }

    @JavascriptInterface
    public boolean ixriTraSignIn(
            String email,
            String password,
            boolean consent) {

        PlaybackManager pm = activity.getPlaybackManager();
        if(pm == null) {
            return false;
        }

        if(TextUtils.isEmpty(email)) {
            return false;
        }

        if(TextUtils.isEmpty(password)) {
            return false;
        }

        // The builder is created before the asynchronous sign-in so that the callback can add the
        // result to it. One "auth_completed" event is sent for each accepted request, with no data
        // when authData is null.
        JsEvent.Builder builder = new JsEvent.Builder<>("auth_completed");
        pm.signInIxriTra(email, password, consent, (AuthData authData) -> {
            if(authData != null) {
                builder.data(authData);
            }

            sendEvent(builder.build());
        });

        // true only means the request was started; the outcome arrives later as the auth_completed
        // event.
        return true;
    }

    @JavascriptInterface
    public void googleSignIn() {
        PlaybackManager pm = activity.getPlaybackManager();
        if(pm != null) {
            Intent singInIntent = pm.getGoogleSignInIntent(activity.getActivity());
            if(singInIntent != null) {
                // Request code 1 identifies this sign-in result when it returns to the activity.
                activity.startActivityForResult(singInIntent, 1);
            }
        }
    }

    @JavascriptInterface
    public void startActivity(String packageName, String component, String data, String type) throws Exception {
        // A page opens only screens that any app may open, none of this app's own private ones.
        if(component != null && !activity.getActivity().getPackageManager()
                .getActivityInfo(new ComponentName(packageName, component), 0).exported) {
            // getActivityInfo throws when the component is unknown, and that exception also
            // reaches the caller, because the method declares throws Exception.
            throw new SecurityException("Not exported: " + component);
        }
        // When component is null, no exported check runs, and IntentHelper resolves the target
        // from the package, data and type alone.
        IntentHelper.startActivity(activity.getActivity(), packageName, component, Uri.parse(data), type);
    }

    @JavascriptInterface
    public void openUrlInWebView(String url) {
        Logger.v(TAG, "openUrlInWebView: url=" + url);
        BrowserIntentData data = new BrowserIntentData(url, "default");
        IntentHelper.sendBrowserIntent(activity.getActivity(), data);
    }

    @JavascriptInterface
    public boolean doPurchase(String skuType, String skuId) {
        Logger.v(TAG, "doPurchase: skuType=" + skuType + " productId=" + skuId);

        PlaybackManager playbackManager = activity.getPlaybackManager();
        if(playbackManager != null) {
            new PlaybackManagerPrivate(playbackManager);
            // Returns true whenever a PlaybackManager exists, even when the user is signed out and
            // no purchase starts; false means only that there is no manager.
            if(playbackManager.isUserAuthenticated()) {
                // The billing delegate starts the purchase flow once it is ready, so this call can
                // return before billing is connected.
                billingClientDelegate.initInAppPurchaseWhenReady(skuType, skuId);
            }
            else {
                Logger.e(TAG, "doPurchase: signed out");
            }
            return true;
        }
        else {
            return false;
        }
    }

    @JavascriptInterface
    public String getSubscriptionPrices(String productId) {
        // Returns a JSON array of the repository's prices as a string, or null for a null id or
        // when the repository has no list for it.
        if(productId == null) {
            return null;
        }
        List<SubscriptionPrice> prices = PriceRepository.getInstance().getSubscriptionPrices(productId);
        if(prices == null) {
            return null;
        }
        Gson gson = new Gson();
        return gson.toJson(prices);
    }

    @JavascriptInterface
    public String getProductPrices(String productId) {
        if(productId == null) {
            return null;
        }
        List<ProductPrice> prices = PriceRepository.getInstance().getProductPrices(productId);
        if(prices == null) {
            return null;
        }
        Gson gson = new Gson();
        return gson.toJson(prices);
    }

    @JavascriptInterface
    public void onBoardingComplete() {
    }

    @JavascriptInterface
    public boolean isDomainBlockingDetected() {
        return false;
    }
}
