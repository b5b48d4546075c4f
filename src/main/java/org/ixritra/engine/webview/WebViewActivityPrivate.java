package org.ixritra.engine.webview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page that the intent's data names.
 */
public class WebViewActivityPrivate extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        if(getIntent().getData() != null) {
            webView.loadUrl(getIntent().getData().toString());
        }
    }
}
