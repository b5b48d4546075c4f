/*
 * Checks that a channel played while the engine cannot be bound, so the stored history has not
 * loaded, is appended to the saved recent list instead of replacing it. The saved ids 1 and 2 must
 * become 1, 2 and 3, in that order.
 */
package org.ixritra.tvapp.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.ixritra.enginestub.EngineService;
import org.ixritra.tvapp.preferences.LegacyPreferences;
import org.ixritra.tvprovider.model.ChannelImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class RecentChannelsTest {
    @Test
    public void aChannelPlayedBeforeTheHistoryLoadsIsAddedToTheStoredHistory() {
        Application app = RuntimeEnvironment.getApplication();
        // Saved before the activity starts, so it is the history the manager would load.
        LegacyPreferences.saveRecentChannels(app, Arrays.asList(1L, 2L));
        // no engine: the channel list is not ready, so the history can't load
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, EngineService.class));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Id 3 is not in the saved list, so it is expected to be added at the end.
        activity.getRecentChannelsManager().addRecentChannel(new ChannelImpl.Builder("Three").setId(3).setInputId("input").build());
        // The order is checked: stored entries keep their places and the new one goes last.
        assertEquals(Arrays.asList(1L, 2L, 3L), LegacyPreferences.getRecentChannels(app));
    }
}
