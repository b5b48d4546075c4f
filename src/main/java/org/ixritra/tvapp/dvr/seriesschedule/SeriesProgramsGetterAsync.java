/*
 * Loads the scheduled episodes for one series title off the main thread and works out whether
 * every one of them is a removed episode. doInBackground fills a ResultHolder from the database
 * helper, and onPostExecute passes its list and flag to the callback on the main thread. The flag
 * stays false for an empty list because the scan is skipped.
 */
package org.ixritra.tvapp.dvr.seriesschedule;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.ixritra.tvapp.dvr.DvrDbHelper;
import org.ixritra.tvapp.dvr.items.ScheduleRecordItem;

public class SeriesProgramsGetterAsync extends AsyncTask<Void, Void, SeriesProgramsGetterAsync.ResultHolder> {

    private String seriesTitle;
    private Context context;
    private Callback callback;

    interface Callback {
        void loaded(ArrayList<ScheduleRecordItem> programs, boolean allStopped);
    }

    public SeriesProgramsGetterAsync(Context context, String seriesTitle, Callback callback) {
        this.context =  context;
        this.seriesTitle = seriesTitle;
        this.callback = callback;
    }

    @Override
    protected ResultHolder doInBackground(Void... voids) {
        ResultHolder holder = new ResultHolder();
        holder.scheduleRecordItems = DvrDbHelper.getScheduledForSeries(context, seriesTitle);
        if(holder.scheduleRecordItems.isEmpty())
            return holder;

        boolean allStopped = true;
        for(ScheduleRecordItem item : holder.scheduleRecordItems) {
            // Returning null on cancel does not reach onPostExecute, because AsyncTask calls
            // onCancelled instead for a cancelled task.
            if(isCancelled()) return null;
            // One episode that isn't removed is enough to clear the flag, so the scan stops there.
            if(!item.isRemovedEpisode()) {
                allStopped = false;
                break;
            }
        }
        holder.allStopped = allStopped;

        return holder;
    }

    @Override
    protected void onPostExecute(ResultHolder result) {
        if(callback != null) {
            callback.loaded(result.scheduleRecordItems, result.allStopped);
        }
    }

    public class ResultHolder {
        /**
         * if True - record stopped
         * */
        boolean allStopped;
        ArrayList<ScheduleRecordItem> scheduleRecordItems;

        public ResultHolder(){
            this.scheduleRecordItems = new ArrayList<>();
        }
    }
}
