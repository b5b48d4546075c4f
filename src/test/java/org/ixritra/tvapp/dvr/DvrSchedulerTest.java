/*
 * Tests the whole scheduled-recording path. A programme imported into the guide is scheduled
 * through the recorder, and the scheduler service, started from the scheduler's own request,
 * switches it to recording. Stopping it must leave a recorded program whose file has data. The
 * program's state is read through DvrDbHelper at each step: CAN_BE_RECORDED, then IS_SCHEDULED,
 * then IS_RECORDING. DvrRecordingTest's live stream feeds the channel, and the test stops it at
 * the end.
 */
package org.ixritra.tvapp.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.tvapp.EPGEvent;
import org.ixritra.tvapp.dvr.constants.Const;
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

import java.io.File;
import java.util.List;

/**
 * In a process of its own: the scheduler, the recorder and the app are one per process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class DvrSchedulerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void programScheduledFromTheGuideIsRecordedByTheScheduler() throws Exception {
        HttpServer stream = DvrRecordingTest.liveStream();
        int port = stream.getAddress().getPort();
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.setupContentProvider(LegacyChannelsContentProvider.class, TvContract.getAuthority());
        EngineStartTest.idleUntil(() -> EngineApi.getInstance().isRunning());
        // Epoch seconds, four seconds ahead: the programme is still in the future when scheduled,
        // yet starts soon enough to be recorded during the test.
        long start = System.currentTimeMillis() / 1000 + 4;
        // an hour long: it can't be over before the scheduler's first pass, however slow the machine
        ProgramGuideTest.importGuide(folder, activity, ProgramGuideTest.programme(start, start + 3600, "Late news", null), "http://127.0.0.1:" + port + "/live.ts");

        // as the guide row builds its events and schedules one on ENTER
        Channel channel = activity.getChannelTuner().getChannels().get(0);
        // getEpgEvents takes milliseconds; the first event is the imported programme.
        Program program = EngineApiTest.<List<Program>>await(cb -> activity.getChannelDataManager().getEpgEvents(channel, start * 1000, cb)).get(0);
        EPGEvent event = EPGEvent.fromProgram(program);
        // The state is worked out against the current time in milliseconds, so the same event
        // gives a different state once its start has passed.
        assertEquals(Const.DvrProgramState.CAN_BE_RECORDED, DvrDbHelper.getDvrDpgInfoForProgram(activity.getContentResolver(), channel.getId(), event, System.currentTimeMillis()).getState());
        // True means the programme was added to the schedule; the state check that follows
        // confirms it.
        assertTrue(DvrRecorder.getInstance().scheduleProgram(channel.getId(), event));
        assertEquals(Const.DvrProgramState.IS_SCHEDULED, DvrDbHelper.getDvrDpgInfoForProgram(activity.getContentResolver(), channel.getId(), event, System.currentTimeMillis()).getState());

        // the system starts the service that the scheduler asks for
        Robolectric.buildService(DvrSchedulerService.class, DvrRecordingTest.schedulerStart()).create().startCommand(0, 1);
        // Idles until the scheduler has begun recording, which can happen only after the start
        // time four seconds ahead.
        EngineStartTest.idleUntil(() -> DvrDbHelper.getDvrDpgInfoForProgram(activity.getContentResolver(), channel.getId(), event, System.currentTimeMillis()).getState() == Const.DvrProgramState.IS_RECORDING);
        // once the recording has data, it is stopped as the scheduler stops it at the programme's end
        File downloads = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        EngineStartTest.idleUntil(() -> {
            File[] found = downloads.listFiles((dir, name) -> name.startsWith("ace-rec-"));
            // More than 1024 bytes means at least one full chunk of the stream is in the one
            // recording file.
            return found != null && found.length == 1 && found[0].length() > 1024;
        });
        // The only scheduled item is the one added above, so its URI names the recording to stop.
        DvrRecorder.getInstance().stopRecording(DvrDbHelper.getAllScheduledItems().get(0).getUri());
        EngineStartTest.idleUntil(() -> {
            try(Cursor recorded = activity.getContentResolver().query(TvContract.RecordedPrograms.CONTENT_URI, null, null, null, null)) {
                // The first recorded row's file URI is turned into a path, and that file must hold
                // more than 1 KB.
                return recorded.moveToFirst() && new File(Uri.parse(recorded.getString(recorded.getColumnIndex("recording_data_uri"))).getPath()).length() > 1024;
            }
        });
        // With a delay of 0, stopping the server does not wait for the still open exchange.
        stream.stop(0);
    }
}
