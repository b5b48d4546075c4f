/*
 * Stand-in for Capacitor's Plugin (Capacitor is not served here): a native plugin whose events
 * reach the page in its web view as window events, fired through the page's window.Capacitor.
 */
package com.getcapacitor;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

public class Plugin {
    private WebView mWebView;

    /**
     * The web view whose page listens to this plugin's events.
     */
    public void load(WebView webView) {
        mWebView = webView;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        WebView webView = mWebView;
        if(webView != null) {
            String script = "window.Capacitor.triggerEvent(" + JSObject.quote(eventName) + ", 'window', " + data + ")";
            new Handler(Looper.getMainLooper()).post(() -> webView.evaluateJavascript(script, null));
        }
    }
}
