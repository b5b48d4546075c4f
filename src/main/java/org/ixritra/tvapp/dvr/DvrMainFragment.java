/*
 * Leanback browse screen that forms the DVR main page: rows of DvrCardItem cards are built by
 * LoadDvrMainDataAsync and shown through DvrMainAdapterPresenter. loadData cancels any running
 * load and the update timer before starting a new load. Its callback replaces the rows and
 * restarts a 30-second timer. Each tick refreshes the progress of cards that are on screen and
 * reloads everything when a schedule card reaches 100. Reloads are also triggered by two
 * app-internal broadcasts, which are registered in onCreateView and unregistered in onDestroyView,
 * and by DvrPresenter's data-changed flag when the view is created. A clicked card's action picks
 * the DvrPresenter screen to open.
 */
package org.ixritra.tvapp.dvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import java.util.ArrayList;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.items.DvrCardItem;
import org.ixritra.tvapp.dvr.items.RecordedProgram;
import org.ixritra.tvapp.dvr.items.ScheduleRecordItem;
import org.ixritra.tvapp.main.MainActivity;

public class DvrMainFragment extends BrowseSupportFragment implements BaseDvrInterface {
    /**
     * 30 * 1000 = 30000 ms, so progress refreshes every 30 seconds.
     */
    private static final long UPDATE_TIME_INTERVAL = 30 * 1000;
    private final static String TAG = "leanback.BrowseSupportFragment";
    private DvrPresenter dvrPresenter;
    private ArrayObjectAdapter mRowsAdapter;
    private MainActivity mainActivity;
    private Presenter presenter;
    private LoadDvrMainDataAsync loadDvrMainDataAsync;
    /**
     * Copy of the rows given to mRowsAdapter, so updateViews can walk the row adapters directly.
     */
    private ArrayList<ListRow> listRows = new ArrayList<>();
    private Handler handler;

    // Content update
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // for change in content, we need update all screen
            loadData();
        }
    };

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The next tick is scheduled before updating, so an exception inside updateViews
            // cannot stop the loop.
            handler.postDelayed(runnable, UPDATE_TIME_INTERVAL);
            try {
                updateViews();
            } catch (Exception e) {
                // ignore update errors, retry on next tick
            }
        }
    };

    /**
     * Refreshes every card that has a bound holder and notes whether any SCHEDULE card has
     * progress of 100 or more. The reload runs once after both loops, so three cards at 100 still
     * cause a single loadData.
     */
    private void updateViews() {
        DvrCardItem item;
        boolean update = false;
        for (int i = 0; i < listRows.size(); i++) {
            ListRow listRow = listRows.get(i);
            ArrayObjectAdapter adapter = (ArrayObjectAdapter) listRow.getAdapter();
            for (int j = 0; j < adapter.size(); j++) {
                // The cast assumes every row adapter holds only DvrCardItem objects.
                item = (DvrCardItem) adapter.get(j);
                if (item == null) continue;
                if (item.getBindedViewholder() != null) item.getBindedViewholder().update();
                switch (item.getType()) {
                    case SCHEDULE:
                        if (item.getProgress() >= 100) {
                            update = true;
                        }
                        break;
                }
            }
        }
        if (update) {
            // loadData removes this timer; the load's callback starts it again.
            loadData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler must exist before loadData, which uses it.
        handler = new Handler();
        dvrPresenter = DvrPresenter.getInstance();
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
        }

        setBadgeDrawable(getContext().getResources().getDrawable(R.drawable.ic_dvr));
        setHeadersState(HEADERS_ENABLED);
        // Back is not left to Leanback's header transition; handleBackPressed brings the headers
        // back itself.
        setHeadersTransitionOnBackEnabled(false);

        presenter = new DvrMainAdapterPresenter(getContext());
        setupRows();
        setOnItemViewClickedListener(new ItemViewClickedListener());

        // onCreateView may start a second load if DvrPresenter reports changed data; loadData
        // cancels this one in that case.
        loadData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reinitTitleView();
    }

    /**
     * Pads the title view from dimension resources and does nothing when the fragment has no
     * context.
     */
    private void reinitTitleView() {
        if (getContext() == null) return;
        View view = getTitleView();
        int pad_lr = (int) getContext().getResources().getDimension(R.dimen.margin_32);
        int pad_tb = (int) getContext().getResources().getDimension(R.dimen.margin_16);
        view.setPadding(pad_lr, pad_tb, pad_lr, pad_tb);
    }

    private void setupRows() {
        final ListRowPresenter listRowPresenter = new ListRowPresenter();
        mRowsAdapter = new ArrayObjectAdapter(listRowPresenter);
        setAdapter(mRowsAdapter);
    }

    private void loadData () {
        if (loadDvrMainDataAsync != null) {
            // cancel(true) stops the previous AsyncTask from delivering its result, so only the
            // newest load updates the rows.
            loadDvrMainDataAsync.cancel(true);
        }

        handler.removeCallbacks(runnable);

        loadDvrMainDataAsync = new LoadDvrMainDataAsync(getContext(), new LoadDvrMainDataAsync.Callback() {
            @Override
            public void loaded(ArrayList<ListRow> listRowData) {
                // Pairs with the prepareEntranceTransition call made before execute.
                startEntranceTransition();
                listRows.clear();
                listRows.addAll(listRowData);
                mRowsAdapter.clear();
                // A null diff callback replaces the row list as a whole instead of matching old
                // rows to new ones.
                mRowsAdapter.setItems(listRows, null);
                // Removing first leaves at most one pending tick.
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, UPDATE_TIME_INTERVAL);
            }
        }, presenter);
        prepareEntranceTransition();
        loadDvrMainDataAsync.execute();
    }

    public static DvrMainFragment getInstance() {
        return new DvrMainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme is set before super inflates the browse layout so that layout uses it.
        getContext().setTheme(R.style.CustomDvrMainStyle);
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Data marked as changed, for example by the time-shift player, forces a reload; otherwise
        // only the update timer is resumed.
        if (dvrPresenter.isDataChanged()) {
            loadData();
        } else {
            handler.postDelayed(runnable, UPDATE_TIME_INTERVAL);
        }

        // manage content
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_update_dvr");
        filter.addAction("action_program_recorded");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        ContextCompat.registerReceiver(getContext(), broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        return view;
    }

    @Override
    public void onKeyEvent(KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                DvrPresenter.getInstance().backPressed();
            }
        }
    }

    @Override
    public boolean handleBackPressed() {
        // When the headers are hidden, the first back press brings them back and is consumed; with
        // headers shown it returns false so the back press is handled elsewhere.
        if (!isShowingHeaders()) {
            startHeadersTransition(true);
            return true;
        }
        return false;
    }

    @Override
    public String getScreenName() {
        return "DvrMainFragment";
    }

    /**
     * Undoes onCreateView: cancels the load, stops the timer, and unregisters the receiver if a
     * context is still there.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadDvrMainDataAsync != null) {
            loadDvrMainDataAsync.cancel(true);
        }
        handler.removeCallbacks(runnable);
        if (getContext() == null) return;
        // receiver
        getContext().unregisterReceiver(broadcastReceiver);
    }

    /**
     * WATCH_RECORD and SCHEDULE_DETAILS need an object attached to the card and do nothing without
     * it; the two list actions open their screens without a bundle.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row) {
            DvrCardItem clickedItem = (DvrCardItem) item;
            lastClickedItem = item;

            switch (clickedItem.getAction()) {
                case WATCH_RECORD:
                    RecordedProgram program = clickedItem.getRecordedProgram();
                    if (program == null) return;
                    dvrPresenter.showScreen(DvrPresenter.Screen.RECORD_DETAILS_SCREEN, DvrPresenter.BundleFactory.createBundleForRecordDetailsFragment(program));
                    break;
                case MORE_RECENT:
                    dvrPresenter.showScreen(DvrPresenter.Screen.MORE_RECENTS_SCREEN);
                    break;
                case SCHEDULE_DETAILS:
                    ScheduleRecordItem schedule = clickedItem.getScheduleRecordItem();
                    if (schedule == null) return;
                    dvrPresenter.showScreen(DvrPresenter.Screen.SCHEDULE_DETAILS_SCREEN, DvrPresenter.BundleFactory.createBundleForScheduleDetailsFragment(schedule, false));
                    break;
                case SCHEDULE_CALENDAR:
                    dvrPresenter.showScreen(DvrPresenter.Screen.MORE_SCHEDULED_SCREEN);
                    break;
                case SERIES:
                    dvrPresenter.showScreen(DvrPresenter.Screen.SERIES_DETAILS_SCREEN, DvrPresenter.BundleFactory.createBundleForSeriesDetailsFragment(clickedItem.getSeriesItem(), false));
                    break;
                default:
                    break;
            }
        }
    }

    private Object lastClickedItem;
}
