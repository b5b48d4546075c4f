/*
 * Records a scheduled program from a tuned channel into a file under the public Downloads
 * directory, then registers that file as a recorded program. onTune stores the channel id.
 * onStartRecording reads the program's metadata from its content URI and starts a background
 * RecordingThread. That thread resolves the channel's playback URL, copies the stream into the
 * file until interrupted, and calls notifyStopped. onStopRecording supplies the interrupt,
 * notifyStopped inserts a RecordedPrograms row and broadcasts its URI, and failures go to
 * notifyError, which hands the schedule item to DvrRecorder; setScheduleRecordItem must come
 * before onTune because notifyTuned reads that item's end time.
 */
package org.ixritra.tvapp.dvr.items;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.ixritra.sdk.EngineSession;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.TransportFileDescriptor;
import org.ixritra.sdk.utils.ThreadManager;
import org.ixritra.tvapp.TvApplication;
import org.ixritra.tvapp.TvInputService;
import org.ixritra.tvapp.dvr.DvrRecorder;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.model.TvContract;

public class RecordingSession extends TvInputService.RecordingSession {
    private static final String TAG = "IxriTra/RecSession";
    private final Context mContext;
    /**
     * Shared by every session in the process; each started recording takes the next value as its
     * sequence number for the file name and the logs.
     */
    private static AtomicInteger sSessionCounter = new AtomicInteger();
    /**
     * Wall-clock time the recording actually began. It feeds the file name and the start and
     * duration of the recorded row, whereas mScheduledStartTime and mScheduledStopTime come from
     * the program row and only appear in log lines.
     */
    private long mStartTime;
    private String mProgramTitle = null;
    private String mSeasonTitle = null;
    private String mSeasonNumber = null;
    private String mEpisodeTitle = null;
    private String mEpisodeNumber = null;
    private String mCanonicalGenre = null;
    private String mPosterArtUri = null;
    private Thread mRecordingThread = null;
    private long mScheduledStartTime;
    private long mScheduledStopTime;
    private boolean isTuned;
    /**
     * Stays -1 until onTune parses it from the channel URI; getPlaybackUri looks the channel up by
     * this id.
     */
    private long mChannelId = -1;
    private boolean isTuneStarted;

    private ScheduleRecordItem scheduleRecordItem;

    public RecordingSession(Context context) {
        super(context);
        mContext = context;
    }

    public void setScheduleRecordItem(ScheduleRecordItem scheduleRecordItem) {
        this.scheduleRecordItem = scheduleRecordItem;
    }

    @Override
    public void onTune(Uri channelUri) {
        Log.d(TAG, "onTune: uri=" + channelUri.toString());
        // parseId reads the URI's last path segment as a number, so a URI ending in /42 gives 42.
        mChannelId = ContentUris.parseId(channelUri);
        isTuneStarted = true;
        // This calls the override below, which only sets isTuned and releases the session when the
        // schedule's end time has already passed.
        notifyTuned(channelUri);
    }

    @Override
    public void onStartRecording(Uri programUri) {
        Log.d(TAG, "onStartRecording: programUri=" + programUri);

        // A null program URI leaves the session idle: no metadata is read and no thread is
        // started.
        if(programUri == null) {
            return;
        }

        mStartTime = System.currentTimeMillis();

        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().query(programUri, null, null, null, null);
            if(cursor == null || cursor.getCount() == 0) {
                Log.d(TAG, "onStartRecording: rec not found");
                return;
            }

            // Only the first row is used. Each column is copied only if it exists and is not null,
            // so a missing field keeps its earlier value (null, or 0 for the two times), and
            // notifyStopped leaves the null strings out.
            if(cursor.moveToNext()) {
                int titleIndex = cursor.getColumnIndex("title");
                if(titleIndex >= 0 && !cursor.isNull(titleIndex)) {
                    mProgramTitle = cursor.getString(titleIndex);
                }

                int seasonTitleIndex = cursor.getColumnIndex("season_title");
                if(seasonTitleIndex >= 0 && !cursor.isNull(seasonTitleIndex)) {
                    mSeasonTitle = cursor.getString(seasonTitleIndex);
                }

                int seasonNumberIndex = cursor.getColumnIndex("season_display_number");
                if(seasonNumberIndex >= 0 && !cursor.isNull(seasonNumberIndex)) {
                    mSeasonNumber = cursor.getString(seasonNumberIndex);
                }

                int episodeTitleIndex = cursor.getColumnIndex("episode_title");
                if(episodeTitleIndex >= 0 && !cursor.isNull(episodeTitleIndex)) {
                    mEpisodeTitle = cursor.getString(episodeTitleIndex);
                }

                int episodeNumberIndex = cursor.getColumnIndex("episode_display_number");
                if(episodeNumberIndex >= 0 && !cursor.isNull(episodeNumberIndex)) {
                    mEpisodeNumber = cursor.getString(episodeNumberIndex);
                }

                int startTimeIndex = cursor.getColumnIndex("start_time_utc_millis");
                if(startTimeIndex >= 0 && !cursor.isNull(startTimeIndex)) {
                    mScheduledStartTime = cursor.getLong(startTimeIndex);
                }

                int endTimeIndex = cursor.getColumnIndex("end_time_utc_millis");
                if(endTimeIndex >= 0 && !cursor.isNull(endTimeIndex)) {
                    mScheduledStopTime = cursor.getLong(endTimeIndex);
                }

                int canonicalGenreIndex = cursor.getColumnIndex("canonical_genre");
                if(canonicalGenreIndex >= 0 && !cursor.isNull(canonicalGenreIndex)) {
                    mCanonicalGenre = cursor.getString(canonicalGenreIndex);
                }

                int posterUriIndex = cursor.getColumnIndex("poster_art_uri");
                if(posterUriIndex >= 0 && !cursor.isNull(posterUriIndex)) {
                    mPosterArtUri = cursor.getString(posterUriIndex);
                }

                // getAndIncrement hands out 0 to the first recording in the process, 1 to the
                // next, and so on.
                int n = sSessionCounter.getAndIncrement();
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

                Log.d(TAG, "onStartRecording: start=" + formatter.format(new Date(mScheduledStartTime))
                        + " end=" + formatter.format(new Date(mScheduledStopTime))
                        + " seq=" + n
                        + " title=" + mProgramTitle
                        + " season=" + mSeasonNumber + ":" + mSeasonTitle
                        + " episode=" + mEpisodeNumber + ":" + mEpisodeTitle);

                // The capture runs off this callback. The thread is kept in mRecordingThread so
                // onStopRecording can interrupt it.
                mRecordingThread = new Thread(new RecordingThread(n));
                mRecordingThread.start();
            }
        }
        catch(Exception e) {
            // Any failure here is logged and reported through notifyError. No thread is started.
            Log.e(TAG, "onStartRecording: error", e);
            notifyError();
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onStopRecording() {

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Log.d(TAG, "onStopRecording: start=" + formatter.format(new Date(mScheduledStartTime))
                + " stop=" + formatter.format(new Date(mScheduledStopTime)));

        // The interrupt only sets the flag that the copy loop checks; the thread then closes the
        // file and calls notifyStopped itself. If no thread was started, stopping does nothing.
        if(mRecordingThread != null) {
            mRecordingThread.interrupt();
        }
    }

    private void notifyStopped(String dataUri) {
        Log.d(TAG, "notifyStopped: uri=" + dataUri + " genres=" + mCanonicalGenre + " poster=" + mPosterArtUri);

        final long endTime = System.currentTimeMillis();
        // Duration is measured from the actual start, not the scheduled one: started at 1,000,000
        // and stopped at 1,360,000 gives 360,000 ms, which is six minutes.
        final long durationMillis = endTime - mStartTime;
        final ContentResolver resolver = mContext.getContentResolver();
        final ContentValues values = new ContentValues();

        values.put("recording_data_uri", dataUri);
        values.put("start_time_utc_millis", mStartTime);
        values.put("end_time_utc_millis", endTime);
        values.put("recording_duration_millis", durationMillis);

        if(mProgramTitle != null) {
            values.put("title", mProgramTitle);
        }
        if(mSeasonTitle != null) {
            values.put("season_title", mSeasonTitle);
        }
        if(mSeasonNumber != null) {
            values.put("season_display_number", mSeasonNumber);
        }
        if(mEpisodeTitle != null) {
            values.put("episode_title", mEpisodeTitle);
        }
        if(mEpisodeNumber != null) {
            values.put("episode_display_number", mEpisodeNumber);
        }
        if(mPosterArtUri != null) {
            values.put("poster_art_uri", mPosterArtUri);
        }
        if(mCanonicalGenre != null) {
            values.put("canonical_genre", mCanonicalGenre);
        }

        // The URI of the new row, or whatever insert returns if the row is refused, is passed on
        // unchecked to the broadcast.
        final Uri uri = resolver.insert(TvContract.RecordedPrograms.CONTENT_URI, values);
        notifyRecordingStopped(uri);
    }

    @Override
    public void onRelease() {
        Log.d(TAG, "onRelease");
    }

    @Override
    public void notifyTuned(Uri channelUri) {
        isTuned = true;
        // A tune that completes after the scheduled end releases the session at once.
        if (System.currentTimeMillis() >= scheduleRecordItem.getEndRecordTimeMillis()) {
            onRelease();
        }
    }

    @Override
    public void notifyRecordingStopped(Uri recordedProgramUri) {
        // The broadcast goes out before the session is released.
        sendRecordFinishedBroadcast(recordedProgramUri);
        onRelease();
    }

    private void sendRecordFinishedBroadcast(Uri recordedProgramUri) {
        Intent intent = new Intent("action_program_recorded");
        intent.putExtra("arg_recorder_program_uri", recordedProgramUri);
        // Restricting the intent to one package keeps the broadcast within the application with
        // that id.
        intent.setPackage(IxriTra.getApplicationId());
        TvApplication.context().sendBroadcast(intent);
    }

    @Override
    public void notifyError() {
        DvrRecorder.getInstance().onError(scheduleRecordItem);
        onRelease();
    }

    public boolean isTuned() {
        return isTuned;
    }

    public boolean isTuneStarted() {
        return isTuneStarted;
    }

    /**
     * The URL the tuned channel plays: a direct channel's own, else the one of the engine's
     * session for it.
     */
    private Uri getPlaybackUri() throws Exception {
        // A latch and a one-slot array carry the callback's result back to this thread. The lookup
        // runs on the main thread while this thread waits, which is why the method is called from
        // RecordingThread. onError also counts down and leaves the slot null, and that null
        // becomes the IllegalStateException below.
        final CountDownLatch done = new CountDownLatch(1);
        final Object[] result = new Object[1];
        ThreadManager.getInstance().runOnMainThread(() ->
                TvApplication.getInstance().getChannelDataManager().getChannel(mChannelId, new Callback<Channel>() {
                    @Override
                    public void onSuccess(Channel channel) {
                        result[0] = channel;
                        done.countDown();
                    }

                    @Override
                    public void onError(String err) {
                        done.countDown();
                    }
                }));
        done.await();
        Channel channel = (Channel) result[0];
        if(channel == null) {
            throw new IllegalStateException("channel not found: " + mChannelId);
        }
        if(channel.isDirect()) {
            return Uri.parse(channel.getDirectMediaUrl());
        }

        // The source is chosen in a fixed order: the transport file URL if present, else the
        // content id, else the infohash.
        TransportFileDescriptor.Builder builder = new TransportFileDescriptor.Builder();
        if(channel.getTransportFileUrl() != null) {
            builder.setUrl(channel.getTransportFileUrl());
        }
        else if(channel.getContentId() != null) {
            builder.setContentId(channel.getContentId());
        }
        else {
            builder.setInfohash(channel.getInfohash());
        }
        final CountDownLatch started = new CountDownLatch(1);
        final EngineSession[] session = new EngineSession[1];
        // Same wait pattern as above: on failure session[0] stays null and the method throws.
        EngineApi.getInstance().startSession(builder.build(), "http", -1, new Callback<EngineSession>() {
            @Override
            public void onSuccess(EngineSession result) {
                session[0] = result;
                started.countDown();
            }

            @Override
            public void onError(String err) {
                Log.e(TAG, "engine session failed: " + err);
                started.countDown();
            }
        });
        started.await();
        if(session[0] == null) {
            throw new IllegalStateException("no engine session for channel " + mChannelId);
        }
        return Uri.parse(session[0].playbackUrl);
    }

    /**
     * Writes the stream into the file until it ends or the thread is interrupted.
     */
    private static void copyStream(Uri streamUri, OutputStream out) throws IOException {
        URLConnection connection = new URL(streamUri.toString()).openConnection();
        // With both timeouts set, a stalled connect or read fails after 5 seconds with an
        // IOException instead of blocking indefinitely.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try(InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            // The interrupt flag is checked before each read, but a read already blocked on the
            // socket ends only on data, end of stream or the read timeout. End of stream returns
            // normally so the caller can reconnect.
            while(!Thread.currentThread().isInterrupted() && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Body of the background thread started by onStartRecording; mSeq is the counter value taken
     * there.
     */
    private class RecordingThread implements Runnable {
        private int mSeq = 0;
        RecordingThread(int n) {
            mSeq = n;
        }

        @Override
        public void run() {
            try {
                String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
                // Example: seq 3 started at time T gives "<Downloads>/ace-rec-T-3". The counter
                // restarts at 0 with the process, so the start time keeps names distinct.
                String fileName = downloadPath + "ace-rec-" + mStartTime + "-" + mSeq;

                File destFile = new File(fileName);

                Log.d(TAG, "start recording: dest=" + fileName);

                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

                // Failure here, or while opening the file, skips the loop and goes to notifyError,
                // so no recorded-program row is written.
                Uri streamUri = getPlaybackUri();
                Log.d(TAG, "recording stream: uri=" + streamUri);

                // Opened once and shared by every reconnect, so each pass of copyStream appends to
                // the same file.
                OutputStream out = new FileOutputStream(destFile);

                // Only an interrupt ends this loop. A failed connection is logged and tried again
                // after a pause.
                do {
                    try {
                        if (!Thread.currentThread().isInterrupted()) {
                            copyStream(streamUri, out);
                            // Pauses one second after the stream ends cleanly, then reconnects. An
                            // interrupt during the pause throws InterruptedException and ends the
                            // loop.
                            Thread.sleep(1000);
                        }
                        else {
                            Log.d(TAG, "recording thread is interrupted");
                            break;
                        }
                    }
                    catch (InterruptedException ignored) {
                        Log.d(TAG, "recording thread is interrupted: start=" + formatter.format(new Date(mScheduledStartTime))
                                + " stop=" + formatter.format(new Date(mScheduledStopTime)));
                        break;
                    }
                    catch (Exception e) {
                        Log.d(TAG, "error in recording thread: start=" + formatter.format(new Date(mScheduledStartTime))
                                + " stop=" + formatter.format(new Date(mScheduledStopTime))
                                + " err=" + e.getMessage());
                    }
                } while (true);

                out.close();

                notifyStopped("file://" + fileName);
            }
            catch (Exception e) {
                Log.e(TAG, "error in recording thread", e);
                notifyError();
            }
        }
    }
}
