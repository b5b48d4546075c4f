/*
 * Works out the DVR status badge for one program in the program guide, using a scheduled-program
 * cursor row and the current time. It then turns that status into a label, an icon and a
 * visibility. The constructor fixes the state once and reads the "_id" and "state" columns, both
 * of which buildProjectionForEpgDvrInfo includes. The stored row id lets getScheduledProgramUri
 * address that schedule entry afterwards.
 */
package org.ixritra.tvapp.dvr.items;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import org.ixritra.tvapp.EPGEvent;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.constants.Const;
import org.ixritra.tvapp.model.TvContract;

/**
 * Class that represent current state for program in epg fragment
 */

public class DvrEpgInfo {

    /**
     * Set exactly once by a constructor; every other method only reads it.
     */
    private final Const.DvrProgramState state;
    /**
     * Row id of the matching scheduled program; it stays 0 when the cursor has no row.
     */
    private long id;
    /**
     * Raw value of the "state" column, meaningful only when the cursor had a row.
     */
    private int ss;

    /**
     * Without any schedule data the program counts as PASSED, so the badge is hidden.
     */
    public DvrEpgInfo() {
        this.state = Const.DvrProgramState.PASSED;
    }

    public DvrEpgInfo(final Cursor cursor, final EPGEvent programEvent, final long currentTime) {
        // A missing cursor or event is handled like a passed program instead of failing.
        if (cursor == null || programEvent == null) {
            this.state = Const.DvrProgramState.PASSED;
            return;
        }
        final long programStart = programEvent.getStart();
        programEvent.getEnd();
        // Moves the cursor to its first row. Only that row is read, so if several rows match, the
        // later ones are ignored.
        boolean cursorNotEmpty = cursor.getCount() > 0 && cursor.moveToFirst();
        if (cursorNotEmpty) {
            this.id = cursor.getLong(cursor.getColumnIndex("_id"));
            this.ss = cursor.getInt(cursor.getColumnIndex("state"));
        }

        // Without a schedule row the time decides. For example, a program starting at 20:00
        // checked at 20:05 is PASSED, while one checked at 19:55 can be recorded.
        if (!cursorNotEmpty && wasStartedPlaying(currentTime, programStart)) {
            this.state = Const.DvrProgramState.PASSED;
        } else if (!cursorNotEmpty) {
            this.state = Const.DvrProgramState.CAN_BE_RECORDED;
        } else {
            // ss holds the "state" column of the scheduled program
            switch (ss) {
                // Values 0 and 1 both map to scheduled, 2 to recording and 3 to passed; any other
                // value falls back to recordable.
                case 0:
                case 1:
                    state = Const.DvrProgramState.IS_SCHEDULED;
                    break;
                case 2:
                    state = Const.DvrProgramState.IS_RECORDING;
                    break;
                case 3:
                    state = Const.DvrProgramState.PASSED;
                    break;
                default:
                    state = Const.DvrProgramState.CAN_BE_RECORDED;
                    break;
            }
        }
    }

    public String getTitle(Context context) {
        if (context == null) {
            return "";
        }
        Resources resources = context.getResources();
        switch (state) {
            case IS_RECORDING:
                return resources.getString(R.string.is_recording);
            case IS_SCHEDULED:
                return resources.getString(R.string.is_scheduled);
            case CAN_BE_RECORDED:
                return resources.getString(R.string.can_be_recorded);
            case PASSED:
            default:
                return "";
        }
    }

    /**
     * PASSED clears the icon, with DvrCardItem.NONE marking "no image". Scheduled and recordable
     * programs share one icon.
     */
    public void loadImageToView(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        int imageRes;
        switch (state) {
            case IS_RECORDING:
                imageRes = R.drawable.ic_recording_program;
                break;
            case IS_SCHEDULED:
            case CAN_BE_RECORDED:
                imageRes = R.drawable.ic_dvr;
                break;
            case PASSED:
            default:
                imageRes = DvrCardItem.NONE;
                break;
        }
        if (imageRes != DvrCardItem.NONE) {
            imageView.setImageResource(imageRes);
        } else
            imageView.setImageDrawable(null);
    }

    /**
     * Uses the id read from the cursor row, so the URI is built for id 0 when no row was found.
     */
    public Uri getScheduledProgramUri() {
        return TvContract.buildScheduledProgramUri(id);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden badge still keeps its layout space.
     */
    public int getDvrInfoVisibility() {
        return this.state == Const.DvrProgramState.PASSED ? View.INVISIBLE : View.VISIBLE;
    }

    public Const.DvrProgramState getState() {
        return state;
    }

    /**
     * Columns for the scheduled-program query whose cursor the constructor reads. The constructor
     * looks columns up by name, so their order here does not affect it.
     */
    public static String[] buildProjectionForEpgDvrInfo() {
        ArrayList<String> projectionList = new ArrayList<>();
        projectionList.add("channel_id");
        projectionList.add("_id");
        projectionList.add("start_record_time");
        projectionList.add("end_record_time");
        projectionList.add("is_series");
        projectionList.add("identifier");
        projectionList.add("state");
        projectionList.add("program_id");
        return projectionList.toArray(new String[projectionList.size()]);
    }

    private boolean isCurrentProgramSchedule(long scheduleRecord, long startTime, long endTime) {
        return scheduleRecord >= startTime && scheduleRecord < endTime;
    }

    private boolean isProgramInThePast(long now, long endTime) {
        return now >= endTime;
    }

    private boolean isProgramPlayingNow(long now, long startTime, long endTime) {
        return now >= startTime && now < endTime;
    }

    /**
     * Inclusive check: the exact start instant already counts as started.
     */
    private boolean wasStartedPlaying(long now, long startTime) {
        return now >= startTime;
    }
}
