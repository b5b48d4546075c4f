/*
 * Stops all recording for one series on a background thread. It first clears the series'
 * record-all state in the database by seriesId, then loads the series' scheduled items by
 * programName and removes or stops each one that applies. The callback then receives, on the main
 * thread, whether any item was handled.
 */
package org.ixritra.tvapp.dvr.seriesschedule;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.ixritra.tvapp.TvApplication;
import org.ixritra.tvapp.dvr.DvrDbHelper;
import org.ixritra.tvapp.dvr.DvrRecorder;
import org.ixritra.tvapp.dvr.items.ScheduleRecordItem;

public class StopSchedulesAllAsync extends AsyncTask<Void, Void, Boolean> {
    private final Callback callback;
    private final String programName;
    private final long seriesId;

    public interface Callback {
        void done(boolean updates);
    }

    public StopSchedulesAllAsync(long seriesId, String programName, Callback callback) {
        this.callback = callback;
        this.programName = programName;
        this.seriesId = seriesId;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // A seriesId of -1 skips the database flag update, but the items found by name are still
        // processed.
        if (seriesId != -1) {
            DvrDbHelper.updateScheduleSeriesRecordAllState(seriesId, false);
        }
        ArrayList<ScheduleRecordItem> allForSeries = DvrDbHelper.getScheduledForSeries(TvApplication.context(), programName);
        // A null or empty lookup counts as no change, so the callback gets false.
        if (allForSeries == null || allForSeries.isEmpty()) {
            return false;
        }
        boolean changed = false;
        for (ScheduleRecordItem scheduleRecordItem : allForSeries) {
            // Removed episodes are skipped and never count as a change.
            if (scheduleRecordItem.isRemovedEpisode()) {
                continue;
            }
            // Items with action codes other than 1 and 2 are left alone; handling even one item
            // makes the result true.
            switch (scheduleRecordItem.getAction()) {
                case 1:
                    DvrRecorder.getInstance().removeScheduleSafe(scheduleRecordItem, false);
                    changed = true;
                    break;
                case 2:
                    DvrRecorder.getInstance().stopRecordingSafe(scheduleRecordItem, false);
                    changed = true;
                    break;
            }
        }
        return changed;
    }

    @Override
    protected void onPostExecute(Boolean updates) {
        // The callback is optional and runs on the main thread.
        if (callback != null) {
            callback.done(updates);
        }
    }
}
