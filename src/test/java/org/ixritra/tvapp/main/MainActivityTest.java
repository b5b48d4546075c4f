package org.ixritra.tvapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class MainActivityTest {
    @Test
    public void channelAddedToTheEnginesPlaylistReachesTheTunerAndPlays() throws Exception {
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EngineStartTest.idleUntil(() -> EngineApi.getInstance().isRunning());

        EngineApiTest.<Integer>await(cb -> EngineApi.getInstance().addPlaylistItem("video_url", "http://127.0.0.1:1/news.ts",
                "City News", "tv", new String[] {"informational"}, null, null, 1, cb));

        ChannelTuner tuner = activity.getChannelTuner();
        EngineStartTest.idleUntil(() -> tuner.getChannelCount() == 1);
        assertEquals("City News", tuner.getChannels().get(0).getDisplayName());

        activity.tuneToChannel(tuner.getChannels().get(0));
        EngineStartTest.idleUntil(() -> activity.getCurrentSession() != null && activity.getCurrentSession().isPlaying());
        assertEquals("City News", activity.getCurrentSession().getCurrentChannel().getDisplayName());
        assertNotNull(activity.findViewById(org.ixritra.tvapp.R.id.progress_overlay));
    }
}
