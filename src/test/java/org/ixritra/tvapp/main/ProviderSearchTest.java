package org.ixritra.tvapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.sdk.controller.api.response.GrouppedSearchResponse;
import org.ixritra.tvapp.EPGChannel;
import org.ixritra.tvapp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
            String found = exchange.getRequestURI().getQuery().contains("query=film")
                    ? "{\"name\":\"Film\",\"items\":[{\"name\":\"Film\",\"url\":\"http://127.0.0.1:1/film.ts\"}]}" : "";
            byte[] body = ("{\"result\":{\"total\":" + (found.isEmpty() ? 0 : 1) + ",\"results\":[" + found + "]}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        provider.start();
        try {
            EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            EngineStartTest.idleUntil(() -> EngineApi.getInstance().isRunning());
            EngineApiTest.<Integer>await(cb -> EngineApi.getInstance().addSearchProvider("Mine",
                    "http://127.0.0.1:" + provider.getAddress().getPort() + "/search", null, cb));
            activity.updateSearchProviders();
            EngineStartTest.idleUntil(() -> activity.getCurrentSearchProvider() != null);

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
            provider.stop(0);
        }
    }
}
