/*
 * Writes an M3U file with two entries, types its path into Add content and names the import
 * Family. It then waits until the tuner has two channels and checks that the engine's first
 * external playlist is named Family.
 */
package org.ixritra.tvapp.setup;

import static org.junit.Assert.assertEquals;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.sdk.controller.api.response.ExternalPlaylistsResponse;
import org.ixritra.tvapp.main.MainActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class ImportPlaylistTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Add content with an M3U file: the import step names it, and Import makes it an external
     * playlist whose channels reach the tuner.
     */
    @Test
    public void m3uPlaylistIsImportedFromAddContent() throws Exception {
        File m3u = folder.newFile("list.m3u");
        // Two #EXTINF entries, so a tuner count of 2 shows that both were read from the file.
        Files.write(m3u.toPath(), ("#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:1/one.ts\n#EXTINF:-1,Two\nhttp://127.0.0.1:1/two.ts\n")
                .getBytes(StandardCharsets.UTF_8));
        MainActivity activity = SetupStepsTest.start();

        BaseGuidedStepFragment addContent = SetupStepsTest.current(activity);
        addContent.findActionById(4).setDescription(m3u.getPath());
        addContent.onGuidedActionClicked(addContent.findButtonActionById(0));
        // A file path leads to ImportPlaylistFragment, whereas the stream link in AddContentTest
        // leads to ImportContentFragment.
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof ImportPlaylistFragment);

        BaseGuidedStepFragment importPlaylist = SetupStepsTest.current(activity);
        importPlaylist.findActionById(2).setDescription("Family");
        importPlaylist.onGuidedActionClicked(importPlaylist.findButtonActionById(0));
        // Waiting on the channel count rather than on a step change makes sure both entries have
        // reached the tuner before the playlists are read.
        EngineStartTest.idleUntil(() -> activity.getChannelTuner().getChannelCount() == 2);
        ExternalPlaylistsResponse playlists = EngineApiTest.await(cb -> EngineApi.getInstance().getExternalPlaylists(cb));
        // playlist[0] is read as the imported one, since no other external playlist is added in
        // this test.
        assertEquals("Family", playlists.playlist[0].name);
    }
}
