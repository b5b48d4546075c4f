/*
 * Tests the SDK's preference and state entry points on a Robolectric application that is
 * initialised before each test. The tests cover the players offered in settings, saving the
 * selected player, remembering a remote engine, and forwarding a user setting to the engine event
 * stream. Outcomes are read back through the same preference helpers. Announcements are caught by
 * RxJava TestObservers subscribed before the change is made.
 */
package org.ixritra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;

import io.reactivex.rxjava3.observers.TestObserver;

import org.ixritra.sdk.controller.api.event.EngineEvent;
import org.ixritra.sdk.events.AppEvent;
import org.ixritra.sdk.preferences.CommonPreferences;
import org.ixritra.sdk.preferences.ResolverPreferences;
import org.ixritra.sdk.state.RemoteEngineState;
import org.ixritra.sdk.state.SelectedEngineState;
import org.ixritra.sdk.utils.AuthUtils;
import org.ixritra.tvapp.preferences.TvPreferences;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IxriTraTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        IxriTra.initialize(context);
    }

    @Test
    public void playerSettingOffersInstalledPlayersWhoseIdsReadBackAsPremiumPlayers() throws Exception {
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Play");
        // Registers an installed activity that handles http video views, so the package manager's
        // query finds it as an external player.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("http");
        filter.addDataType("video/*");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(player, filter);

        // The list passed holds only the app's own player; the expected ids put an empty entry and
        // auto before it, and the installed player after it in package/class form.
        Map<String, Object> setting = IxriTraSettings.getAvailablePlayersSetting(context, Collections.singletonList(SelectedPlayer.getOurPlayer()));
        List<String> ids = Arrays.asList((String[]) setting.get("entryValuesList"));

        assertEquals(Arrays.asList("", "auto", "our", "com.example.player/com.example.player.Play"), ids);
        // The player read back from the installed app's id needs premium, while the app's own
        // player does not.
        assertTrue(AuthUtils.playerRequiresPremium(SelectedPlayer.fromId(ids.get(3))));
        assertFalse(AuthUtils.playerRequiresPremium(SelectedPlayer.fromId(ids.get(2))));
    }

    @Test
    public void savedPlayerIsReadBackAndAnnounced() {
        // Subscribed before saving, so the change event is caught.
        TestObserver<AppEvent> changes = IxriTra.observePreferences().test();

        ResolverPreferences.saveSelectedPlayer(context, SelectedPlayer.getOurPlayer(), true);

        assertTrue(ResolverPreferences.getSelectedPlayer(context).isOurPlayer());
        assertTrue(ResolverPreferences.getLastSelectedPlayerFromPrefs(context).isOurPlayer());
        assertEquals("selected_player", changes.values().get(0).getName());
    }

    @Test
    public void remoteEngineIsRememberedUntilRemoved() {
        RemoteEngineState remote = new RemoteEngineState("127.0.0.1", 6878, "token");
        // Selecting a remote engine also adds it to the saved remote list; removing it switches
        // back to the local engine and empties that list.
        IxriTra.setSelectedEngineState(new SelectedEngineState(false, true, remote));

        assertTrue(IxriTra.useRemoteEngine());
        assertEquals(Collections.singletonList(remote), CommonPreferences.getRemoteEngineList(context));

        IxriTra.removeRemoteServer(remote);
        assertTrue(IxriTra.useLocalEngine());
        assertTrue(CommonPreferences.getRemoteEngineList(context).isEmpty());
    }

    @Test
    public void userSettingChangeReachesTheEngineEventStream() {
        TestObserver<EngineEvent> events = IxriTra.engineEvent().test();

        // Two changes are made, but the stream is expected to carry exactly one event once the
        // main looper has run.
        TvPreferences.setParentalControlsEnabled(context, true, true);
        TvPreferences.setParentalControlsEnabled(context, false, false);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, events.values().size());
        assertEquals(EngineEvent.UPDATE_USER_PREFERENCE, events.values().get(0).getName());
    }
}
