/*
 * Drives the player preferences screen under Robolectric in a landscape TV configuration. A fake
 * video-playing activity is registered with the shadow package manager. The app is then started
 * through SetupStepsTest's helpers and taken from app settings to settings to player settings.
 * Finally the player sub-actions are checked against what ResolverPreferences stores.
 */
package org.ixritra.tvapp.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.leanback.widget.GuidedAction;

import org.ixritra.sdk.SelectedPlayer;
import org.ixritra.sdk.preferences.ResolverPreferences;
import org.ixritra.tvapp.main.MainActivity;
import org.ixritra.tvapp.setup.settings.AppSettingsFragment;
import org.ixritra.tvapp.setup.settings.PlayerSettingsFragment;
import org.ixritra.tvapp.setup.settings.SettingsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class PlayerSettingsTest {
    /**
     * Settings, Player preferences: an installed video player is listed but, without premium, can't
     * be chosen; Auto is chosen and kept where the player choice is read.
     */
    @Test
    public void playerChoiceIsKeptAndAnotherAppNeedsPremium() throws Exception {
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        // Registers the activity with Robolectric's shadow package manager so that package queries
        // find it; the filter added below lets it answer ACTION_VIEW for http video.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter video = new IntentFilter(Intent.ACTION_VIEW);
        video.addDataScheme("http");
        video.addDataType("video/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(player, video);
        MainActivity activity = SetupStepsTest.start();
        // moveToNextFragment opens app settings straight from the Add content step that start()
        // waits on; each click then sends action 1 and waits for the named next screen.
        SetupStepsTest.current(activity).moveToNextFragment(new AppSettingsFragment());
        SetupStepsTest.click(activity, AppSettingsFragment.class, 1, SettingsFragment.class);
        BaseGuidedStepFragment settings = SetupStepsTest.click(activity, SettingsFragment.class, 1, PlayerSettingsFragment.class);
        List<GuidedAction> players = settings.getActions().get(0).getSubActions();
        // The test treats index 2 as the registered player and index 1 as Auto, so the count of 3
        // rests on exactly one extra matching player being found.
        assertEquals(3, players.size());
        assertFalse(players.get(2).isEnabled());
        // The handler returns false for the disabled entry and stores nothing, which is why the
        // selected player is still null.
        assertFalse(settings.onSubGuidedActionClicked(players.get(2)));
        assertNull(ResolverPreferences.getSelectedPlayer(activity));

        // The return value is not checked here; only the type of the stored selection is.
        settings.onSubGuidedActionClicked(players.get(1));
        assertEquals(SelectedPlayer.TYPE_AUTO, ResolverPreferences.getSelectedPlayer(activity).type);
    }
}
