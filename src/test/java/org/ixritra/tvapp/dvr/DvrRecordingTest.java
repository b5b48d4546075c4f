package org.ixritra.tvapp.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.items.RecordingSession;
import org.ixritra.tvapp.dvr.items.ScheduleRecordItem;
import org.ixritra.tvapp.dvr.services.DvrSchedulerService;
import org.ixritra.tvapp.main.MainActivity;
import org.ixritra.tvapp.model.TvContract;
import org.ixritra.tvapp.utils.LegacyChannelsContentProvider;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class DvrRecordingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer stream;

    @After
    public void tearDown() {
        if(stream != null) {
            stream.stop(0);
        }
    }

    private int serveStream() throws Exception {
        stream = liveStream();
        return stream.getAddress().getPort();
    }

    /**
     * A live stream on loopback: 1 KB every 10 ms, for at most 10 s.
     */
    static HttpServer liveStream() throws Exception {
        HttpServer stream = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        stream.createContext("/live.ts", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try(OutputStream out = exchange.getResponseBody()) {
                byte[] chunk = new byte[1024];
                for(int i = 0; i < 1000; i++) {
                    out.write(chunk);
                    out.flush();
                    Thread.sleep(10);
                }
            }
            catch(Exception e) {
                // the recorder hung up
            }
        });
        stream.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        stream.start();
        return stream;
    }

    @Test
    public void programOfAChannelIsRecordedFromItsStream() throws Exception {
        int port = serveStream();
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.setupContentProvider(LegacyChannelsContentProvider.class, TvContract.getAuthority());
        EngineStartTest.idleUntil(() -> EngineApi.getInstance().isRunning());
        int channelId = EngineApiTest.<Integer>await(cb -> EngineApi.getInstance().addPlaylistItem("video_url",
                "http://127.0.0.1:" + port + "/live.ts", "Sport", "tv", null, null, null, 1, cb));
        EngineStartTest.idleUntil(() -> activity.getChannelTuner().getChannelCount() == 1);

        ContentValues program = new ContentValues();
        program.put("channel_id", channelId);
        program.put("title", "Match");
        Uri programUri = activity.getContentResolver().insert(TvContract.buildProgramUri(0).buildUpon().path(LegacyChannelsContentProvider.PROGRAMS_TABLE_NAME).build(), program);

        RecordingSession session = new RecordingSession(activity);
        session.setScheduleRecordItem(new ScheduleRecordItem());
        session.onTune(TvContract.buildChannelUri(channelId));
        session.onStartRecording(programUri);

        File[] file = new File[1];
        EngineStartTest.idleUntil(() -> {
            File[] found = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
                    .listFiles((dir, name) -> name.startsWith("ace-rec-"));
            file[0] = found != null && found.length > 0 ? found[0] : null;
            return file[0] != null && file[0].length() > 4 * 1024;
        });
        session.onStopRecording();

        EngineStartTest.idleUntil(() -> {
            try(Cursor recorded = activity.getContentResolver().query(TvContract.RecordedPrograms.CONTENT_URI, null, null, null, null)) {
                return recorded.getCount() == 1;
            }
        });
        try(Cursor recorded = activity.getContentResolver().query(TvContract.RecordedPrograms.CONTENT_URI, null, null, null, null)) {
            recorded.moveToFirst();
            assertEquals("Match", recorded.getString(recorded.getColumnIndex("title")));
            assertEquals(Uri.fromFile(file[0]).toString(), recorded.getString(recorded.getColumnIndex("recording_data_uri")));
        }
        assertTrue(file[0].length() > 4 * 1024);
    }

    /**
     * The scheduler's request to start its service, which the system would serve.
     */
    static android.content.Intent schedulerStart() {
        return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(started -> started.getComponent() != null && DvrSchedulerService.class.getName().equals(started.getComponent().getClassName()))
                .findFirst().orElse(null);
    }

    @Test
    public void recordingPlaysFromItsDetailsAndContinuesWhereItStopped() throws Exception {
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        File file = folder.newFile("ace-rec-0");
        Files.write(file.toPath(), new byte[4096]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.setupContentProvider(LegacyChannelsContentProvider.class, TvContract.getAuthority());
        ContentValues values = new ContentValues();
        values.put("title", "Match");
        values.put("recording_data_uri", Uri.fromFile(file).toString());
        values.put("recording_duration_millis", 60000);
        Uri recording = activity.getContentResolver().insert(TvContract.RecordedPrograms.CONTENT_URI, values);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // the DVR home lists it
        DvrPresenter.getInstance().showDvr();
        EngineStartTest.idleUntil(() -> org.ixritra.tvapp.main.ProgramGuideTest.shows(activity.findViewById(R.id.dvr_container), "Match"));
        DvrPresenter.getInstance().showDvr(DvrPresenter.Screen.RECORD_DETAILS_SCREEN, DvrPresenter.BundleFactory.createBundleForRecordDetailsFragment(DvrDbHelper.getRecordedProgram(recording)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.findViewById(R.id.play_layout).performClick();
        android.content.Intent play = shadowOf(activity).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<ActivityTimeShiftPlayer> player = Robolectric.buildActivity(ActivityTimeShiftPlayer.class, play).setup();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // the video is laid out on the player's surface
        assertTrue(player.get().findViewById(R.id.surface).getLayoutParams().height > 0);
        player.pause().stop().destroy();
        long stoppedAt = DvrDbHelper.getRecordedProgram(recording).getPlaybackTimeMillis();
        assertTrue(stoppedAt >= 2000);

        DvrPresenter.getInstance().showDvr(DvrPresenter.Screen.RECORD_DETAILS_SCREEN, DvrPresenter.BundleFactory.createBundleForRecordDetailsFragment(DvrDbHelper.getRecordedProgram(recording)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.findViewById(R.id.continue_playing).performClick();
        assertEquals(stoppedAt, shadowOf(activity).getNextStartedActivity().getLongExtra("arg_recorder_program_start_time", 0));
    }

}
