/*
 * Checks that a programme scheduled from the guide makes the DVR scheduler set an alarm ten
 * minutes before the programme starts. It also checks that firing that alarm, and later a
 * boot-completed broadcast, each ask for the scheduler service again. The test starts the engine
 * and main activity, imports a one-programme guide and schedules the programme through the
 * recorder singleton. It then starts the scheduler service from the request the scheduler made.
 * Each later step reads, and first clears, the shadow application's list of started services.
 */
package org.ixritra.tvapp.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.tvapp.EPGEvent;
import org.ixritra.tvapp.dvr.services.DvrSchedulerService;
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
 * In a process of its own: the scheduler is one per process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class DvrAlarmTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void schedulerSleepsUntilAnAlarmBeforeTheProgramAndWakesFromItOrABoot() throws Exception {
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.setupContentProvider(LegacyChannelsContentProvider.class, TvContract.getAuthority());
        EngineStartTest.idleUntil(() -> EngineApi.getInstance().isRunning());
        // Guide times are epoch seconds, and the programme starts an hour from now so its alarm
        // still lies ahead. For example, now = 1,000,000 s gives hour = 1,003,600.
        long hour = System.currentTimeMillis() / 1000 + 3600;
        // The loopback URL on port 1 only gives the programme a channel; this test never plays it.
        ProgramGuideTest.importGuide(folder, activity, ProgramGuideTest.programme(hour, hour + 1800, "Film", null), "http://127.0.0.1:1/one.ts");
        Channel channel = activity.getChannelTuner().getChannels().get(0);
        // getEpgEvents takes milliseconds, hence hour * 1000; the first event is the imported
        // film.
        Program film = EngineApiTest.<List<Program>>await(cb -> activity.getChannelDataManager().getEpgEvents(channel, hour * 1000, cb)).get(0);
        DvrRecorder.getInstance().scheduleProgram(channel.getId(), EPGEvent.fromProgram(film));
        // The service is built from the intent the scheduler asked to start, as the system would
        // build it; schedulerStart() gives null if no such request was made.
        Robolectric.buildService(DvrSchedulerService.class, DvrRecordingTest.schedulerStart()).create().startCommand(0, 1);

        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE));
        EngineStartTest.idleUntil(() -> alarms.peekNextScheduledAlarm() != null);
        // The expected trigger is 600,000 ms (ten minutes) before the start. With hour = 1,003,600
        // s: 1,003,600,000 − 600,000 = 1,003,000,000 ms.
        assertEquals(hour * 1000 - 600_000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // Clearing first means the check below sees only a request made by the alarm, not the one
        // left from scheduling.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Sending the alarm's pending intent does what the alarm going off would; idling the main
        // looper lets its receiver run.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(DvrRecordingTest.schedulerStart() != null);

        // Cleared again, so only the boot broadcast can make the next request.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(DvrRecordingTest.schedulerStart() != null);
    }
}
