/*
 * Checks switching playback from the TV app to another installed player app. A live URL sent to an
 * external player is refused without premium. A file playing on the TV is handed through the
 * resolver and StartContentActivity to the chosen app, with an ACTION_VIEW intent on the file's
 * URL. A loopback HttpServer serves the file with a fixed length, and the player registered by
 * ResolverActivityTest.installPlayer is the app the resolver lists. chooseRegisteredPlayer is
 * public and returns the resolver's result intent, which the test feeds back to the main activity.
 */
package org.ixritra.tvapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.engine.ResolveItem;
import org.ixritra.engine.ResolverActivity;
import org.ixritra.engine.ResolverActivityTest;
import org.ixritra.engine.StartContentActivity;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.SelectedPlayer;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.sdk.controller.api.TransportFileDescriptor;
import org.ixritra.sdk.utils.DeviceFeatures;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SwitchPlayerTest {
    /**
     * Builds the item's view from the adapter and clicks it, then idles the main looper so the
     * click's posted work has run.
     */
    private static void click(ListView list, int position) {
        list.getAdapter().getView(position, null, list).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The resolver on its intent, with "Other players" and then the registered app chosen: its result. */
    public static Intent chooseRegisteredPlayer(Intent chooser) {
        // The resolver is built on the chooser intent, just as the system would start it.
        ResolverActivity resolver = Robolectric.buildActivity(ResolverActivity.class, chooser).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The menu list's id depends on whether IxriTra reports Android TV; item 0 is the Other
        // players entry.
        click(resolver.findViewById(IxriTra.isAndroidTv() ? org.ixritra.engine.R.id.main_menu_list_all : org.ixritra.engine.R.id.main_menu_list), 0);
        ListView players = resolver.findViewById(org.ixritra.engine.R.id.local_players_list);
        // The registered app must be the first local player, or clicking item 0 would choose
        // another.
        assertEquals("com.example.player.Play", ((ResolveItem) players.getAdapter().getItem(0)).getClassName());
        click(players, 0);
        // A RESULT_OK result with an intent is what the main activity receives below.
        assertEquals(Activity.RESULT_OK, shadowOf(resolver).getResultCode());
        return shadowOf(resolver).getResultIntent();
    }

    /**
     * The HUD's switch player: the resolver's chosen app plays the content through the engine's
     * session; another app plays live content only for premium users.
     */
    @Test
    public void theChosenPlayerAppGetsTheContentAndLiveContentNeedsPremium() throws Exception {
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request to /film.ts gets 4096 zero bytes.
        files.createContext("/film.ts", exchange -> {
            // a file: its length is stated
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[4096]);
            // Closing the exchange ends the response once all 4096 bytes are written.
            exchange.close();
        });
        files.start();
        try {
            // Leanback is set and DeviceFeatures reset so the app and resolver behave as on a TV.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.software.leanback", true);
            DeviceFeatures.reset();
            ResolverActivityTest.installPlayer();
            EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            EngineStartTest.idleUntil(() -> EngineApi.getInstance().isRunning());
            // The package and class match the app registered by installPlayer.
            SelectedPlayer player = new SelectedPlayer(SelectedPlayer.TYPE_ANDROID_APP, "com.example.player", "com.example.player.Play");

            // a live stream in another app: refused without premium, nothing starts
            Intent live = activity.makeIntentFromDescriptor(
                    TransportFileDescriptor.fromJson("{\"url\":\"http://127.0.0.1:1/live.ts\",\"transportType\":\"url\"}"), player);
            // StartContentActivity gets the live intent directly. It should finish with a toast
            // and start nothing.
            StartContentActivity refused = Robolectric.buildActivity(StartContentActivity.class, live).setup().get();
            EngineStartTest.idleUntil(refused::isFinishing);
            assertEquals("This feature needs Premium", ShadowToast.getTextOfLatestToast());
            // No started activity confirms the player app was never launched.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

            // a film playing on the TV, then switched to the player app from the HUD
            String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/film.ts";
            // Added as a transport file URL pointing at the loopback server, unlike the live URL
            // above.
            EngineApiTest.<Integer>await(cb -> EngineApi.getInstance().addPlaylistItem("transport_file_url", url,
                    "Film", "tv", null, null, null, 1, cb));
            EngineStartTest.idleUntil(() -> activity.getChannelTuner().getChannelCount() == 1);
            activity.tuneToChannel(activity.getChannelTuner().getChannels().get(0));
            EngineStartTest.idleUntil(() -> activity.getCurrentSession() != null && activity.getCurrentSession().isPlaying());
            // The switch-player button starts the chooser for a result, which is read next.
            activity.findViewById(org.ixritra.tvapp.R.id.tv_app_switch_player).performClick();
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            // Delivers the resolver's result to the main activity as if the chooser had returned
            // it.
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, chooseRegisteredPlayer(chooser));

            Intent startContent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("org.ixritra.action.start_content", startContent.getAction());
            // The main activity finishes once it hands the content to StartContentActivity.
            assertTrue(activity.isFinishing());
            // Cleared so the next started activity read below is the one StartContentActivity
            // launches.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            Robolectric.buildActivity(StartContentActivity.class, startContent).setup();
            // peek leaves the intent in place for getNextStartedActivity to take on the next line.
            EngineStartTest.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent played = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("com.example.player.Play", played.getComponent().getClassName());
            assertEquals(url, played.getDataString());
            assertEquals(Intent.ACTION_VIEW, played.getAction());
        }
        finally {
            files.stop(0);
        }
    }
}
