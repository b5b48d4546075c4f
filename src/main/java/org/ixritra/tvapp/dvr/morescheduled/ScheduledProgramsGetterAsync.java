/*
 * Reads scheduled recordings from DvrDbHelper in doInBackground, off the UI thread, and AsyncTask
 * then hands the list to the Callback in onPostExecute on the UI thread.
 */
package org.ixritra.tvapp.dvr.morescheduled;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.ixritra.tvapp.dvr.DvrDbHelper;
import org.ixritra.tvapp.dvr.items.ScheduleRecordItem;

public class ScheduledProgramsGetterAsync extends AsyncTask<Void, Void, ArrayList<ScheduleRecordItem>> {

    interface Callback {
        void loaded(ArrayList<ScheduleRecordItem> programs);
    }

    private Context context;
    private Callback callback;

    public ScheduledProgramsGetterAsync(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected ArrayList<ScheduleRecordItem> doInBackground(Void... voids) {
        return DvrDbHelper.getScheduledForRecordPrograms(context);
    }

    @Override
    protected void onPostExecute(ArrayList<ScheduleRecordItem> recordedPrograms) {
        // A null callback silently drops the loaded list.
        if (callback != null)
            callback.loaded(recordedPrograms);
    }

}
