/*
 * Checks that a RecordingSession tuned to a channel writes that channel's live stream to a file
 * and stores it as a recorded program. It also holds two helpers the other DVR tests reuse.
 * liveStream serves a slow HTTP stream on loopback. The test adds a playlist item pointing at it,
 * inserts a program row and drives the session through tune, start and stop. It then watches the
 * public Downloads folder for an "ace-rec-" file. schedulerStart finds the scheduler's request to
 * start its service. The stream field is shared with tearDown, which stops the server after each
 * test.
 */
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
import org.ixritra.tvapp.dvr.items.RecordingSession;
import org.ixritra.tvapp.dvr.items.ScheduleRecordItem;
import org.ixritra.tvapp.dvr.services.DvrSchedulerService;
import org.ixritra.tvapp.main.MainActivity;
import org.ixritra.tvapp.model.TvContract;
import org.ixritra.tvapp.utils.LegacyChannelsContentProvider;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class DvrRecordingTest {
    /**
     * Set by serveStream and stopped by tearDown; it stays null in any test that serves no stream.
     */
    private HttpServer stream;

    @After
    public void tearDown() {
        // Without this check, a test that never called serveStream would fail in teardown.
        if(stream != null) {
            stream.stop(0);
        }
    }

    /**
     * Starts a stream that tearDown will stop and returns the port the system picked.
     */
    private int serveStream() throws Exception {
        stream = liveStream();
        return stream.getAddress().getPort();
    }

    /**
     * A live stream on loopback: 1 KB every 10 ms, for at most 10 s.
     */
    static HttpServer liveStream() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress; a backlog of 0
        // uses the system default.
        HttpServer stream = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        stream.createContext("/live.ts", exchange -> {
            // A length of 0 makes the response chunked with no stated end, as a live stream is.
            exchange.sendResponseHeaders(200, 0);
            try(OutputStream out = exchange.getResponseBody()) {
                byte[] chunk = new byte[1024];
                // 1000 chunks of 1024 bytes, with a 10 ms sleep after each: about 1 MB over at
                // least 10 s.
                for(int i = 0; i < 1000; i++) {
                    out.write(chunk);
                    // Each chunk is flushed at once, so the recording's file grows while the test
                    // waits.
                    out.flush();
                    Thread.sleep(10);
                }
            }
            catch(Exception e) {
                // the recorder hung up
            }
        });
        // Without an executor, exchanges run on the server's dispatcher thread, so one response
        // lasting 10 s would hold up any other request.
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
        // The engine answers with the new item's id, which is used as the channel id below.
        int channelId = EngineApiTest.<Integer>await(cb -> EngineApi.getInstance().addPlaylistItem("video_url",
                "http://127.0.0.1:" + port + "/live.ts", "Sport", "tv", null, null, null, 1, cb));
        // The session is tuned only after the tuner has picked up the new channel.
        EngineStartTest.idleUntil(() -> activity.getChannelTuner().getChannelCount() == 1);

        ContentValues program = new ContentValues();
        program.put("channel_id", channelId);
        program.put("title", "Match");
        // The row goes to the programs table's path; the built program URI only supplies the
        // scheme and authority. The returned URI is what onStartRecording gets.
        Uri programUri = activity.getContentResolver().insert(TvContract.buildProgramUri(0).buildUpon().path(LegacyChannelsContentProvider.PROGRAMS_TABLE_NAME).build(), program);

        // The session is driven by hand in the order tune, start recording, stop recording.
        RecordingSession session = new RecordingSession(activity);
        session.setScheduleRecordItem(new ScheduleRecordItem());
        session.onTune(TvContract.buildChannelUri(channelId));
        session.onStartRecording(programUri);

        // A one-element array lets the lambda below hand the found file out.
        File[] file = new File[1];
        EngineStartTest.idleUntil(() -> {
            // listFiles gives null when the folder is missing, hence the null check that follows.
            File[] found = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
                    .listFiles((dir, name) -> name.startsWith("ace-rec-"));
            file[0] = found != null && found.length > 0 ? found[0] : null;
            // More than 4 KB means more than four chunks of the stream have been written before
            // recording stops.
            return file[0] != null && file[0].length() > 4 * 1024;
        });
        session.onStopRecording();

        // The recorded row is polled for until exactly one exists, instead of being checked right
        // after stop.
        EngineStartTest.idleUntil(() -> {
            try(Cursor recorded = activity.getContentResolver().query(TvContract.RecordedPrograms.CONTENT_URI, null, null, null, null)) {
                return recorded.getCount() == 1;
            }
        });
        try(Cursor recorded = activity.getContentResolver().query(TvContract.RecordedPrograms.CONTENT_URI, null, null, null, null)) {
            recorded.moveToFirst();
            assertEquals("Match", recorded.getString(recorded.getColumnIndex("title")));
            // The row must point at the very file found on disk, as a file URI string.
            assertEquals(Uri.fromFile(file[0]).toString(), recorded.getString(recorded.getColumnIndex("recording_data_uri")));
        }
        assertTrue(file[0].length() > 4 * 1024);
    }

    /**
     * The scheduler's request to start its service, which the system would serve.
     */
    static android.content.Intent schedulerStart() {
        // Gives the first started-service intent whose component class is DvrSchedulerService, or
        // null if none. Intents without a component are skipped before their class name is read.
        return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(started -> started.getComponent() != null && DvrSchedulerService.class.getName().equals(started.getComponent().getClassName()))
                .findFirst().orElse(null);
    }
}
