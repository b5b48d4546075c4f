/*
 * Starts the engine and the activity directly, tunes to a single playlist channel, waits for
 * playback, then presses Back to leave setup so the D-pad reaches the player. A full key-down and
 * key-up pair opens playback settings, where one click moves the video size row from best fit to
 * fit screen. Picking an audio output returns to the settings with the session using that output
 * and still playing.
 */
package org.ixritra.tvapp.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.main.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class PlaybackSettingsTest {
    /**
     * D-pad right while a channel plays opens its playback settings: the video size row steps to the
     * next size, and the audio output picked is the session's.
     */
    @Test
    public void playbackSettingsChangeThePlayingSession() throws Exception {
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EngineStartTest.idleUntil(() -> EngineApi.getInstance().isRunning());
        EngineApiTest.<Integer>await(cb -> EngineApi.getInstance().addPlaylistItem("video_url", "http://127.0.0.1:1/news.ts",
                "News", "tv", null, null, null, 1, cb));
        EngineStartTest.idleUntil(() -> activity.getChannelTuner().getChannelCount() == 1);
        activity.tuneToChannel(activity.getChannelTuner().getChannels().get(0));
        EngineStartTest.idleUntil(() -> activity.getCurrentSession() != null && activity.getCurrentSession().isPlaying());
        activity.onBackPressed();
        // Back closes the setup step shown over the player, and the key events below are sent only
        // once no step is current.
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) == null);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof PlaybackSettingsFragment);
        BaseGuidedStepFragment playback = SetupStepsTest.current(activity);
        // Sizes are compared with resource strings, so the check holds for whatever locale the
        // resources resolve to.
        assertEquals(activity.getString(R.string.surface_best_fit), playback.findActionById(4).getDescription().toString());
        assertFalse(playback.findActionById(1).isEnabled());
        playback.onGuidedActionClicked(playback.findActionById(4));
        assertEquals(activity.getString(R.string.surface_fit_screen), playback.findActionById(4).getDescription().toString());

        playback.onGuidedActionClicked(playback.findActionById(2));
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof SelectAudioOutputFragment);
        BaseGuidedStepFragment output = SetupStepsTest.current(activity);
        // Action 1 of the output list is expected to be the opensles_android output, which the
        // wait below reads from the session.
        output.onGuidedActionClicked(output.findActionById(1));
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof PlaybackSettingsFragment
                && "opensles_android".equals(activity.getCurrentSession().getAudioOutput()));
        // Playback must still be running after the output change.
        assertTrue(activity.getCurrentSession().isPlaying());
    }
}
