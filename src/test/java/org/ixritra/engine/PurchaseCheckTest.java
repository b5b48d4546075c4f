/*
 * Checks that a running engine's refusals reach the sign-in bridge of the app's page and its
 * purchase handling. WebViewActivityPrivate is built, its engine is started and awaited, and the
 * page's JavaScript interface ixritraAppHost is taken from the shadow WebView and called directly,
 * as a page would. The purchase part runs maintenance, then passes a purchased, unacknowledged
 * Purchase to handlePurchase, waits for the second of its two callbacks and checks how the
 * maintenance interval changes.
 */
package org.ixritra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.billingclient.api.Purchase;

import org.ixritra.engine.webview.JsObject;
import org.ixritra.engine.webview.WebViewActivityPrivate;
import org.ixritra.sdk.controller.EngineApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseCheckTest {
    @Test
    public void theEngineRefusesSignInAndAPurchaseOfItsOwn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineStartTest.provideEngineService(app);
        WebViewActivityPrivate activity = Robolectric.buildActivity(WebViewActivityPrivate.class,
                new Intent(app, WebViewActivityPrivate.class)).setup().get();
        activity.getPlaybackManager().startEngine();
        EngineStartTest.idleUntil(() -> EngineApi.getInstance().isRunning());

        // a page's sign-in reaches the engine, which refuses: the page gets auth_completed without an account
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        JsObject page = (JsObject) shadowOf(webView).getJavascriptInterface("ixritraAppHost");
        // The call must return true. The engine's refusal comes later, so the test waits until the
        // page has been loaded with a URL.
        assertTrue(page.ixriTraSignIn("viewer@example.org", "secret", true));
        EngineStartTest.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // The page is told through a javascript: URL that calls appBridge.handleEvent with an
        // event holding only its name, with no account.
        assertEquals("javascript:appBridge.handleEvent('{\"name\":\"auth_completed\"}')", shadowOf(webView).getLastLoadedUrl());

        // signed out, the periodic check asks the store nothing; a purchase that the store reports
        // goes to the engine, which refuses it: it is not taken, and the check comes back each minute
        IxriTraEngineBaseApplication.doMaintain("apply");
        // 15 * 60 * 1000 ms is 15 minutes, the interval required after maintenance while signed
        // out.
        assertEquals(15 * 60 * 1000L, IxriTraEngineBaseApplication.getInstance().internalMaintainInterval());
        // outcome[0] is set by the first callback and outcome[1] by the second.
        boolean[] outcome = new boolean[2];
        // The anonymous Purchase reports one premium product that is purchased and not yet
        // acknowledged.
        IxriTraEngineBaseApplicationPrivate.handlePurchase(EngineApi.getInstance(), null, new Purchase() {
            @Override public List<String> getProducts() { return List.of("premium"); }
            @Override public int getPurchaseState() { return PurchaseState.PURCHASED; }
            @Override public long getPurchaseTime() { return 1L; }
            @Override public String getPurchaseToken() { return "token1"; }
            @Override public String getOrderId() { return "order1"; }
            @Override public boolean isAcknowledged() { return false; }
        }, false, () -> outcome[0] = true, () -> outcome[1] = true, false);
        // Waits for the second callback; the first one must not have run, and premium must not be
        // granted.
        EngineStartTest.idleUntil(() -> outcome[1]);
        assertFalse(outcome[0]);
        assertFalse(IxriTraEngineBaseApplication.hasPremium());
        // After the refusal the interval drops from 15 minutes to 60 * 1000 ms, which is one
        // minute.
        assertEquals(60 * 1000L, IxriTraEngineBaseApplication.getInstance().internalMaintainInterval());
    }
}
