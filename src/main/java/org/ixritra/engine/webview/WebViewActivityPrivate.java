package org.ixritra.engine.webview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import org.ixritra.engine.PlaybackManager;
import org.ixritra.engine.PlaybackManagerFragmentActivity;

/**
 * Shows the page that the intent's data names, with the app's bridge (JsObject) registered as
 * ixritraAppHost, as the ads page has it. A purchase the page starts is reported back to it as an event.
 */
public class WebViewActivityPrivate extends PlaybackManagerFragmentActivity implements WebViewActivityInterface, PurchaseListener {
    private JsObject mJsObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        mJsObject = new JsObject(this, webView, new BillingClientDelegate(this, this));
        webView.addJavascriptInterface(mJsObject, "ixritraAppHost");
        setContentView(webView);
        if(getIntent().getData() != null) {
            webView.loadUrl(getIntent().getData().toString());
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public PlaybackManager getPlaybackManager() {
        return mPlaybackManager;
    }

    /**
     * The page is done with a purchase: the account's state is read again.
     */
    @Override
    public void purchaseFinished() {
        if(mPlaybackManager != null) {
            mPlaybackManager.updateAuth();
        }
    }

    @Override
    public void dismissNotification() {
        finish();
    }

    @Override
    public void onPurchaseSuccess() {
        mJsObject.sendEvent(new JsEvent.Builder<>("purchase_success").build());
    }

    @Override
    public void onPurchaseFailed() {
        mJsObject.sendEvent(new JsEvent.Builder<>("purchase_failed").build());
    }
}
