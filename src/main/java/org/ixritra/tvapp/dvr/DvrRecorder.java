/*
 * Coordinates DVR recordings between the schedule rows kept through DvrDbHelper and the recording
 * sessions created by the TV input service. A map keyed by schedule-row URI holds at most one live
 * RecordingSession per scheduled item. Each row's action state moves from ACTION_TUNE to
 * ACTION_START_RECORD when tuning begins, then to ACTION_STOP_RECORD once recording starts.
 * Scheduling methods check timing, write rows and show a toast. tune, startRecording and
 * confirmStartedState create or advance sessions, while the stop, remove, release and onError
 * paths drop the map entry alongside their row changes. notifyProgramsUpdated reconciles every row
 * with the current EPG and refills record-all series. Most public methods are synchronized on the
 * instance, which guards the session map.
 */
package org.ixritra.tvapp.dvr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.ixritra.tvapp.EPGEvent;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.TvApplication;
import org.ixritra.tvapp.TvInputService;
import org.ixritra.tvapp.dvr.items.RecordedProgram;
import org.ixritra.tvapp.dvr.items.RecordingSession;
import org.ixritra.tvapp.dvr.items.ScheduleRecordItem;
import org.ixritra.tvapp.dvr.items.ScheduleSeriesItem;
import org.ixritra.tvapp.dvr.services.DvrSchedulerService;
import org.ixritra.tvapp.epg.Utils;
import org.ixritra.tvapp.model.Program;
import org.ixritra.tvapp.model.TvContract;

public final class DvrRecorder {
    private Context mContext;

    private DvrScheduler dvrScheduler;
    private TvInputService tvInputService;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile DvrRecorder dvrRecorder;
    /**
     * Keyed by Uri.toString() of the schedule row; every add, lookup and remove uses that same
     * form.
     */
    private final HashMap<String, RecordingSession> recordingSessions = new HashMap<>();

    /**
     * These action values are written to schedule rows: tune writes ACTION_START_RECORD,
     * startRecording writes ACTION_STOP_RECORD when recording begins, and onError resets to
     * ACTION_TUNE. checkScheduleAndRefresh treats ACTION_STOP_RECORD as a recording in progress.
     */
    public static final int ACTION_TUNE = 0;
    public static final int ACTION_START_RECORD = 1;
    public static final int ACTION_STOP_RECORD = 2;

    /**
     * Stops the scheduler service and then registers this instance with DvrScheduler, so the
     * scheduler can call back into the recorder.
     */
    private DvrRecorder() {
        mContext = TvApplication.context();
        tvInputService = TvApplication.getInstance().getTvInputService();

        DvrSchedulerService.performStopCommand(mContext);
        dvrScheduler = DvrScheduler.getInstance();
        dvrScheduler.setDvrRecorder(this);
    }

    public static DvrRecorder getInstance() {
        if (dvrRecorder == null) {
            synchronized (DvrRecorder.class) {
                if (dvrRecorder == null) {
                    dvrRecorder = new DvrRecorder();
                }
            }
        }
        return dvrRecorder;
    }

    /**
     * An unknown URI is a no-op. Otherwise the row is removed with a toast, and a series episode
     * is marked removed instead of deleted.
     */
    public synchronized void deleteProgramFromSchedule(Uri uri, String title) {
        ScheduleRecordItem program = DvrDbHelper.getScheduledProgramItem(uri);
        if (program != null)
            removeScheduleSafe(program);
    }

    /**
     * Validity is checked against the end time, so a program already under way can still be
     * scheduled. For example, if it ends at 11:00 and it is 10:30, the difference is positive and
     * the schedule is accepted. A previously removed episode is restored rather than inserted
     * again.
     */
    public synchronized void scheduleProgram(ScheduleRecordItem record) {
        if (!isValidByTime(record.getEndRecordTimeMillis()))
            return;

        if (record.isRemovedEpisode()) {
            DvrDbHelper.restoreRemovedEpisode(record);
        } else {
            DvrDbHelper.scheduleProgramForRecord(record);
        }

        String toastMsg = mContext.getResources().getString(R.string.program_x_scheduled,
                record.getTitle());
        Utils.showToast(toastMsg);
    }

    /**
     * Validity is checked against the start time, so an episode that has begun is rejected. It
     * returns false when the series row cannot be created (-1), when the episode is already
     * recorded, or when the episode is recording now. A scheduled row for the same season and
     * episode that is removed or not recording is deleted and replaced by a new one linked to the
     * series row.
     */
    public synchronized boolean scheduleSeriesOne(long channelId, EPGEvent program) {
        if (!isValidByTime(program.getStart()))
            return false;

        long rowId = DvrDbHelper.createSeriesIfNotExist(channelId, program.getTitle(), false, false);
        if (rowId == -1)
            return false;

        RecordedProgram recorded = DvrDbHelper.getRecordedEpisodeWithParams(program.getTitle(),
                program.getSeasonNumber(),program.getEpisodeNumber());
        if (recorded != null) {
            String toastMsg = mContext.getResources().getString(R.string.program_x_is_already_recorded,
                    program.getTitle());
            Utils.showToast(toastMsg);
            return false;
        }
        ScheduleRecordItem scheduled = DvrDbHelper.getScheduledEpisodeWithParams(program.getTitle(),
                program.getSeasonNumber(), program.getEpisodeNumber());
        if (scheduled != null) {
            if (!scheduled.isRemovedEpisode() && scheduled.isRecordingNow()) {
                String toastMsg = mContext.getResources().getString(R.string.program_x_is_recording_now,
                        program.getTitle());
                Utils.showToast(toastMsg);
                return false;
            } else
                DvrDbHelper.removeItemFromSchedule(scheduled.getUri());
        }

        DvrDbHelper.scheduleProgramForRecord(channelId, program, rowId);
        String toastMsg = mContext.getResources().getString(R.string.program_x_scheduled,
                program.getTitle());
        Utils.showToast(toastMsg);

        return true;
    }

    /**
     * Unlike the other scheduling methods, this one is not synchronized and does not link the row
     * to a series.
     */
    public boolean scheduleProgram(long channelId, EPGEvent program) {
        if (!isValidByTime(program.getStart()))
            return false;

        DvrDbHelper.scheduleProgramForRecord(channelId, program);
        String toastMsg = mContext.getResources().getString(R.string.program_x_scheduled,
                program.getTitle());
        Utils.showToast(toastMsg);

        return true;
    }

    /**
     * A time equal to now counts as past.
     */
    private boolean isValidByTime(long timeInFuture) {
        long currentTimeMillis = System.currentTimeMillis();
        if ((timeInFuture - currentTimeMillis) <= 0)
            return false;

        return true;
    }

    /**
     * The state is set to ACTION_START_RECORD before the session is created. If a session already
     * exists for the URI, createNewSession returns it without tuning again.
     */
    public synchronized void tune(Uri uri) {
        ScheduleRecordItem record = DvrDbHelper.getScheduledProgramItem(uri);
        if (record == null)
            return;

        DvrDbHelper.updateScheduledProgramState(uri, ACTION_START_RECORD);
        createNewSession(record, true);
    }

    /**
     * With no session, this only tunes, and recording starts on a later call. With a tuned
     * session, a program missing from the EPG triggers full reconciliation instead of recording. A
     * program that is found moves the row to ACTION_STOP_RECORD and starts recording with that
     * program's URI. An untuned session gets a tune only if none has started yet.
     */
    public synchronized void startRecording(Uri uri) {
        ScheduleRecordItem item = DvrDbHelper.getScheduledProgramItem(uri);
        if (item == null)
            return;

        RecordingSession recordingSession = recordingSessions.get(uri.toString());

        if (recordingSession == null) {
            tune(uri);
            return;
        }

        if (recordingSession.isTuned()) {
            Program program = DvrDbHelper.getProgramForItem(item);
            if (program == null) {
                notifyProgramsUpdated();
            } else {
                DvrDbHelper.updateScheduledProgramState(item.getUri(), ACTION_STOP_RECORD);
                recordingSession.onStartRecording(TvContract.buildProgramUri(program.getProgramId()));
            }
        } else {
            if (!recordingSession.isTuneStarted())
                startTune(recordingSession, uri);
        }
    }

    /**
     * The row is read again to get its channel; if the row is gone, no tune is issued.
     */
    private void startTune(RecordingSession recordingSession, Uri uri) {
        ScheduleRecordItem item = DvrDbHelper.getScheduledProgramItem(uri);
        if (item == null)
            return;

        recordingSession.onTune(TvContract.buildChannelUri(item.getChannelId()));
    }

    /**
     * Only makes sure a session exists and tuning has begun; it never starts recording.
     */
    public synchronized void confirmStartedState(Uri recordProgramUri) {
        RecordingSession recordingSession = recordingSessions.get(recordProgramUri.toString());

        if (recordingSession == null) {
            tune(recordProgramUri);
            return;
        }

        if (!recordingSession.isTuneStarted())
            startTune(recordingSession, recordProgramUri);
    }

    public synchronized void stopRecordingSafe(ScheduleRecordItem recordItem) {
        stopRecordingSafe(recordItem, true);
    }

    /**
     * Series episodes are marked removed and other items are deleted, once stopRecording has
     * stopped any tuned session.
     */
    public synchronized void stopRecordingSafe(ScheduleRecordItem recordItem, boolean showToast) {
        Uri recordProgramUri = recordItem.getUri();

        if (recordItem.isSeries()) {
            stopRecording(recordProgramUri, true);
        } else {
            stopRecording(recordProgramUri);
        }

        if (showToast) {
            String toastMsg = mContext.getResources().getString(R.string.program_x_stopped,
                    recordItem.getTitle());
            Utils.showToast(toastMsg);
        }
    }

    public synchronized void stopRecording(Uri recordProgramUri) {
        stopRecording(recordProgramUri, false);
    }

    private synchronized void stopRecording(Uri recordProgramUri, boolean isSeries) {
        RecordingSession recordingSession = recordingSessions.get(recordProgramUri.toString());

        // Without a session the row is deleted outright, even when isSeries is true.
        if (recordingSession == null) {
            removeSchedule(recordProgramUri);
            return;
        }

        if (recordingSession.isTuned()) {
            // A failure from the session is printed and swallowed, so the schedule row is still
            // cleaned up afterwards.
            try {
                recordingSession.onStopRecording();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (isSeries) {
            removeScheduleEpisode(recordProgramUri);
        } else {
            removeSchedule(recordProgramUri);
        }
    }

    /**
     * Idempotent per URI. A new session is stored in the map only after its optional tune call has
     * returned.
     */
    private synchronized RecordingSession createNewSession(ScheduleRecordItem record, boolean tune) {
        if (recordingSessions.containsKey(record.getUri().toString()))
            return recordingSessions.get(record.getUri().toString());

        RecordingSession recordingSession = (RecordingSession) tvInputService.onCreateRecordingSession();
        recordingSession.setScheduleRecordItem(record);

        if (tune)
            recordingSession.onTune(TvContract.buildChannelUri(record.getChannelId()));

        recordingSessions.put(record.getUri().toString(), recordingSession);
        return recordingSession;
    }

    public synchronized void removeScheduleSafe(ScheduleRecordItem item) {
        removeScheduleSafe(item, true);
    }

    /**
     * Only changes the row and the map entry. Any live session is neither stopped nor released
     * here.
     */
    public synchronized void removeScheduleSafe(ScheduleRecordItem item, boolean showToast) {
        Uri recordProgramUri = item.getUri();
        if (item.isSeries()) {
            removeScheduleEpisode(recordProgramUri);
        } else {
            removeSchedule(recordProgramUri);
        }

        if (showToast) {
            String toastMsg = mContext.getResources().getString(R.string.program_x_removed,
                    item.getTitle());
            Utils.showToast(toastMsg);
        }
    }

    /**
     * The session is dropped from the map without calling onRelease; release is the path that
     * releases it first.
     */
    public synchronized void removeSchedule(Uri uri) {
        DvrDbHelper.removeItemFromSchedule(uri);
        recordingSessions.remove(uri.toString());
    }

    public synchronized void removeScheduleEpisode(Uri uri) {
        DvrDbHelper.markScheduledEpisodeAsRemoved(uri);
        recordingSessions.remove(uri.toString());
    }

    public synchronized void release(Uri recordProgramUri) {
        RecordingSession recordingSession = recordingSessions.get(recordProgramUri.toString());
        if (recordingSession != null) {
            recordingSession.onRelease();
        }
        removeSchedule(recordProgramUri);
    }

    /**
     * Resetting to ACTION_TUNE and dropping the session means the next startRecording or
     * confirmStartedState will tune a fresh session.
     */
    public synchronized void onError(ScheduleRecordItem item) {
        DvrDbHelper.updateScheduledProgramState(item.getUri(), ACTION_TUNE);
        recordingSessions.remove(item.getUri().toString());
    }

    /**
     * Every item now recording for the title is stopped with a toast, every schedule for the title
     * is removed, and the scheduler is notified. Then the series row is created with both flags
     * true, unlike scheduleSeriesOne, which passes false twice. It returns the number of episodes
     * scheduled, or 0 if the series row could not be created.
     */
    public synchronized int scheduleSeriesMany(long channelId, String title) {
        List<ScheduleRecordItem> scheduled = DvrDbHelper.getScheduledForRecordProgramsNowRecordingFor(title);

        for (ScheduleRecordItem item : scheduled) {
            stopRecordingSafe(item);
        }

        DvrDbHelper.removeSchedulesForProgram(title);
        DvrScheduler.getInstance().notifyDataChanged();

        long rowId = DvrDbHelper.createSeriesIfNotExist(channelId, title, true, true);
        if (rowId == -1)
            return 0;

        return updateScheduleForSeriesItem(rowId);
    }

    /**
     * Inserts are ignored on the scheduler while rows are rewritten in bulk. Existing rows are
     * reconciled first, so stale ones are gone before record-all series are refilled. The
     * scheduler is notified and "action_update_dvr" is broadcast only after both passes.
     */
    public synchronized void notifyProgramsUpdated() {
        DvrScheduler.getInstance().setIgnoreInserts(true);

        refreshAllScheduledItems();

        List<ScheduleSeriesItem> scheduleSeriesItems = DvrDbHelper.getScheduledSeriesItems();
        for (ScheduleSeriesItem item : scheduleSeriesItems) {
            if (item.isRecordAll()) {
                updateScheduleForSeriesItem(item.getId());
            }
        }

        DvrScheduler.getInstance().notifyDataChanged();
        DvrScheduler.getInstance().setIgnoreInserts(false);

        mContext.sendBroadcast(new Intent("action_update_dvr"));
    }

    /**
     * addedCheck skips a season and episode pair that the EPG lists more than once. For example,
     * season "2" with episode "5" gives the mark "2:5". Episodes that are already scheduled or
     * already recorded are never added.
     */
    private int updateScheduleForSeriesItem(long seriesRowId) {
        ScheduleSeriesItem item = DvrDbHelper.getScheduleSeriesItem(seriesRowId);
        if (item == null)
            return 0;

        // Keyed by season, then by episode. The map is not updated as new rows are written, so
        // within one run only addedCheck stops a season and episode from being scheduled twice.
        HashMap<String, HashMap<String, ScheduleRecordItem>> programs = DvrDbHelper.getScheduledForRecordPrograms(seriesRowId);
        ArrayList<EPGEvent> epgEvents = DvrDbHelper.getAllProgramsForScheduleSeriesItem(item);
        int updated = 0;
        Set<String> addedCheck = new HashSet<>();
        for (EPGEvent program : epgEvents) {
            String season = program.getSeasonNumber();
            String episode = program.getEpisodeNumber();
            if (addedCheck.contains(createAddedCheckMark(season, episode))) {
                continue;
            }

            // An episode is scheduled when its season, or its episode within that season, has no
            // scheduled row and no recording exists. For example, if the EPG lists S1E1 and S1E2
            // and only S1E1 is scheduled, S1E2 is looked up and, if not recorded, scheduled,
            // making the result 1.
            if (!programs.containsKey(season)) {
                RecordedProgram recorded = DvrDbHelper.getRecordedEpisodeWithParams(program.getTitle(),
                        program.getSeasonNumber(), program.getEpisodeNumber());
                if (recorded != null) {
                    addedCheck.add(createAddedCheckMark(season, episode));
                } else {
                    DvrDbHelper.scheduleProgramForRecord(program.getChannelId(), program, seriesRowId);
                    addedCheck.add(createAddedCheckMark(season, episode));
                    updated++;
                }
            } else if (!programs.get(season).containsKey(episode)) {
                RecordedProgram recorded = DvrDbHelper.getRecordedEpisodeWithParams(program.getTitle(),
                        program.getSeasonNumber(), program.getEpisodeNumber());
                if (recorded != null) {
                    addedCheck.add(createAddedCheckMark(season, episode));
                } else {
                    DvrDbHelper.scheduleProgramForRecord(program.getChannelId(), program, seriesRowId);
                    addedCheck.add(createAddedCheckMark(season, episode));
                    updated++;
                }
            }
        }
        return updated;
    }

    /**
     * String.format writes a null part as "null", so a null season with episode "3" gives
     * "null:3".
     */
    private String createAddedCheckMark(String season, String episode) {
        return String.format("%s:%s", season, episode);
    }

    private void refreshAllScheduledItems() {
        List<ScheduleRecordItem> items = DvrDbHelper.getAllScheduledItems();
        for (ScheduleRecordItem item : items) {
            checkScheduleAndRefresh(item);
        }
    }

    /**
     * If the program is gone, a recording in progress is stopped and any other row is deleted. If
     * the program ID differs, the row is deleted. If the start or end time moved, the item takes
     * the new times. A recording in progress is then stopped and scheduled again, and any other
     * row is updated in place. Unchanged rows are left alone.
     */
    private void checkScheduleAndRefresh(ScheduleRecordItem schedule) {
        Program program = DvrDbHelper.getProgramForItem(schedule);
        int state = schedule.getAction();
        if (program == null) {
            if (!schedule.isRemovedEpisode() && state == ACTION_STOP_RECORD) {
                stopRecording(schedule.getUri());
            } else {
                removeSchedule(schedule.getUri());
            }
        } else {
            // Check if program ID has been preserved after last update of EPG
            if (!schedule.sameProgram(program)) {
                removeSchedule(schedule.getUri());
            } else {
                // Check if start or end of program has been changed
                long startRecord = program.getStartTimeUtcMillis();
                long endRecord = program.getEndTimeUtcMillis();
                if (startRecord != schedule.getStartRecordTimeMillis() ||
                        endRecord != schedule.getEndRecordTimeMillis()) {
                    schedule.updateFromProgram(program);
                    if (!schedule.isRemovedEpisode() && state == ACTION_STOP_RECORD) {
                        stopRecording(schedule.getUri());
                        // stopRecording deleted the row, so this inserts it again with the updated
                        // times. If the new end time has already passed, nothing is inserted.
                        scheduleProgram(schedule); // reschedule record
                    } else {
                        DvrDbHelper.updateScheduledProgram(schedule);
                    }
                }
            }
        }
    }

    /**
     * Checks only the session map, not the database row.
     */
    public synchronized boolean containsSessionForUri(Uri uri) {
        return recordingSessions.containsKey(uri.toString());
    }
}
