/*
 * Builds the rows of the DVR main screen on a background thread and hands them to a callback on
 * the main thread. Genre rows of recorded programs are built first. Then the series, scheduled and
 * recent rows are each inserted at the front, and the others row is appended last, giving recent,
 * scheduled, series, the genres, then others. Empty rows are left out. Each step checks for
 * cancellation, so a cancelled task returns only what it has built so far.
 */
package org.ixritra.tvapp.dvr;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;

import java.util.ArrayList;
import java.util.List;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.constants.DvrCardAction;
import org.ixritra.tvapp.dvr.items.DvrCardItem;
import org.ixritra.tvapp.dvr.items.RecordedProgram;
import org.ixritra.tvapp.dvr.items.ScheduleRecordItem;
import org.ixritra.tvapp.dvr.items.SeriesDvrCardItem;

public class LoadDvrMainDataAsync extends AsyncTask<Void, Void, ArrayList<ListRow>> {


    /**
     * When null, doInBackground returns an empty list without any query.
     */
    private final Callback callback;
    private final Context context;
    private final Presenter presenter;
    private final Resources resources;

    public LoadDvrMainDataAsync(Context context, Callback callback, Presenter presenter) {
        this.callback = callback;
        this.context = context;
        this.presenter = presenter;
        this.resources = context.getResources();
    }

    @Override
    protected ArrayList<ListRow> doInBackground(Void... voids) {
        ArrayList<ListRow> dataList = new ArrayList<>();
        if(callback == null) return dataList;
        //load content first
        loadDynamicHeaders(dataList);
        // If cancelled after the genre rows, the fixed rows are skipped.
        if(isDead()) return dataList;
        //load fixed rows
        loadConstHeaders(dataList);
        return dataList;
    }

    private void loadDynamicHeaders(ArrayList<ListRow> dataList) {
        String[] arr = getRecorededProgramsGenres();
        // Genre header ids count from 0 and grow even for skipped genres, so an id equals the
        // genre's position. Fixed rows use -1 to -4 so they never clash.
        int id = 0;
        for(String genre: arr) {
            if(isDead()) return;
            ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(presenter);
            fillRowAdapter(rowAdapter, genre);
            // A genre with no programs produces no row.
            if (rowAdapter.size() > 0) {
                HeaderItem scheduleHeader1 = new HeaderItem(id, genre);
                dataList.add(new ListRow(scheduleHeader1, rowAdapter));
            }
            id++;
        }
    }

    private void fillRowAdapter(final ArrayObjectAdapter listRowAdapter, final String genre) {
        List<RecordedProgram> programs = DvrDbHelper.getRecordedProgramsByGenre(genre);
        for(RecordedProgram recordedProgram: programs)
            listRowAdapter.add(new DvrCardItem(context, recordedProgram, true));
    }

    private void loadConstHeaders(ArrayList<ListRow> dataList) {
        if(isDead()) return;
        ListRow seriesRow = createSeriesRow();
        // Inserting each fixed row at index 0 in this order leaves recent first, scheduled second
        // and series third.
        if(seriesRow != null)
            dataList.add(0, seriesRow);

        if(isDead()) return;
        ListRow tunedRow = createScheduledRow();
        if(tunedRow != null)
            dataList.add(0, tunedRow);

        if(isDead()) return;
        ListRow recentRow = createRecentsRow();
        if(recentRow != null)
            dataList.add(0, recentRow);

        if(isDead()) return;
        ListRow otherRow = createOthersRow();
        if(otherRow != null)
            dataList.add(otherRow);
    }

    private ListRow createRecentsRow() {
        ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(presenter);
        List<RecordedProgram> programs = DvrDbHelper.getRecordedPrograms(context, 4, 7);
        for(RecordedProgram recordedProgram: programs)
            rowAdapter.add(new DvrCardItem(context, recordedProgram));
        // The record history card is added only after at least one program, so an empty history
        // gives no row.
        if(rowAdapter.size() <= 0) return null;

        DvrCardItem dvrCardItem = new DvrCardItem(resources.getString(R.string.record_history), R.drawable.dvr_full_schedule, null, DvrCardAction.MORE_RECENT);
        rowAdapter.add(dvrCardItem);
        HeaderItem header = new HeaderItem(-1, resources.getString(R.string.recent));
        return new ListRow(header, rowAdapter);
    }

    private ListRow createScheduledRow() {
        ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(presenter);
        ArrayList<ScheduleRecordItem> list = DvrDbHelper.getScheduledForRecordPrograms(context, 4);
        // The total scheduled days feeds the description text on the full schedule card.
        int totalScheduled = DvrDbHelper.getTotalScheduledDays(context);
        for(ScheduleRecordItem item: list)
            rowAdapter.add(new DvrCardItem(context, item));
        // Cancellation here drops the row before the card text is built.
        if(isDead()) return null;
        String adapterInfo = DvrUtils.createScheduleDescription(context, totalScheduled);
        // The full schedule card is added even when nothing is scheduled, so this row appears
        // whenever the task is not cancelled.
        rowAdapter.add(new DvrCardItem(resources.getString(R.string.full_schedule), R.drawable.dvr_full_schedule, adapterInfo, DvrCardAction.SCHEDULE_CALENDAR));
        if(rowAdapter.size() <= 0) return null;
        HeaderItem header = new HeaderItem(-2, resources.getString(R.string.scheduled));
        return new ListRow(header, rowAdapter);
    }

    private ListRow createSeriesRow() {
        ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(presenter);
        ArrayList<SeriesDvrCardItem> list = DvrDbHelper.getSeriesItems();
        for(SeriesDvrCardItem card: list)
            rowAdapter.add(new DvrCardItem(card));
        if(rowAdapter.size() <= 0) return null;
        HeaderItem header = new HeaderItem(-3, resources.getString(R.string.series));
        return new ListRow(header, rowAdapter);
    }

    private ListRow createOthersRow() {
        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(presenter);
        // A null genre asks for the programs shown in the final others row.
        List<RecordedProgram> programs = DvrDbHelper.getRecordedProgramsByGenre(null);//Null - others. Scroll to bottom
        for(RecordedProgram category: programs)
            listRowAdapter.add(new DvrCardItem(context, category, true));
        HeaderItem otherHeader = new HeaderItem(-4, resources.getString(R.string.other));
        if (listRowAdapter.size() <= 0) return null;
        return new ListRow(otherHeader, listRowAdapter);
    }

    private String[] getRecorededProgramsGenres() {
        // Without a context there are no genre rows.
        if(context == null) return new String[0];
        ArrayList<String> genres = DvrDbHelper.getRecordedProgramsGenres();
        return genres.toArray(new String[genres.size()]);
    }

    @Override
    protected void onPostExecute(ArrayList<ListRow> dataList) {
        super.onPostExecute(dataList);
        if(callback != null)
            callback.loaded(dataList);
    }

    private boolean isDead() {
        // Checked between steps only, so cancel does not stop a database query already running.
        return context == null || isCancelled();
    }


    /**
     * Receives the finished list, which may be empty.
     */
    interface Callback {
        void loaded(ArrayList<ListRow> dataList);
    }
}
