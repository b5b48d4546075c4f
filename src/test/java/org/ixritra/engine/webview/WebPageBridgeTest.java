/*
 * Tests the JavaScript bridge that the engine app's web page activity registers as ixritraAppHost.
 * Each test writes a local HTML page into the cache directory and starts the activity on it
 * through Robolectric. It takes the bridge object from the shadow WebView and calls the bridge's
 * methods directly, as a page script would. Results are read back from the activity, the toast
 * shadow, the queue of started activities and the WebView's last loaded URL, which is where the
 * bridge sends its events to the page.
 */
package org.ixritra.engine.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import org.ixritra.engine.IxriTraEngineBaseApplication;
import org.ixritra.engine.IxriTraEngineBaseApplicationPrivate;
import org.ixritra.sdk.IxriTra;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebPageBridgeTest {
    @Before
    public void startTheEngineAppWithThisTestsApplication() throws Exception {
        // its singleton outlives the application of an earlier test in this JVM
        java.lang.reflect.Field instance = IxriTraEngineBaseApplication.class.getDeclaredField("sInstance");
        // The field is private, so access has to be opened before it can be cleared; clearing it
        // means initialize below does not find a singleton left from an earlier test's
        // application.
        instance.setAccessible(true);
        instance.set(null, null);
        IxriTraEngineBaseApplicationPrivate.initialize(RuntimeEnvironment.getApplication());
    }

    /** The app's page view on a local page, and the bridge that its scripts call. */
    static JsObject openPage(String script) throws Exception {
        File page = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.html");
        Files.writeString(page.toPath(), "<html><body><script>" + script + "</script></body></html>");
        // The file URI given as intent data is the page the activity loads, as the assertion below
        // checks against the WebView's last loaded URL.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivityPrivate.class).setData(Uri.fromFile(page));
        WebViewActivityPrivate activity = Robolectric.buildActivity(WebViewActivityPrivate.class, intent).setup().get();
        // Takes the WebView to be the first child of the content frame; any other layout makes
        // this cast fail.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Uri.fromFile(page).toString(), shadowOf(webView).getLastLoadedUrl());
        // The shadow records interfaces added through addJavascriptInterface, so the bridge is
        // fetched by its registered name; null here means nothing was registered under that name.
        return (JsObject) shadowOf(webView).getJavascriptInterface("ixritraAppHost");
    }

    /**
     * The bridge sends events by loading javascript: URLs into its WebView, so the last loaded URL
     * is the latest event, or still the file: page when no event was sent.
     */
    static String lastEvent(JsObject bridge) {
        return shadowOf(bridge.webview).getLastLoadedUrl();
    }

    @Test
    public void thePageSetsTheTitleAndAsksThePricesAndPlayback() throws Exception {
        JsObject page = openPage("ixritraAppHost.setTitle('Plans')");
        WebViewActivityPrivate activity = (WebViewActivityPrivate) page.activity;
        page.setTitle("Plans");
        page.toast("Saved");
        // Runs anything the calls posted to the main thread before the title and the toast are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Plans", activity.getTitle().toString());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(IxriTra.getCurrentLanguage(), page.getLanguage());
        assertFalse(page.isAndroidTV());

        // the store lists what the test adds: a subscription with a trial, and a one-time product
        BillingClient.addProduct(new ProductDetails("premium", BillingClient.ProductType.SUBS, List.of(
                new ProductDetails.SubscriptionOfferDetails("trial", "token1", List.of(
                        new ProductDetails.PricingPhase("P1W", "EUR", "EUR 0.00"),
                        new ProductDetails.PricingPhase("P1M", "EUR", "EUR 4.99")))), null));
        BillingClient.addProduct(new ProductDetails("no_ads", BillingClient.ProductType.INAPP, null,
                new ProductDetails.OneTimePurchaseOfferDetails("EUR", "EUR 9.99", 9990000L)));
        // Each pricing phase of each offer becomes one JSON object carrying its offer id, so the
        // two-phase trial yields two entries: a week at EUR 0.00, then a month at EUR 4.99.
        assertEquals("[{\"offerId\":\"trial\",\"periodId\":\"P1W\",\"currency\":\"EUR\",\"formattedPrice\":\"EUR 0.00\"},"
                + "{\"offerId\":\"trial\",\"periodId\":\"P1M\",\"currency\":\"EUR\",\"formattedPrice\":\"EUR 4.99\"}]",
                page.getSubscriptionPrices("premium"));
        // A one-time product also reports its amount in micros: 9.99 is 9990000 micros.
        assertEquals("[{\"currency\":\"EUR\",\"formattedPrice\":\"EUR 9.99\",\"priceAmountMicros\":9990000}]", page.getProductPrices("no_ads"));
        // a subscription is no one-time product, and an unknown product has no price
        assertNull(page.getProductPrices("premium"));
        assertNull(page.getSubscriptionPrices("gold"));

        // playback starts the content with no player, so that its handler asks for one
        page.startPlayback("0123456789abcdef0123456789abcdef01234567");
        // Starting playback finishes the web activity and starts the content action; the
        // descriptor extra is JSON that parses back to the same infohash.
        assertTrue(activity.isFinishing());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("org.ixritra.action.start_content", start.getAction());
        assertEquals("0123456789abcdef0123456789abcdef01234567", org.ixritra.sdk.controller.api.TransportFileDescriptor
                .fromJson(start.getStringExtra("org.ixritra.EXTRA_TRANSPORT_DESCRIPTOR")).getInfohash());
        assertFalse(start.hasExtra("org.ixritra.EXTRA_SELECTED_PLAYER"));

        // the page opens screens that any app may open, and none of this app's private ones
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // A component of this app that other apps may not open is refused with SecurityException,
        // and nothing is started.
        assertThrows(SecurityException.class, () -> page.startActivity(app, "org.ixritra.engine.ResolverActivity", "http://127.0.0.1:1/one.ts", null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        page.startActivity(app, "org.ixritra.tvapp.main.MainActivity", "acelaucher://org.ixritra.tvapp/start", null);
        assertEquals("org.ixritra.tvapp.main.MainActivity", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPurchaseNeedsASignedInUserAndTheStoreTakesNoPayment() throws Exception {
        JsObject page = openPage("ixritraAppHost.doPurchase('subs', 'vip')");
        // signed out: the purchase does not start and the page hears nothing
        assertTrue(page.doPurchase(BillingClient.ProductType.SUBS, "vip"));
        // doPurchase still returns true here, and no event URL was loaded, so the WebView still
        // holds the file: page.
        assertTrue(lastEvent(page).startsWith("file:"));

        // past that check, the store's purchase flow is refused and the page is told
        BillingClient.addProduct(new ProductDetails("vip", BillingClient.ProductType.SUBS, List.of(
                new ProductDetails.SubscriptionOfferDetails(null, "token1", List.of(new ProductDetails.PricingPhase("P1M", "EUR", "EUR 4.99")))), null));
        // Calls the billing delegate directly to get past the sign-in check; with the product now
        // listed, the store refuses the flow and the page gets a purchase_failed event.
        page.billingClientDelegate.initInAppPurchaseWhenReady(BillingClient.ProductType.SUBS, "vip");
        assertEquals("javascript:appBridge.handleEvent('{\"name\":\"purchase_failed\"}')", lastEvent(page));

        // The activity is seen finishing only after the main looper has run what close posted.
        page.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((WebViewActivityPrivate) page.activity).isFinishing());
    }
}
