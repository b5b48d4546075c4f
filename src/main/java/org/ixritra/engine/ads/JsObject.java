/*
 * Exposes host details and control calls to the ad page and relays page events to native
 * observers. Getters answer directly from IxriTra on the bridge thread. close, show and toast are
 * posted to the main thread because they touch the activity or the UI. Events the page sends are
 * pushed into a PublishSubject that subscribers reach through observeEvents.
 */
package org.ixritra.engine.ads;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.ThreadManager;

/**
 * Bridge exposed to the page as "ixritraAppHost". WebView invokes these methods on its own
 * background thread, not the main thread.
 */
public class JsObject {
    private static final String TAG = "AS/AA";

    private final AdsActivityInterface activity;
    private final WebView webview;
    /**
     * A PublishSubject delivers only events sent after a subscriber attaches; earlier events are
     * dropped. onNext runs on the bridge thread, so observers receive events there unless they
     * switch schedulers.
     */
    private final PublishSubject<String> eventSubject;

    public JsObject(AdsActivityInterface activity, WebView webview) {
        this.activity = activity;
        this.webview = webview;
        this.eventSubject = PublishSubject.create();
    }

    /**
     * Returns the subject typed as Observable, so callers can subscribe but cannot push events
     * themselves.
     */
    public Observable<String> observeEvents() {
        return eventSubject;
    }

    @JavascriptInterface
    public void sendEvent(String event) {
        Logger.v(TAG, "sendEvent: event=" + event);
        eventSubject.onNext(event);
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

    /**
     * Posted to the main thread because setResult and finish belong there. The page's value
     * becomes the activity result unchanged.
     */
    @JavascriptInterface
    public void close(int resultCode) {
        Logger.v(TAG, "close: resultCode=" + resultCode);
        ThreadManager.getInstance().runOnMainThread(() -> {
            activity.closeAds(resultCode);
        });
    }

    @JavascriptInterface
    public void show() {
        Logger.v(TAG, "show");

        ThreadManager.getInstance().runOnMainThread(() -> {
            activity.showAds();
        });
    }

    /**
     * Posted to the main thread because toasts are UI work.
     */
    @JavascriptInterface
    public void toast(String text) {
        ThreadManager.getInstance().runOnMainThread(() -> {
            IxriTra.toast(text);
        });
    }

    @JavascriptInterface
    public boolean isAndroidTV() {
        return IxriTra.isAndroidTv();
    }

    @JavascriptInterface
    public String getLanguage() {
        return IxriTra.getCurrentLanguage();
    }

    @JavascriptInterface
    public String getISO3Language() {
        return IxriTra.getISO3Language();
    }
}
