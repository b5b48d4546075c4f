/*
 * Adds one playlist item through EngineApi, opens the channel editor from TV settings, and saves a
 * new name with the favourite flag set, then checks the tuner's copy of the channel. A second item
 * added afterwards makes the tuner's channel count change again. The favourites filter then
 * counting one of the two channels checks that the flag is still there after that change.
 */
package org.ixritra.tvapp.setup;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.tvapp.main.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class ChannelEditTest {
    /**
     * TV settings, Edit channels, D-pad right on the channel, a new name, Favourite and Save: the
     * engine's playlist and the tuner have the new name and the favourite.
     */
    @Test
    public void channelIsRenamedAndMadeFavouriteFromTheChannelEditor() throws Exception {
        MainActivity activity = SetupStepsTest.start();
        EngineApiTest.<Integer>await(cb -> EngineApi.getInstance().addPlaylistItem("video_url", "http://127.0.0.1:1/news.ts",
                "Newz", "tv", null, null, null, 1, cb));
        // The tuner must already hold the channel before settings are opened, or the editor would
        // be reached with nothing to edit.
        EngineStartTest.idleUntil(() -> activity.getChannelTuner().getChannelCount() == 1);

        SetupStepsTest.current(activity).moveToNextFragment(new TvSettingsFragment());
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof TvSettingsFragment);
        BaseGuidedStepFragment tvSettings = SetupStepsTest.current(activity);
        tvSettings.onGuidedActionClicked(tvSettings.findActionById(2));
        // More than one action means the list has rows besides its first, and the channel's row is
        // then taken to be the last one.
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof EditChannelsFragment
                && SetupStepsTest.current(activity).getActions().size() > 1);
        EditChannelsFragment editChannels = (EditChannelsFragment) SetupStepsTest.current(activity);
        // The D-pad key is sent with the last row, the only channel, selected, and only an
        // ACTION_UP event is given to the editor.
        editChannels.setSelectedActionPosition(editChannels.getActions().size() - 1);
        editChannels.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof EditFragment
                && SetupStepsTest.current(activity).findActionById(3) != null);

        BaseGuidedStepFragment edit = SetupStepsTest.current(activity);
        edit.findActionById(3).setDescription("News");
        // The name and favourite are set directly on the actions, without clicks, before the Save
        // button with id 0 is pressed.
        edit.findActionById(4).setChecked(true);
        edit.onGuidedActionClicked(edit.findButtonActionById(0));
        EngineStartTest.idleUntil(() -> "News".equals(activity.getChannelTuner().getChannels().get(0).getDisplayName()));
        // as a favourite it stays under the favourites filter, from the engine's playlist too
        EngineApiTest.<Integer>await(cb -> EngineApi.getInstance().addPlaylistItem("video_url", "http://127.0.0.1:1/film.ts",
                "Film", "tv", null, null, null, 1, cb));
        EngineStartTest.idleUntil(() -> activity.getChannelTuner().getChannelCount() == 2);
        activity.getChannelTuner().toggleFavoritesFilter();
        // Of the two channels only the renamed one is a favourite, so the filtered count is 1; if
        // the flag had been lost it would be 0.
        assertEquals(1, activity.getChannelTuner().getBrowsableChannelCount());
    }
}
