/*
 * Hosts an ad page in a full-screen activity. onCreate inflates the layout, configures the
 * WebView, registers the JavaScript bridge and then loads the URL passed as the "url" extra. From
 * there the page drives the activity through JsObject, which calls showAds and closeAds back on
 * the main thread. closeAds sets the activity result and finishes.
 */
package org.ixritra.engine.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.ixritra.engine.R;
import org.ixritra.engine.webview.RenderProcessGone;
import org.ixritra.resolver.CustomNetworkHandler;
import org.ixritra.resolver.Resolver;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.utils.Logger;

public class AdsActivity extends Activity implements AdsActivityInterface {
    private static final String TAG = "AS/AA";

    private WebView webView;
    private JsObject jsObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflating a layout that holds a WebView can fail at runtime. Any Throwable ends the
        // activity with error result 4 instead of crashing, and the return skips setup that would
        // otherwise touch a null webView.
        try {
            setContentView(R.layout.ads_activity);
        }
        catch (Throwable e) {
            Logger.e(TAG, "Failed to create activity", e);
            exitError("init_activity_failed");
            return;
        }

        webView = findViewById(R.id.webview);

        setupWebView();
        initJavascriptInterface();

        loadAds();
    }

    private void setupWebView() {
        // Copies page console output to logcat as "message at source:line". Returning true marks
        // the message as handled.
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                StringBuilder sb = new StringBuilder();

                sb.append(consoleMessage.message());
                sb.append(" at ");
                sb.append(consoleMessage.sourceId());
                sb.append(":");
                sb.append(consoleMessage.lineNumber());

                Log.v(TAG + "/Console", sb.toString());
                return true;
            }
        };
        webView.setWebChromeClient(webChromeClient);

        WebSettings settings = webView.getSettings();
        // Keeps the WebView's default agent and appends the SDK suffix after a space, so page
        // requests carry both.
        String userAgent = settings.getUserAgentString() + " " + IxriTra.getUserAgentSuffix();
        Logger.v(TAG, "startNavigation: userAgent=" + userAgent);

        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString(userAgent);

        webView.setWebViewClient(new WebViewClient() {
            // Returning true tells WebView the app has handled the lost renderer. The dead view
            // goes to RenderProcessGone.discard and the activity finishes, since that WebView
            // cannot render again.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                RenderProcessGone.discard(TAG, view, detail);
                finish();
                return true;
            }

            // Every navigation the page starts is handed to an external handler through
            // ACTION_VIEW. Returning true blocks it inside the WebView, so only the initial
            // loadUrl content renders here. If no handler exists, the failure is only logged.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    startActivity(browserIntent);
                }
                catch (Throwable e) {
                    Logger.e(TAG, "Failed to open URL in an external browser: " + e.getMessage());
                }
                return true;
            }

            // Requests to hosts the Resolver knows are served by CustomNetworkHandler, but only
            // when custom resolution is enabled for WebView. Returning null lets WebView fetch
            // normally, which is also the outcome for a null request or any exception.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                try {
                    if (request != null) {
                        String host = request.getUrl().getHost();
                        Resolver resolver = Resolver.getInstance(AdsActivity.this);

                        if (resolver.useCustomResolverForWebView() && resolver.has(host)) {
                            return CustomNetworkHandler.handle(AdsActivity.this, request, false);
                        }
                    }
                } catch (Throwable t) {
                    // Ignore
                }
                return null;
            }
        });
    }

    /**
     * Must run before loadUrl, because an injected object becomes visible only to pages loaded
     * after it is registered.
     */
    protected void initJavascriptInterface() {
        jsObject = new JsObject(this, webView);
        webView.addJavascriptInterface(jsObject, "ixritraAppHost");
    }

    private void loadAds() {
        Intent intent = getIntent();
        if (intent == null) {
            exitError("no_intent");
            return;
        }

        // A missing or empty "url" extra ends the activity with an error instead of loading a
        // blank page.
        String vastTagUrl = intent.getStringExtra("url");
        if (TextUtils.isEmpty(vastTagUrl)) {
            exitError("empty_url");
            return;
        }

        webView.loadUrl(vastTagUrl);
    }

    /**
     * Each setup failure logs its reason and finishes with result code 4.
     */
    private void exitError(String error) {
        Logger.e(TAG, "error: " + error);
        closeAds(4);
    }

    /**
     * Called on the main thread through JsObject.show. It sets the WebView's start margin to 0 and
     * requests a layout pass so the new margin takes effect; the decor size is only logged. The
     * cast requires the parent to supply margin-capable layout params.
     */
    @Override
    public void showAds() {
        View decorView = getWindow().getDecorView();
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        layoutParams.setMarginStart(0);

        Logger.v(TAG, "show: w=" + decorView.getWidth() + " h=" + decorView.getHeight());

        webView.requestLayout();
    }

    /**
     * The result code comes either from the page through the bridge or from exitError.
     */
    @Override
    public void closeAds(int resultCode) {
        setResult(resultCode);
        finish();
    }

    /**
     * The empty body keeps the back key from finishing the activity. It then closes only through
     * closeAds or a lost render process.
     */
    @Override
    public void onBackPressed() {
    }
}
