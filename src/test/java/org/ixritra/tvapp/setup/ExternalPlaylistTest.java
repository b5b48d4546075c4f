/*
 * Starts the activity with the engine service, adds an external playlist from a local M3U file
 * with 24 as its interval argument, and renames it in the editor without touching the interval.
 * After Save returns to the list, the playlist is read back from the engine. Its update_interval
 * must be 24 * 3600 = 86400 seconds, so saving keeps the schedule the playlist was created with.
 */
package org.ixritra.tvapp.setup;

import static org.junit.Assert.assertEquals;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.sdk.controller.api.response.ExternalPlaylistResponse;
import org.ixritra.tvapp.main.MainActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class ExternalPlaylistTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savingAPlaylistWithoutChoosingAnIntervalKeepsItsSchedule() throws Exception {
        File m3u = folder.newFile("list.m3u");
        Files.write(m3u.toPath(), "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:1/one.ts\n".getBytes(StandardCharsets.UTF_8));
        // The engine service is provided before the activity is built, and the wait below needs
        // both a setup step and a running engine before the playlist is added.
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) != null && EngineApi.getInstance().isRunning());
        // The returned id is used to find the playlist's row in the list and to read the playlist
        // back at the end.
        int id = EngineApiTest.<Integer>await(cb -> EngineApi.getInstance().addExternalPlaylist("content", "tv", "Mine",
                null, m3u.getPath(), null, null, 24, false, cb));

        SetupStepsTest.current(activity).moveToNextFragment(new ExternalPlaylistsFragment());
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof ExternalPlaylistsFragment
                && SetupStepsTest.current(activity).findActionById(id) != null);
        BaseGuidedStepFragment playlists = SetupStepsTest.current(activity);
        playlists.onGuidedActionClicked(playlists.findActionById(id));
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof EditExternalPlaylistFragment
                && SetupStepsTest.current(activity).findActionById(4) != null);
        BaseGuidedStepFragment edit = SetupStepsTest.current(activity);
        edit.findActionById(4).setDescription("Films");
        // The button with id 1 is pressed to save, and the interval row is left as it is.
        edit.onGuidedActionClicked(edit.findButtonActionById(1));
        // the list it returns to names the playlist anew
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) == playlists
                && "Films".contentEquals(playlists.findActionById(id).getTitle()));

        ExternalPlaylistResponse saved = EngineApiTest.await(cb -> EngineApi.getInstance().getExternalPlaylist(id, cb));
        assertEquals(24 * 3600, saved.update_interval);
    }
}
