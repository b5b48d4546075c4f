/*
 * Singleton that deletes recorded programs. For each item it deletes the recording file named by
 * its data URI, and it removes the database row when the file is deleted or absent or when no file
 * is named. It first requests permissions through the main presenter's activity when the check
 * fails.
 */
package org.ixritra.tvapp.dvr;

import android.app.Activity;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import org.ixritra.tvapp.TvApplication;
import org.ixritra.tvapp.dvr.items.RecordedProgram;
import org.ixritra.tvapp.epg.Utils;
import org.ixritra.tvapp.main.MainPresenter;

public final class RecordRemoveManager {

    private static RecordRemoveManager recordRemoveManager;


    private RecordRemoveManager() {}

    /**
     * Takes the class lock on every call and creates the instance on first use.
     */
    public static RecordRemoveManager getInstance() {
        synchronized (RecordRemoveManager.class) {
            if (recordRemoveManager == null)
                recordRemoveManager = new RecordRemoveManager();
        }
        return recordRemoveManager;
    }


    public synchronized void removeRecords(ArrayList<RecordedProgram> recordedPrograms, DvrPermissions.DvrPermissionCallbackListener listener) {
        // An empty list does nothing, not even a permission request.
        if(recordedPrograms.size() == 0) return;
        //ask permissions
        if (!DvrPermissions.checkPermissions(TvApplication.context())) {
            DvrPermissions dvrPermissions = DvrPermissions.getInstance();
            Activity activity = MainPresenter.getInstance().getActivity();
            dvrPermissions.requestPermissions(activity, listener);
        }
        boolean canRemove;
        for(RecordedProgram item: recordedPrograms) {
            String datauri = item.getRecordingDataUri();
            // Reset for each item. A null URI or a missing file removes the row, an existing file
            // removes it only if delete returns true, and an exception keeps it.
            canRemove = true;
            if(datauri != null) {
                File file = new File(Uri.parse(datauri).getPath());
                try {
                    if(file.exists()) {
                        canRemove = file.delete();
                    }
                } catch (Exception ignored) {canRemove = false;}
            }
            if(canRemove) {
                DvrDbHelper.removeRecordedItem(item);
            }
        }
    }

    public synchronized void removeRecord(RecordedProgram item, DvrPermissions.DvrPermissionCallbackListener listener) {
        ArrayList<RecordedProgram> items = new ArrayList<>();
        String datauri = item.getRecordingDataUri();
        // Unlike the batch method, an item with a null or empty data URI is skipped entirely, so
        // its row stays.
        if(Utils.isNullOrEmpty(datauri))
            return;
        items.add(item);
        removeRecords(items, listener);
    }

}
