/*
 * Tests the DVR screens against rows inserted straight into the channels content provider. The
 * first test adds a recorded program backed by a 4 KB file and checks that the DVR home lists it.
 * It plays the recording from its details screen in the time-shift player, then checks that the
 * stopped position is saved and handed to "continue playing". The second test opens a scheduled
 * item's details and removes it from the schedule with the cancel button. Both tests read rows
 * back through DvrDbHelper rather than keeping the objects they inserted.
 */
package org.ixritra.tvapp.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.main.MainActivity;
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
import java.nio.file.Files;

/**
 * In a process of its own: the app and its channel data are one per process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class DvrPlaybackTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordingPlaysFromItsDetailsAndContinuesWhereItStopped() throws Exception {
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        // The name starts with "ace-rec-", the prefix the recording tests search for; 4096 zero
        // bytes are the recording's data.
        File file = folder.newFile("ace-rec-0");
        Files.write(file.toPath(), new byte[4096]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.setupContentProvider(LegacyChannelsContentProvider.class, TvContract.getAuthority());
        ContentValues values = new ContentValues();
        values.put("title", "Match");
        values.put("recording_data_uri", Uri.fromFile(file).toString());
        // One minute long, so the three seconds of play below stay well within it.
        values.put("recording_duration_millis", 60000);
        // The returned URI is how the recording is read back later, so each read sees the playback
        // position stored at that moment.
        Uri recording = activity.getContentResolver().insert(TvContract.RecordedPrograms.CONTENT_URI, values);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // the DVR home lists it
        DvrPresenter.getInstance().showDvr();
        EngineStartTest.idleUntil(() -> org.ixritra.tvapp.main.ProgramGuideTest.shows(activity.findViewById(R.id.dvr_container), "Match"));
        // The details bundle is built from the recording as just read from the provider.
        DvrPresenter.getInstance().showDvr(DvrPresenter.Screen.RECORD_DETAILS_SCREEN, DvrPresenter.BundleFactory.createBundleForRecordDetailsFragment(DvrDbHelper.getRecordedProgram(recording)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.findViewById(R.id.play_layout).performClick();
        // The play click starts the player; the intent it started is taken and used to build the
        // player activity, as the system would.
        android.content.Intent play = shadowOf(activity).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<ActivityTimeShiftPlayer> player = Robolectric.buildActivity(ActivityTimeShiftPlayer.class, play).setup();
        // Three seconds of main-looper time let the player lay out and run, which the check of a
        // saved position of at least 2000 ms below relies on.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // the video is laid out on the player's surface
        assertTrue(player.get().findViewById(R.id.surface).getLayoutParams().height > 0);
        // The player's whole shutdown runs before the position is read, so whatever it saves on
        // the way is in the provider.
        player.pause().stop().destroy();
        long stoppedAt = DvrDbHelper.getRecordedProgram(recording).getPlaybackTimeMillis();
        assertTrue(stoppedAt >= 2000);

        // The recording is read again so the new details bundle carries the position just saved.
        DvrPresenter.getInstance().showDvr(DvrPresenter.Screen.RECORD_DETAILS_SCREEN, DvrPresenter.BundleFactory.createBundleForRecordDetailsFragment(DvrDbHelper.getRecordedProgram(recording)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.findViewById(R.id.continue_playing).performClick();
        // "Continue" must start the player at exactly the stored position, passed as
        // "arg_recorder_program_start_time". A missing extra reads as 0 and fails, since stoppedAt
        // is at least 2000.
        assertEquals(stoppedAt, shadowOf(activity).getNextStartedActivity().getLongExtra("arg_recorder_program_start_time", 0));
    }

    /**
     * The details of a scheduled program remove it from the schedule.
     */
    @Test
    public void aScheduledProgramIsRemovedFromItsDetails() throws Exception {
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.setupContentProvider(LegacyChannelsContentProvider.class, TvContract.getAuthority());
        ContentValues values = new ContentValues();
        values.put("title", "Late news");
        // Times are epoch milliseconds, one and two hours ahead, so the item is still in the
        // future when its details open.
        values.put("start_record_time", System.currentTimeMillis() + 3600000);
        values.put("end_record_time", System.currentTimeMillis() + 7200000);
        activity.getContentResolver().insert(TvContract.ScheduledPrograms.CONTENT_URI, values);

        DvrPresenter.getInstance().showDvr(DvrPresenter.Screen.SCHEDULE_DETAILS_SCREEN,
                DvrPresenter.BundleFactory.createBundleForScheduleDetailsFragment(DvrDbHelper.getAllScheduledItems().get(0), false));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The test does not check at once; it idles until the schedule read back through
        // DvrDbHelper is empty.
        activity.findViewById(R.id.cancel_layout).performClick();
        EngineStartTest.idleUntil(() -> DvrDbHelper.getAllScheduledItems().isEmpty());
    }
}
