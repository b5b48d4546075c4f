/*
 * Implements the player's ad delegate by forwarding ad-manager calls to ContentStartPlugin and
 * using the given view as the ad container. It keeps no state beyond those two references.
 * Request, init, start and removal pass straight to the plugin with the same id, while pause,
 * resume and destroy do nothing here.
 */
package org.ixritra.engine.ads;

import android.view.View;

import java.util.List;

import org.ixritra.engine.capacitor.plugins.ContentStartPlugin;
import org.ixritra.engine.player.ImaSdkDelegateInterface;

public class ImaSdkWebDelegate implements ImaSdkDelegateInterface {
    private static final String TAG = "AS/ISD";

    private final View webView;
    private final ContentStartPlugin webViewPlugin;

    public ImaSdkWebDelegate(View webView, ContentStartPlugin webViewPlugin) {
        this.webView = webView;
        this.webViewPlugin = webViewPlugin;
    }

    /**
     * Wraps the single tag URL in an immutable one-element list for the plugin. List.of throws
     * NullPointerException if adTagUrl is null.
     */
    @Override
    public void requestAds(int requestId, String adTagUrl, float timeoutSeconds) {
        webViewPlugin.requestAds(requestId, List.of(adTagUrl));
    }

    @Override
    public void imaSdkAdsManagerInit(int id) {
        webViewPlugin.initAds(id);
    }

    @Override
    public void imaSdkAdsManagerStart(int id) {
        webViewPlugin.startAds(id);
    }

    @Override
    public void imaSdkAdsManagerPause(int id) {
    }

    @Override
    public void imaSdkAdsManagerResume(int id) {
    }

    @Override
    public void imaSdkAdsContainerShow(boolean animate) {
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void imaSdkAdsContainerHide(boolean animate) {
        // GONE, unlike INVISIBLE, also takes the view out of layout, so it occupies no space while
        // hidden.
        webView.setVisibility(View.GONE);
    }

    @Override
    public void removeAdsManager(int id, boolean clearNeeded) {
        webViewPlugin.removeAdsManager(id, clearNeeded);
    }

    @Override
    public void removeAllAdsManagers() {
        webViewPlugin.removeAllAdsManagers();
    }

    @Override
    public void destroy() {
    }
}
