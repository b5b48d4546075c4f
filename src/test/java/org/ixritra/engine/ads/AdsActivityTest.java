/*
 * Tests for AdsActivity and for ImaSdkWebDelegate. AdsActivity loads the page named by its "url"
 * extra into a WebView and finishes with the code the page passes to its bridge's close.
 * ImaSdkWebDelegate forwards ad calls to a page as evaluated script and shows or hides that page's
 * view. Robolectric's WebView runs no script, so the tests call the bridge object directly and
 * read the last loaded URL or evaluated script through the shadow.
 */
package org.ixritra.engine.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.ixritra.engine.capacitor.plugins.ContentStartPlugin;
import org.ixritra.tvapp.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AdsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static AdsActivity start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdsActivity.class).putExtra("url", url);
        // setup() runs the whole activity start, so a test with an empty URL finds the activity
        // already finishing when this returns.
        return Robolectric.buildActivity(AdsActivity.class, intent).setup().get();
    }

    @Test
    public void theGivenPageIsShownAndItsCloseEndsTheActivityWithItsResult() throws Exception {
        File page = folder.newFile("ads.html");
        Files.write(page.toPath(), "<script>ixritraAppHost.close(3)</script>".getBytes(StandardCharsets.UTF_8));
        AdsActivity activity = start("file://" + page.getPath());
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("file://" + page.getPath(), shadowOf(webView).getLastLoadedUrl());

        // what the page's script calls on its bridge
        ((JsObject) shadowOf(webView).getJavascriptInterface("ixritraAppHost")).close(3);
        // The result is checked only after idling the main looper, where close's effect is
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(3, shadowOf(activity).getResultCode());
    }

    @Test
    public void anEmptyUrlEndsTheActivityWithResultFour() {
        AdsActivity activity = start("");
        assertTrue(activity.isFinishing());
        assertEquals(4, shadowOf(activity).getResultCode());
    }

    @Test
    public void theWebDelegatePassesAdCallsToThePageAndShowsAndHidesItsView() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        ContentStartPlugin plugin = new ContentStartPlugin();
        // The plugin is loaded with the same WebView the delegate then drives.
        plugin.load(webView);
        ImaSdkWebDelegate delegate = new ImaSdkWebDelegate(webView, plugin);

        // The evaluated script must carry the command name, the request id 7 and the ad tag URL;
        // 5f is passed through unchecked.
        delegate.requestAds(7, "http://127.0.0.1:1/vast.xml", 5f);
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("\"requestAds\"") && script.contains("\"id\":7") && script.contains("vast.xml"));
        delegate.imaSdkAdsManagerStart(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"startAds\""));

        // Hiding sets the view to GONE rather than INVISIBLE; the same false flag is passed to
        // both calls.
        delegate.imaSdkAdsContainerHide(false);
        assertEquals(View.GONE, webView.getVisibility());
        delegate.imaSdkAdsContainerShow(false);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
