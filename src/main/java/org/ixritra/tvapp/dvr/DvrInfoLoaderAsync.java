/*
 * Loads DVR information for one EPG event on a channel from the DVR database on a background
 * thread, then hands it to the callback on the main thread. With a null resolver or event it skips
 * the query and returns an empty DvrEpgInfo, so the callback still gets a non-null result; with a
 * null callback the result is dropped.
 */
package org.ixritra.tvapp.dvr;

import android.content.ContentResolver;
import android.os.AsyncTask;

import org.ixritra.tvapp.EPGEvent;
import org.ixritra.tvapp.dvr.items.DvrEpgInfo;

public class DvrInfoLoaderAsync extends AsyncTask <Void, Void, DvrEpgInfo> {
    private final Callback callback;
    private final long channelId;
    private final long currentTime;
    private ContentResolver resolver;
    private final EPGEvent epgEvent;

    public DvrInfoLoaderAsync(ContentResolver cr, EPGEvent event, long channelId, long currentTime, Callback callback) {
        this.resolver = cr;
        this.callback = callback;
        this.epgEvent = event;
        this.channelId = channelId;
        this.currentTime = currentTime;
    }

    @Override
    protected DvrEpgInfo doInBackground(Void... voids) {
        if (resolver == null || epgEvent == null) {
            return new DvrEpgInfo();
        }
        // The current time is passed through, so the returned info reflects the moment the task
        // was created, not when it runs.
        return DvrDbHelper.getDvrDpgInfoForProgram(resolver, channelId, epgEvent, currentTime);
    }

    @Override
    protected void onPostExecute(DvrEpgInfo dvrEpgInfo) {
        if (callback != null) {
            callback.loaded(dvrEpgInfo);
        }
    }

    public interface Callback{
        void loaded(DvrEpgInfo info);
    }
}
