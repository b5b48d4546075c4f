/*
 * Loads every recording of one series title off the main thread, splits the recordings into season
 * groups and picks the one the play control should start. doInBackground reads the list from
 * DvrDbHelper and walks it once, building SeriesSeasonItem groups and tracking the last watched
 * entry. onPostExecute then hands both results to the Callback on the main thread. A null title
 * yields an empty list with nothing to play.
 */
package org.ixritra.tvapp.dvr.seriesdetails;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.ixritra.tvapp.dvr.DvrDbHelper;
import org.ixritra.tvapp.dvr.items.RecordedProgram;
import org.ixritra.tvapp.dvr.items.SeriesSeasonItem;

public class LoadSeriesDetailsDataAsync extends AsyncTask<Void, Void, LoadSeriesDetailsDataAsync.ResultHolder> {

    private final Context context;
    private final String seriesTitle;
    private final Callback callback;
    private final Resources resources;

    /**
     * Carries both outputs from the worker thread to onPostExecute; listSeries starts empty, so
     * the callback never gets a null list.
     */
    public static class ResultHolder {

        ArrayList<SeriesSeasonItem> listSeries = new ArrayList<>();

        //запись для воспроизведения
        RecordedProgram forPlay;


    }

    interface Callback {
        void loaded(ArrayList<SeriesSeasonItem> listSeries, RecordedProgram forPlay);
    }

    public LoadSeriesDetailsDataAsync(Context context, String seriesTitle, Callback callback) {
        this.callback = callback;
        this.context = context;
        this.seriesTitle = seriesTitle;
        resources = context.getResources();
    }

    @Override
    protected ResultHolder doInBackground(Void... voids) {
        ResultHolder holder = new ResultHolder();
    
        if (seriesTitle == null) {
            return holder;
        }
    
        ArrayList<RecordedProgram> list = DvrDbHelper.getRecordedSeries(seriesTitle);
    
        ArrayList<RecordedProgram> seasonList = null;
        int index = 0;
    
        String currentSeason = null;
        
        int watchedIndex = -1;
        RecordedProgram currentWatchedProgram = null;
    
        // Seasons are grouped by consecutive runs in the order getRecordedSeries returns, so a
        // season that reappears after another one starts a second group. watchedIndex ends as the
        // position of the last watched entry in that order.
        for (RecordedProgram forAdd : list) {
            // The null result is never delivered to the callback, because AsyncTask calls
            // onCancelled instead of onPostExecute for a cancelled task.
            if (isCancelled()) return null;
        
            if (forAdd.isWatched()) {
                watchedIndex = index;
                currentWatchedProgram = forAdd;
            }
        
            if (seasonList == null) {
                seasonList = new ArrayList<>();
            }
        
            if (!forAdd.isSameSeason(currentSeason)) {
                if (seasonList.size() > 0) {
                    holder.listSeries.add(new SeriesSeasonItem(currentSeason, seasonList));
                }
    
                seasonList = new ArrayList<>();
                currentSeason = forAdd.getSeasonDisplayNumder();
            }
        
            seasonList.add(forAdd);
        
            index++;
        }
    
        // The loop only flushes a group when the season changes, so the final group is added here.
        if (seasonList != null && seasonList.size() > 0) {
            holder.listSeries.add(new SeriesSeasonItem(currentSeason, seasonList));
        }
    
        // Worked: with 5 recordings and the last watched at index 3, watchedIndex becomes 4 and
        // list.get(4) is chosen; if index 4 was watched it becomes 5, which is out of range, so
        // the watched recording itself stays.
        ++watchedIndex;
    
        //показываем, следующий за последним посмотренным или последнюю, если нет или первую
    
        if (currentWatchedProgram != null && list.size() > watchedIndex) {
            currentWatchedProgram = list.get(watchedIndex);
        }
    
        holder.forPlay = currentWatchedProgram == null && !list.isEmpty() ? list.get(0) : currentWatchedProgram;
    
        return holder;
    }

    @Override
    protected void onPostExecute(ResultHolder resultHolder) {
        if (callback != null) {
            callback.loaded(resultHolder.listSeries, resultHolder.forPlay);
        }
    }
}
