/*
 * Builds a guide file with one programme running from ten minutes ago to ten minutes ahead, adds a
 * playlist channel named One, and adds the guide as an EPG source through TV settings. A path that
 * does not exist is tried first and must leave the engine with no sources. Programs for the
 * channel are requested once before the source exists and polled again afterwards. This checks
 * that the earlier, empty answer is not still served once the engine has the new guide.
 */
package org.ixritra.tvapp.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.sdk.controller.api.response.EpgSourcesResponse;
import org.ixritra.tvapp.main.MainActivity;
import org.ixritra.tvapp.main.ProgramGuideTest;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.model.Program;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class EpgSourceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * TV settings, EPG sources, Add: a guide whose channel is named like a playlist channel gives
     * that channel its programs.
     */
    @Test
    public void epgSourceAddedInSettingsGivesAChannelItsPrograms() throws Exception {
        // now is in seconds to match the programme times, while getEpgEvents below is given now *
        // 1000, in milliseconds.
        long now = System.currentTimeMillis() / 1000;
        File guide = ProgramGuideTest.guide(folder, ProgramGuideTest.programme(now - 600, now + 600, "Noon news", null));
        MainActivity activity = SetupStepsTest.start();
        EngineApiTest.<Integer>await(cb -> EngineApi.getInstance().addPlaylistItem("video_url", "http://127.0.0.1:1/one.ts",
                "One", "tv", null, null, null, 1, cb));
        EngineStartTest.idleUntil(() -> activity.getChannelTuner().getChannelCount() == 1);
        // the channel's programs, none yet, are fetched (and kept) before the source is added
        Channel channel = activity.getChannelTuner().getChannels().get(0);
        assertTrue(EngineApiTest.<List<Program>>await(cb -> activity.getChannelDataManager().getEpgEvents(channel, now * 1000, cb)).isEmpty());

        SetupStepsTest.current(activity).moveToNextFragment(new TvSettingsFragment());
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof TvSettingsFragment);
        BaseGuidedStepFragment tvSettings = SetupStepsTest.current(activity);
        tvSettings.onGuidedActionClicked(tvSettings.findActionById(7));
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof EpgSourcesFragment);
        BaseGuidedStepFragment sources = SetupStepsTest.current(activity);
        sources.onGuidedActionClicked(sources.findButtonActionById(-101));
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof EditEpgSourceFragment);
        BaseGuidedStepFragment edit = SetupStepsTest.current(activity);
        // a guide that can't be read is not added
        edit.findActionById(2).setDescription(new File(folder.getRoot(), "missing.xml").getPath());
        edit.onGuidedActionClicked(edit.findButtonActionById(0));
        // No step change is waited for after the failed add; instead the main looper runs one
        // second of posted work before the source count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, EngineApiTest.<EpgSourcesResponse>await(cb -> EngineApi.getInstance().getEpgSources(null, null, cb)).sources.length);
        edit.findActionById(2).setDescription(guide.getPath());
        edit.onGuidedActionClicked(edit.findButtonActionById(0));
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof EpgSourcesFragment);

        // the engine's epg-updated drops the kept programs
        List<Program> programs = null;
        // Up to 100 tries 20 ms apart, about two seconds, until the programs are non-empty; the
        // channel is looked up again on each try instead of reusing the earlier one.
        for(int i = 0; i < 100 && (programs == null || programs.isEmpty()); i++) {
            Thread.sleep(20);
            Channel matched = activity.getChannelTuner().getChannels().get(0);
            programs = EngineApiTest.await(cb -> activity.getChannelDataManager().getEpgEvents(matched, now * 1000, cb));
        }
        assertEquals("Noon news", programs.get(0).getTitle());
    }
}
