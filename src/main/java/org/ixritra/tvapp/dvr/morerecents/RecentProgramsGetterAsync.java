/*
 * Reads the recorded programs through DvrDbHelper on a background thread and hands the list to the
 * callback on the main thread, if a callback was given. AsyncTask skips onPostExecute after
 * cancel, so a cancelled load delivers nothing.
 */
package org.ixritra.tvapp.dvr.morerecents;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.ixritra.tvapp.dvr.DvrDbHelper;
import org.ixritra.tvapp.dvr.items.RecordedProgram;

public class RecentProgramsGetterAsync extends AsyncTask<Void, Void, ArrayList<RecordedProgram>>{

    private Context context;
    private Callback callback;

    interface Callback {
        void loaded(ArrayList<RecordedProgram> recordedPrograms);
    }

    public RecentProgramsGetterAsync(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected ArrayList<RecordedProgram> doInBackground(Void... voids) {
        return DvrDbHelper.getRecordedPrograms(context);
    }

    @Override
    protected void onPostExecute(ArrayList<RecordedProgram> programs) {
        if (callback != null) {
            callback.loaded(programs);
        }
    }
}
