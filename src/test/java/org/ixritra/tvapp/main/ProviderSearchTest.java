/*
 * Runs a search provider on a loopback HttpServer, registers it through the search settings steps,
 * searches it from the main activity's search screen, and plays the found item until the premium
 * gate stops playback. The server is started before the engine and stopped in finally, so a
 * failing assertion still frees its port. The test first dismisses the first-start Add content
 * step, then opens search settings, makes the new provider current, and only then uses the search
 * screen's Channel sources button that lists it. Playback time is advanced with the main looper's
 * clock rather than waited for.
 */
package org.ixritra.tvapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.sdk.controller.api.response.GrouppedSearchResponse;
import org.ixritra.tvapp.EPGChannel;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.setup.AddContentFragment;
import org.ixritra.tvapp.setup.BaseGuidedStepFragment;
import org.ixritra.tvapp.setup.SearchProviderAddedFragment;
import org.ixritra.tvapp.setup.SearchSettingsFragment;
import org.ixritra.tvapp.setup.SetupStepsTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class ProviderSearchTest {
    @Test
    public void providerSearchResultPlaysUntilThePremiumGateStopsIt() throws Exception {
        // a search provider on loopback, finding one film for the query "film"
        HttpServer provider = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        provider.createContext("/search", exchange -> {
            // Only a query containing query=film gets an item. Any other query gets total 0 and an
            // empty results array.
            String found = exchange.getRequestURI().getQuery().contains("query=film")
                    ? "{\"name\":\"Film\",\"items\":[{\"name\":\"Film\",\"url\":\"http://127.0.0.1:1/film.ts\"}]}" : "";
            // For query=film, the body is
            // {"result":{"total":1,"results":[{"name":"Film","items":[...]}]}}.
            byte[] body = ("{\"result\":{\"total\":" + (found.isEmpty() ? 0 : 1) + ",\"results\":[" + found + "]}}").getBytes(StandardCharsets.UTF_8);
            // The exact content length is given, so the response is sent with a Content-Length and
            // not chunked.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream through try-with-resources ends the exchange.
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        provider.start();
        try {
            EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            EngineStartTest.idleUntil(() -> EngineApi.getInstance().isRunning());
            // the first start's Add content step is left; then search settings: the provider's
            // link, Continue, then OK on the added step
            EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof AddContentFragment);
            // Back leaves the Add content step. The wait for no current step makes sure the search
            // settings open on their own.
            activity.onBackPressed();
            EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) == null);
            activity.showSearchSettings();
            EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof SearchSettingsFragment);
            BaseGuidedStepFragment settings = SetupStepsTest.current(activity);
            // Action 4 is given the provider URL, built with the port the server was actually
            // bound to.
            settings.findActionById(4).setDescription("http://127.0.0.1:" + provider.getAddress().getPort() + "/search");
            // Button action 0 is clicked only after the URL is set, so Continue uses it.
            settings.onGuidedActionClicked(settings.findButtonActionById(0));
            // the added step replaces the whole setup stack (its entrance is never drawn here)
            EngineStartTest.idleUntil(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(SearchProviderAddedFragment.class::isInstance));
            BaseGuidedStepFragment added = (BaseGuidedStepFragment) activity.getSupportFragmentManager().getFragments().stream()
                    .filter(SearchProviderAddedFragment.class::isInstance).findFirst().get();
            added.onGuidedActionClicked(added.findActionById(0));
            // The search screen is opened only after the new provider is current, so the hint
            // checked below can name it.
            EngineStartTest.idleUntil(() -> activity.getCurrentSearchProvider() != null);

            // the search screen's type buttons: Local, and Channel sources, which chooses the
            // provider to search in
            activity.showSearch(true, true, false, false);
            shadowOf(Looper.getMainLooper()).idle();
            TextView editor = activity.findViewById(R.id.search_text_editor);
            // Local is chosen first, so the later hint change shows that the Channel sources
            // choice took effect.
            activity.findViewById(R.id.search_type_local).performClick();
            assertEquals(activity.getString(R.string.search_type_local_hint), editor.getHint().toString());
            activity.findViewById(R.id.search_type_channel_sources).performClick();
            AlertDialog providers = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Item 1 is the add-new-source entry, so item 0 is the provider just added, which is
            // clicked next.
            assertEquals(activity.getString(R.string.add_new_source), providers.getListView().getAdapter().getItem(1));
            shadowOf(providers.getListView()).performItemClick(0);
            assertEquals(activity.getString(R.string.hint_search_in, activity.getCurrentSearchProvider().name), editor.getHint().toString());

            // The query contains "film", so the server returns its single item and total is 1.
            GrouppedSearchResponse result = EngineApiTest.await(cb -> activity.doSearch("film", null, 0, 10, cb));
            assertEquals(1, result.total);
            activity.startChannelFromSearch(EPGChannel.fromSearchGroupResponse(result.results[0], "1"), 0);
            EngineStartTest.idleUntil(() -> activity.getCurrentSession().isPlaying());

            // a found channel plays for five minutes without premium
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(1));
            assertFalse(activity.getCurrentSession().isPlaying());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.need_premium_screen).getVisibility());
        }
        finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            provider.stop(0);
        }
    }
}
