package org.ixritra.engine.webview;

import android.webkit.WebView;

/**
 * A bridge object that a page's scripts reach; it talks back through the page's web view.
 */
public class BaseJsObject {
    protected final WebView webview;

    public BaseJsObject(WebView webview) {
        this.webview = webview;
    }
}
