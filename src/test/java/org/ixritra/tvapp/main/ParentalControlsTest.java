/*
 * Drives the main activity under Robolectric on a TV-sized landscape screen to check that parental
 * controls open only for the saved PIN, and that a channel locked from them shows the block screen
 * when tuned. The engine service is provided before the activity is built. The PIN is stored and
 * one playlist item is added, so the tuner holds exactly one channel to lock. Each later step
 * waits with idleUntil for the asynchronous result of the one before.
 */
package org.ixritra.tvapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.tvapp.dialog.PinDialogFragment;
import org.ixritra.tvapp.preferences.TvPreferences;
import org.ixritra.tvapp.setup.ParentalControlsFragment;
import org.ixritra.tvapp.setup.BaseGuidedStepFragment;
import org.ixritra.tvapp.setup.LockChannelsFragment;
import org.ixritra.tvapp.setup.SetupStepsTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class ParentalControlsTest {
    @Test
    public void parentalControlsOpenOnlyWithTheSavedPinAndLockAChannel() throws Exception {
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The PIN that both entries below are compared with; it is stored before any entry is
        // tried.
        TvPreferences.setPin(activity, "1234", false);
        EngineStartTest.idleUntil(() -> EngineApi.getInstance().isRunning());
        // A single item, so the channel list checked below holds exactly one channel, at index 0.
        EngineApiTest.<Integer>await(cb -> EngineApi.getInstance().addPlaylistItem("video_url", "http://127.0.0.1:1/late.ts",
                "Late Show", "tv", null, null, null, 1, cb));
        // Waiting for the count keeps getChannels().get(0) below from running against an empty
        // list.
        EngineStartTest.idleUntil(() -> activity.getChannelTuner().getChannelCount() == 1);

        // A wrong PIN first: the fragment must stay hidden, so the later success shows the check
        // compares with the saved value and not just any entry.
        MainActivityTest.enterPin(activity, "0000");
        assertFalse(MainActivityTest.shows(activity, ParentalControlsFragment.class));
        MainActivityTest.enterPin(activity, "1234");
        assertTrue(MainActivityTest.shows(activity, ParentalControlsFragment.class));

        // Enable, then Channels: checking a channel locks it, and tuning it shows the block screen
        BaseGuidedStepFragment parental = SetupStepsTest.current(activity);
        // Action 0 is clicked before action 1, so the Channels step opens with the controls
        // already enabled.
        parental.onGuidedActionClicked(parental.findActionById(0));
        parental.onGuidedActionClicked(parental.findActionById(1));
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof LockChannelsFragment);
        BaseGuidedStepFragment lock = SetupStepsTest.current(activity);
        // The check is set before the click, so the click handler sees the checked state.
        lock.findActionById(0).setChecked(true);
        lock.onGuidedActionClicked(lock.findActionById(0));
        // Locking is awaited before tuning, so the tune meets a channel already marked locked.
        EngineStartTest.idleUntil(() -> activity.getChannelTuner().getChannels().get(0).isLocked());
        activity.tuneToChannel(activity.getChannelTuner().getChannels().get(0));
        // The null check comes first because the block screen may not be in the view tree yet.
        EngineStartTest.idleUntil(() -> activity.findViewById(org.ixritra.tvapp.R.id.block_screen) != null
                && activity.findViewById(org.ixritra.tvapp.R.id.block_screen).getVisibility() == View.VISIBLE);
    }

}
