/*
 * Callback pair through which a purchase reports success or failure.
 */
package org.ixritra.engine.webview;

public interface PurchaseListener {
    void onPurchaseSuccess();
    void onPurchaseFailed();
}
