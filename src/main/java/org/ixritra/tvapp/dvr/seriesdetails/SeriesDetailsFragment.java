/*
 * Shows one series' recordings grouped by season in a RecyclerView whose adapter also renders a
 * header card with play, schedule and remove controls. seriesItem comes from unpackArguments and
 * must be set before the view is created, since initView and loadData both read it.
 * LoadSeriesDetailsDataAsync refills the shared seriesItems list and currentRecord, which the play
 * control and its label read. A global focus listener, active between onStart and onStop, keeps
 * focus on the card controls or the list, and row focus callbacks nudge the scroll by a fixed
 * offset.
 */
package org.ixritra.tvapp.dvr.seriesdetails;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.BaseDvrFragment;
import org.ixritra.tvapp.dvr.DvrPresenter;
import org.ixritra.tvapp.dvr.items.RecordedProgram;
import org.ixritra.tvapp.dvr.items.SeriesDvrCardItem;
import org.ixritra.tvapp.dvr.items.SeriesSeasonItem;
import org.ixritra.tvapp.dvr.seriesdelete.SeriesDeleteDialog;

public class SeriesDetailsFragment extends BaseDvrFragment implements View.OnClickListener {

    private DvrPresenter dvrPresenter;
    private RecyclerView recyclerView;
    private SeriesDetailsMainRecyclerAdapter seriesDetailsMainRecyclerAdapter;
    private SeriesDvrCardItem seriesItem;
    private ArrayList<SeriesSeasonItem> seriesItems = new ArrayList<>();
    private LoadSeriesDetailsDataAsync loadSeriesDetailsDataAsync;
    private DialogFragment df;

    //scroll overscroll
    private Integer lastFocusedRowIndex;
    /**
     * Pixel distance for each row-focus scroll, read from margin_64 in onCreate.
     */
    private int overscrollOffset;
    //scroll overscroll

    private View view;

    private boolean fromSchedule;

    /**
     * Recording the play control starts; null until the loader finishes, or when the series has no
     * recordings.
     */
    private RecordedProgram currentRecord;

    private static final String FRAGMENT_NAME = "SeriesDetailsFragment";

    public static SeriesDetailsFragment getInstance() {
        return new SeriesDetailsFragment();
    }

    @Override
    protected void unpackArguments(Bundle args) {
        seriesItem = args.getParcelable("args_series");
        fromSchedule = args.getBoolean("args_from_schedule");
    }

    //focus
    private ViewTreeObserver.OnGlobalFocusChangeListener focusChangeListener = new ViewTreeObserver
            .OnGlobalFocusChangeListener() {

        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            // Focus landing on a header control or a series card is accepted; otherwise focus is
            // pulled back to the previous allowed view or, failing that, to the list itself.
            if (checkNewFocus(newFocus)) {
                scrollTopIfNeed(newFocus);
                return;
            }

            if (checkNewFocus(oldFocus)) {
                oldFocus.requestFocus();
                return;
            }

            recyclerView.requestFocus();
        }
    };

    /**
     * True only for a non-null view whose id is one of the five header and card ids.
     */
    private boolean checkNewFocus(View newFocus) {
        if (newFocus == null) {
            return false;
        }

        int id = newFocus.getId();

        return id == R.id.remove_layout
                || id == R.id.replay_layout
                || id == R.id.play_layout
                || id == R.id.schedule_layout
                || id == R.id.series_card
                ;
    }

    private void scrollTopIfNeed(View newFocus) {
        if (newFocus == null) {
            return;
        }

        int id = newFocus.getId();

        // Moving onto a header control scrolls back to the top and clears lastFocusedRowIndex, so
        // the next row focus is treated as moving down.
        if (id != R.id.series_card) {
            recyclerView.smoothScrollToPosition(0);
            lastFocusedRowIndex = null;
        }
    }
    //focus


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dvrPresenter = DvrPresenter.getInstance();

        overscrollOffset = (int) getContext().getResources().getDimension(R.dimen.margin_64);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_series_details_layout, container, false);
        recyclerView = view.findViewById(R.id.recycler);
        initView();

        return view;
    }

    private void loadData() {
        // Cancelling the earlier task stops its result from overwriting newer data, because a
        // cancelled AsyncTask never reaches onPostExecute. On first display both onViewCreated and
        // onStart call this method, so the first task is cancelled by the second.
        if (loadSeriesDetailsDataAsync != null) {
            loadSeriesDetailsDataAsync.cancel(true);
        }

        loadSeriesDetailsDataAsync = new LoadSeriesDetailsDataAsync(getContext(), seriesItem.getTitle(), new LoadSeriesDetailsDataAsync.Callback() {
            @Override
            public void loaded(ArrayList<SeriesSeasonItem> listSeries, RecordedProgram forPlay) {
                // The list is refilled in place, keeping the instance initView gave the adapter.
                // lastFocusedRowIndex is reset because the rows were replaced.
                seriesItems.clear();
                seriesItems.addAll(listSeries);
                lastFocusedRowIndex = null;
                currentRecord = forPlay;

                seriesDetailsMainRecyclerAdapter.notifyDataSetChanged();
            }
        });

        loadSeriesDetailsDataAsync.execute();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadData();
    }

    private void initView() {
        seriesDetailsMainRecyclerAdapter = new SeriesDetailsMainRecyclerAdapter(getContext(), seriesItem, seriesItems, this, new SeriesDetailsMainRecyclerAdapter.RowItemClickListener() {
            @Override
            public void rowItemClicked(int rowPosition, int itemPosition) {

                // rowPosition and itemPosition are used directly as indexes into seriesItems and
                // into that season's recordings.
                RecordedProgram recordedProgram = seriesItems.get(rowPosition)
                        .getRecordedPrograms().get(itemPosition);

                changeScreen(DvrPresenter.Screen.RECORD_DETAILS_SCREEN,
                        DvrPresenter.BundleFactory.createBundleForRecordDetailsFragment(recordedProgram));
            }
        }, new SeriesDetailsMainRecyclerAdapter.RowFocusReceiver() {
            @Override
            public void receivedFocus(int position) {
                scrollMoreIfCan(position);
            }
        }, new SeriesDetailsMainRecyclerAdapter.PlayStateHandler() {
            @Override
            public String getCurrentRecordTitle() {
                // Before loading finishes, or when there is nothing to play, the label is the
                // plain watch string; otherwise it names the chosen episode.
                if (currentRecord == null) {
                    return getResources().getString(R.string.watch);
                }

                return getResources().getString(R.string.watch_series,
                        currentRecord.getSeriesTitleShort(getContext()));
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(seriesDetailsMainRecyclerAdapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // Only the last adapter item gets a bottom margin_16 inset, leaving space below
                // the final row.
                if (parent.getChildAdapterPosition(view) + 1 >= seriesDetailsMainRecyclerAdapter.getItemCount()) {
                    outRect.bottom = (int) getContext().getResources().getDimension(R.dimen.margin_16);
                }
            }
        });

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the initial focus request runs only on the first layout pass.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Position 0 is expected to hold the card header; if it is not yet bound or is
                // another holder type, no initial focus is requested.
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(0);

                if (viewHolder != null && viewHolder instanceof SeriesDetailsMainRecyclerAdapter.CardInfoViewHolder) {
                    SeriesDetailsMainRecyclerAdapter.CardInfoViewHolder cardInfoViewHolder =
                            (SeriesDetailsMainRecyclerAdapter.CardInfoViewHolder) viewHolder;
                    cardInfoViewHolder.requestInitFocus();
                }
            }
        });
    }

    private void scrollMoreIfCan(int position) {
        // Worked: with lastFocusedRowIndex 2, focusing row 3 scrolls down by overscrollOffset,
        // focusing row 1 scrolls up by the same amount, and refocusing row 2 does nothing. With no
        // previous row the scroll always goes down.
        if (lastFocusedRowIndex != null && position == lastFocusedRowIndex) {
            return;
        }

        boolean down = true;

        if (lastFocusedRowIndex != null && position <= lastFocusedRowIndex) {
            down = false;
        }

        lastFocusedRowIndex = position;
        recyclerView.scrollBy(0,down ? overscrollOffset : -overscrollOffset);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and removed in onStop, so the listener is attached once per started
        // period; the data is also reloaded each time the fragment starts.
        view.getViewTreeObserver().addOnGlobalFocusChangeListener(focusChangeListener);
        loadData();
    }

    @Override
    public void onStop() {
        super.onStop();
        view.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusChangeListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling keeps the callback from touching the adapter after the view is gone. The card
        // holder is then told it is detached, and any open delete dialog is dismissed.
        if (loadSeriesDetailsDataAsync != null) {
            loadSeriesDetailsDataAsync.cancel(true);
        }

        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(0);

        if (viewHolder != null && viewHolder instanceof SeriesDetailsMainRecyclerAdapter.CardInfoViewHolder) {
            SeriesDetailsMainRecyclerAdapter.CardInfoViewHolder cardInfoViewHolder =
                    (SeriesDetailsMainRecyclerAdapter.CardInfoViewHolder) viewHolder;
            cardInfoViewHolder.detached();
        }

        if(df != null && df.isAdded()) {
            df.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (seriesItem == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.schedule_layout) {
            // When this screen was opened from the schedule screen, going back returns there
            // instead of stacking another schedule screen.
            if (fromSchedule) {
                backPressed();
                return;
            }

            if (seriesItem == null) {
                return;
            }

            DvrPresenter.getInstance().showScreen(DvrPresenter.Screen.SERIES_SCHEDULE_SCREEN_FROM_DETAILS,
                    DvrPresenter.BundleFactory.createBundleForSeriesScheduleFragment(seriesItem.getTitle()));
        } else if (id == R.id.play_layout) {
            // Nothing to play before loading finishes or for an empty series; otherwise the
            // time-shift player starts at the recording's stored playback position.
            if (currentRecord == null) {
                return;
            }

            dvrPresenter.showScreen(DvrPresenter.Screen.TIME_SHIFT_PLAYER,
                    DvrPresenter.BundleFactory.createBundleForTimeShiftPlayer(currentRecord.getUri(),
                            currentRecord.getPlaybackTimeMillis(), false));
        } else if (id == R.id.remove_layout) {
            showDeleteDialog();
        }
    }

    private void showDeleteDialog() {

        // Prevents a second dialog from opening while one is already shown.
        if(df != null && df.isAdded()) {
            return;
        }

        // Every loaded recording across all seasons is passed, so the dialog covers the whole
        // series.
        ArrayList<RecordedProgram> recordedPrograms = new ArrayList<>();

        for (SeriesSeasonItem seasonItem : seriesItems) {
            recordedPrograms.addAll(seasonItem.getRecordedPrograms());
        }
        
        df = SeriesDeleteDialog.getInstance(DvrPresenter.BundleFactory
                        .createBundleForSeriesDeleteDialog(recordedPrograms, seriesItem.getTitle()),
                new SeriesDeleteDialog.Callback() {
                    @Override
                    public void okClicked() {
                        // After a deletion the presenter is told the data changed, and this screen
                        // reloads its seasons.
                        DvrPresenter.getInstance().notifyDataChanged();
                        loadData();
                    }
                }
        );

        DvrPresenter.getInstance().showFragmentDialog(df);
    }

    @Override
    public String getScreenName() {
        return SeriesDetailsFragment.FRAGMENT_NAME;
    }

    /**
     * Static counterpart of getScreenName for callers that have no instance.
     */
    public static String getFragmentNameS() {
        return SeriesDetailsFragment.FRAGMENT_NAME;
    }
}
