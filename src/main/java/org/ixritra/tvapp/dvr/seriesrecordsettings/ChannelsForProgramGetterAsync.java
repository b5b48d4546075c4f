/*
 * Loads, on a background thread, the IDs of the channels on which a program with the given name
 * can be recorded, then passes that list to the callback on the main thread.
 */
package org.ixritra.tvapp.dvr.seriesrecordsettings;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.ixritra.tvapp.dvr.DvrDbHelper;

public class ChannelsForProgramGetterAsync extends AsyncTask<Void, Void, ArrayList<Long>> {

    private final String programName;
    private final Callback callback;

    public ChannelsForProgramGetterAsync(String pogramName, Callback callback) {
        this.programName = pogramName;
        this.callback = callback;
    }

    @Override
    protected ArrayList<Long> doInBackground(Void... voids) {
        // Runs off the main thread, so the database query does not block the UI; the program name
        // is fixed when the task is built.
        return DvrDbHelper.getAvailableChannelIdsForProgram(programName);
    }

    @Override
    protected void onPostExecute(ArrayList<Long> list) {
        // AsyncTask skips onPostExecute for a cancelled task, so a cancelled lookup never reaches
        // the callback.
        if (callback != null) {
            callback.callback(list);
        }
    }

    public interface Callback {
        void callback(ArrayList<Long> channelIds);
    }
}
