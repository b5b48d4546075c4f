/*
 * Serves a fake live stream from a local HTTP server and drives the setup's Add content and import
 * steps until the channel tuner holds one channel with the entered name. The server is started
 * before the activity and stopped in the finally block, so its port stays open through the whole
 * flow and is released even when a wait or an assertion fails.
 */
package org.ixritra.tvapp.setup;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.tvapp.main.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class AddContentTest {
    /**
     * Add content with a live stream's link: the engine finds a direct stream, the next step names it,
     * and Add puts it in the playlist, where the tuner finds it.
     */
    @Test
    public void addContentWithAStreamLinkAddsAChannel() throws Exception {
        // Port 0 asks the system for any free port on the loopback address; the link typed below
        // reads it back with getAddress().getPort(), so it always points at this server.
        HttpServer stream = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        stream.createContext("/news.ts", exchange -> {
            // a live stream: no length
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.close();
        });
        stream.start();
        try {
            MainActivity activity = SetupStepsTest.start();

            BaseGuidedStepFragment addContent = SetupStepsTest.current(activity);
            addContent.findActionById(4).setDescription("http://127.0.0.1:" + stream.getAddress().getPort() + "/news.ts");
            addContent.onGuidedActionClicked(addContent.findButtonActionById(0));
            // Reaching ImportContentFragment shows that the engine has finished checking the link,
            // so that step's actions are read only after it appears.
            EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof ImportContentFragment);

            BaseGuidedStepFragment importContent = SetupStepsTest.current(activity);
            importContent.findActionById(2).setDescription("Newsroom");
            importContent.onGuidedActionClicked(importContent.findButtonActionById(0));
            EngineStartTest.idleUntil(() -> activity.getChannelTuner().getChannelCount() == 1);
            assertEquals("Newsroom", activity.getChannelTuner().getChannels().get(0).getDisplayName());
        }
        finally {
            stream.stop(0);
        }
    }
}
