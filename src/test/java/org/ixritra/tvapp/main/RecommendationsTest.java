/*
 * Checks that watching a channel publishes it to the TV home screen, through a HomeScreenProvider
 * registered for the TvContract authority, and that the published intent reopens the app on that
 * channel. Two channels are added, the first with a drawable resource icon, and the first is
 * tuned. The test then reads the provider's preview program and channel rows, fetches the poster
 * over HTTP, watches the second channel, and rebuilds the activity from the program's intent.
 */
package org.ixritra.tvapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.media.tv.TvContract;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.sdk.utils.DeviceFeatures;
import org.ixritra.tvapp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class RecommendationsTest {
    @Test
    public void watchedChannelIsRecommendedOnTheHomeScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.software.leanback", true);
        // Reset after the leanback feature is set, so later checks through DeviceFeatures see a
        // TV.
        DeviceFeatures.reset();
        // Registers the provider under TvContract's authority, so home-screen rows written to
        // TvContract URIs land in it and can be read back with rows.
        HomeScreenProvider home = Robolectric.setupContentProvider(HomeScreenProvider.class, TvContract.AUTHORITY);
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        // The controller is kept so this activity can be destroyed before the recommendation is
        // opened.
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        EngineStartTest.idleUntil(() -> EngineApi.getInstance().isRunning());
        // The icon is an android.resource URI of the package and drawable id. The poster checked
        // below is made from it.
        EngineApiTest.<Integer>await(cb -> EngineApi.getInstance().addPlaylistItem("video_url", "http://127.0.0.1:1/news.ts", "City News", "tv", null,
                "android.resource://" + activity.getPackageName() + "/" + R.drawable.recommendation_channel_icon, null, 1, cb));
        EngineStartTest.idleUntil(() -> activity.getChannelTuner().getChannelCount() == 1);
        EngineApiTest.<Integer>await(cb -> EngineApi.getInstance().addPlaylistItem("video_url", "http://127.0.0.1:1/sport.ts", "Sport", "tv", null,
                null, null, 1, cb));
        // The second channel is used only later, to be the last one watched.
        EngineStartTest.idleUntil(() -> activity.getChannelTuner().getChannelCount() == 2);

        // The id is read before tuning, so it can be compared with the end of the intent URI.
        long channelId = activity.getChannelTuner().getChannels().get(0).getId();
        activity.tuneToChannel(activity.getChannelTuner().getChannels().get(0));
        // Publishing happens asynchronously after the tune, so this waits for the first preview
        // program row.
        EngineStartTest.idleUntil(() -> !home.rows(TvContract.PreviewPrograms.CONTENT_URI).isEmpty());

        ContentValues program = home.rows(TvContract.PreviewPrograms.CONTENT_URI).get(0);
        assertEquals("City News", program.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
        // its poster, converted from the channel's icon, is served from the engine's web root
        java.net.HttpURLConnection poster = (java.net.HttpURLConnection) new java.net.URL(
                program.getAsString(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI)).openConnection();
        // A 200 response shows that the poster URI is served, not just stored.
        assertEquals(200, poster.getResponseCode());
        assertTrue(program.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI).endsWith("channel_id=" + channelId));
        List<ContentValues> channels = home.rows(TvContract.Channels.CONTENT_URI);
        // The first channel row written is of the preview type.
        assertEquals(TvContract.Channels.TYPE_PREVIEW, channels.get(0).getAsString(TvContract.Channels.COLUMN_TYPE));

        // the recommendation opens the app on its channel, though another was watched last
        activity.tuneToChannel(activity.getChannelTuner().getChannels().get(1));
        EngineStartTest.idleUntil(() -> "Sport".equals(activity.getCurrentSession().getCurrentChannel().getDisplayName()));
        // Destroying the activity makes the next one a fresh start driven only by the
        // recommendation's intent.
        controller.pause().stop().destroy();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(program.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI)))).setup().get();
        // getCurrentSession is checked for null first, because the session may not exist yet right
        // after setup.
        EngineStartTest.idleUntil(() -> opened.getCurrentSession() != null && opened.getCurrentSession().isPlaying());
        assertEquals("City News", opened.getCurrentSession().getCurrentChannel().getDisplayName());
    }
}
