/*
 * Tests series recording on a guide of three "Show" programmes, two of them the same episode, plus
 * one "Other". "Record all" must schedule each distinct episode once and mark the series as
 * record-all. Scheduling one more guide episode with scheduleSeriesOne must then join that series
 * rather than create a second one.
 */
package org.ixritra.tvapp.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.tvapp.EPGEvent;
import org.ixritra.tvapp.main.MainActivity;
import org.ixritra.tvapp.main.ProgramGuideTest;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.model.Program;
import org.ixritra.tvapp.model.TvContract;
import org.ixritra.tvapp.utils.LegacyChannelsContentProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * In a process of its own: the recorder and the app are one per process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class DvrSeriesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordingAllOfASeriesSchedulesEachOfItsEpisodesInTheGuideOnce() throws Exception {
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.setupContentProvider(LegacyChannelsContentProvider.class, TvContract.getAuthority());
        EngineStartTest.idleUntil(() -> EngineApi.getInstance().isRunning());
        // Epoch seconds an hour ahead. Each programme lasts 1800 s, and they run back to back from
        // hour, hour+1800, hour+3600 and hour+5400.
        long hour = System.currentTimeMillis() / 1000 + 3600;
        // The fourth argument marks the episode: the first and third "Show" entries share "0.0.",
        // so the title has two distinct episodes.
        ProgramGuideTest.importGuide(folder, activity, ProgramGuideTest.programme(hour, hour + 1800, "Show", "0.0.") + ProgramGuideTest.programme(hour + 1800, hour + 3600, "Show", "0.1.")
                + ProgramGuideTest.programme(hour + 3600, hour + 5400, "Show", "0.0.") + ProgramGuideTest.programme(hour + 5400, hour + 7200, "Other", "0.2."), "http://127.0.0.1:1/one.ts");
        Channel channel = activity.getChannelTuner().getChannels().get(0);
        List<Program> programs = EngineApiTest.await(cb -> activity.getChannelDataManager().getEpgEvents(channel, hour * 1000, cb));

        // the series settings dialog's "record all"; the repeat of episode 1 is not scheduled twice
        assertEquals(2, DvrRecorder.getInstance().scheduleSeriesMany(channel.getId(), "Show"));
        assertTrue(DvrDbHelper.getScheduledSeriesItem("Show").isRecordAll());
        // one more episode of it from the guide joins the same series
        Program first = programs.get(0);
        assertTrue(DvrRecorder.getInstance().scheduleSeriesOne(channel.getId(), EPGEvent.fromProgram(first)));
        // The count stays at one series item, so the single scheduling joined the existing series.
        assertEquals(1, DvrDbHelper.getScheduledSeriesItems().size());
    }
}
