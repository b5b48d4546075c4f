/*
 * Read-only view of one scheduled program recording: its time window, channel, program, state and
 * whether the episode was removed. buildProjection lists the same columns that fromCursor reads,
 * so a query built with it can be turned into one item per row. getUri and getStringUri derive the
 * row's content URI from its id.
 */
package org.ixritra.tvapp.dvr.items;

import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.ixritra.tvapp.dvr.DvrUtils;
import org.ixritra.tvapp.model.TvContract;

public class ScheduleSimpleItem {

    private long id;
    private String title;
    private long startRecordTimeMillis;
    private long endRecordTimeMillis;
    private long channelId;
    private int state;
    private boolean isRemovedEpisode;
    private long programId;

    @Nullable
    public static ScheduleSimpleItem fromCursor(Cursor c) {
        // Any exception while reading a column returns null, so a row with a missing column
        // produces no item.
        try {
            ScheduleSimpleItem scheduledRecording = new ScheduleSimpleItem();
            scheduledRecording.id = DvrUtils.getLong(c, "_id");
            scheduledRecording.startRecordTimeMillis = DvrUtils.getLong(c, "start_record_time");
            scheduledRecording.endRecordTimeMillis = DvrUtils.getLong(c, "end_record_time");
            scheduledRecording.title = DvrUtils.getString(c, "title");
            scheduledRecording.channelId = DvrUtils.getLong(c, "channel_id");
            scheduledRecording.programId = DvrUtils.getLong(c, "program_id");
            scheduledRecording.state = DvrUtils.getInt(c, "state");
            // Only a stored 1 marks the episode as removed.
            scheduledRecording.isRemovedEpisode = DvrUtils.getInt(c, "removed_episode") == 1;

            return scheduledRecording;
        } catch (Exception e) {
            return null;
        }
    }

    public Uri getUri(){
        return TvContract.buildScheduledProgramUri(id);
    }

    public String getStringUri(){
        // Same URI as getUri, as text.
        return getUri().toString();
    }

    public long getStartRecordTimeMillis() {
        return startRecordTimeMillis;
    }

    public long getEndRecordTimeMillis() {
        return endRecordTimeMillis;
    }

    public String getTitle() {
        // Unlike the other items' title getters, this one can return null.
        return title;
    }

    public long getChannelId() {
        return channelId;
    }

    /**
     * These columns must stay in step with fromCursor; a field added there needs its column added
     * here, or the lookup fails and fromCursor returns null.
     */
    public static String[] buildProjection(){
        List<String> projection = new ArrayList<>();
        projection.add("_id");
        projection.add("start_record_time");
        projection.add("end_record_time");
        projection.add("state");
        projection.add("channel_id");
        projection.add("program_id");
        projection.add("title");
        projection.add("removed_episode");
        return projection.toArray(new String[projection.size()]);
    }

    public int getState() {
        return state;
    }

    public boolean isRemovedEpisode() {
        return isRemovedEpisode;
    }
}
