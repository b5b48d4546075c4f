/*
 * Lists scheduled recordings and reloads them through ScheduledProgramsGetterAsync when the view
 * is created and on each "action_update_dvr" broadcast. After a load it swaps the progress view
 * for the list or the empty text, focuses the first visible row's action view, and starts a
 * 10-second poll. The poll drops rows whose time has passed and redraws the focused row. Clicking
 * a row opens its details, and clicking its action calls DvrRecorder according to the item's
 * action code. The programs list is shared with the adapter, so each change to it is followed by a
 * notify call.
 */
package org.ixritra.tvapp.dvr.morescheduled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.BaseDvrFragment;
import org.ixritra.tvapp.dvr.DvrPresenter;
import org.ixritra.tvapp.dvr.DvrRecorder;
import org.ixritra.tvapp.dvr.TimeUtils;
import org.ixritra.tvapp.dvr.items.ScheduleRecordItem;

public class MoreScheduledFragment extends BaseDvrFragment implements MoreScheduledRecyclerViewAdapter.ItemFocusListener {

    private ArrayList<ScheduleRecordItem> programs = new ArrayList<>();
    private RecyclerView recyclerView;
    private MoreScheduledRecyclerViewAdapter adapter;
    private Handler handler;
    private Runnable runnable;
    /**
     * Starts at -1 so the first focus event, even at position 0, is handled.
     */
    private int lastFocusedPosition = -1;
    private ScheduledProgramsGetterAsync programsGetterAsync;
    private View progress;
    private TextView noItems;
    private View view;
    private int offset;
    /**
     * True between onCreateView and onDestroyView. afterUpdate checks it so a load that finishes
     * late does not touch the views or restart polling.
     */
    private boolean isAlive;

    private static final int TIME_BETWEEN_ITEMS_CHECK = 10 * 1000;

    public MoreScheduledFragment() {
        runnable = new Runnable() {
            @Override
            public void run() {
                // The runnable posts itself again even when a check throws. Polling stops only
                // when beforeUpdate or onDestroyView removes the callback.
                try {
                    checkItems();
                } catch (Exception e) {
                    // keep polling even if a single check fails
                }
                handler.postDelayed(this, TIME_BETWEEN_ITEMS_CHECK);
            }
        };
    }

    public static MoreScheduledFragment getInstance() {
         return new MoreScheduledFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_layout_more_recents, container, false);
        recyclerView = view.findViewById(R.id.recycler);
        noItems = view.findViewById(R.id.no_items);
        progress = view.findViewById(R.id.progress);

        initView();

        isAlive = true;

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first load runs here. The receiver registered next starts later loads and is
        // unregistered in onDestroyView, so each view lifetime gets one registration.
        updateData();

        Context context = getContext();
        if (context != null) {
            ContextCompat.registerReceiver(context, broadcastReceiver, new IntentFilter("action_update_dvr"), 4);
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler() binds to the looper of the thread running onCreate, so the poll runs on the
        // same thread as the adapter updates.
        handler = new Handler();
        offset = (int)getContext().getResources().getDimension(R.dimen.more_recents_offset);
    }


    private ViewTreeObserver.OnGlobalFocusChangeListener onGlobalFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            // Focus entering or leaving the window is ignored.
            if (newFocus == null || oldFocus == null)
                return;
            // Focus may move only onto views with the id info or action; any other target sends
            // focus back to the view that had it.
            if (newFocus.getId() == R.id.info || newFocus.getId() == R.id.action)
                return;
            oldFocus.requestFocus();
        }
    };
    @Override
    public void onStart() {
        super.onStart();
        // The focus guard is active only between onStart and onStop.
        view.getViewTreeObserver().addOnGlobalFocusChangeListener(onGlobalFocusChangeListener);
    }
    @Override
    public void onStop() {
        super.onStop();
        view.getViewTreeObserver().removeOnGlobalFocusChangeListener(onGlobalFocusChangeListener);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        isAlive = false;

        if (programsGetterAsync != null) {
            // Cancelling keeps a pending load from filling the list after the view is gone.
            programsGetterAsync.cancel(true);
        }

        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (getContext() != null) {
            getContext().unregisterReceiver(broadcastReceiver);
        }
    }

    private void initView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets the same programs list, which later code changes in place.
        adapter = new MoreScheduledRecyclerViewAdapter(getContext(), programs,
                new MoreScheduledRecyclerViewAdapter.ItemCLickListener() {
                    @Override
                    public void itemCLicked(int pos) {
                        changeScreen(DvrPresenter.Screen.SCHEDULE_DETAILS_SCREEN,
                                DvrPresenter.BundleFactory.createBundleForScheduleDetailsFragment(programs.get(pos), true));
                    }


                    @Override
                    public void actionClicked(int pos) {
                        // notifyDataChanged runs for every action code, including codes with no
                        // case below.
                        DvrPresenter.getInstance().notifyDataChanged();
                        ScheduleRecordItem item = programs.get(pos);
                        // Codes 1 to 4 call DvrRecorder, set the item's deleted or stopped flag
                        // and redraw the row. Code 5 only drops the row from the list.
                        switch (item.getAction()) {
                            default:
                                break;
                            case 1:
                                deleteScheduleSession(item, pos);
                                break;
                            case 3:
                                restartRecord(item, pos);
                                break;
                            case 4:
                                schedule(item, pos);
                                break;
                            case 2:
                                stopRecord(item, pos);
                                break;
                            case 5:
                                removeItem(pos);
                                break;
                        }
                    }
                }, this);
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                int pos = parent.getChildAdapterPosition(view);

                Context context = getContext();
                if (context == null) {
                    return;
                }

                int offset = (int)context.getResources().getDimension(R.dimen.more_recents_offset);

                // The first row gets a full offset above it and the last row half an offset below
                // it; focusedPosition scrolls by the same amounts.
                if (pos == 0) {
                    outRect.top = offset;
                }
                if (pos + 1 == programs.size()) {
                    outRect.bottom = offset / 2;
                }
            }
        });

        noItems.setText(R.string.no_schedules_text);
    }

    private void restartRecord(ScheduleRecordItem item, int pos) {
        DvrRecorder.getInstance().scheduleProgram(item);
        item.setStopped(false);
        adapter.notifyItemChanged(pos);
    }

    private void schedule(ScheduleRecordItem item, int pos) {
        DvrRecorder.getInstance().scheduleProgram(item);
        item.setDeleted(false);
        adapter.notifyItemChanged(pos);
    }

    private void stopRecord(ScheduleRecordItem item, int pos) {
        DvrRecorder.getInstance().stopRecordingSafe(item);
        item.setStopped(true);
        adapter.notifyItemChanged(pos);
    }

    private void deleteScheduleSession(ScheduleRecordItem item, int pos) {
        DvrRecorder.getInstance().removeScheduleSafe(item);
        item.setDeleted(true);
        adapter.notifyItemChanged(pos);
    }


    private void removeItem(int pos) {
        programs.remove(pos);
        adapter.notifyItemRemoved(pos);
    }

    private void updateData() {
        // beforeUpdate hides the list and stops the poll. Any earlier load is cancelled so only
        // the newest callback fills the list.
        beforeUpdate();
        if (programsGetterAsync != null) {
            programsGetterAsync.cancel(true);
        }
        programsGetterAsync = new ScheduledProgramsGetterAsync(getContext(), new ScheduledProgramsGetterAsync.Callback() {
            @Override
            public void loaded(ArrayList<ScheduleRecordItem> scheduleRecordItems) {
                // The list is refilled in place because the adapter holds this same list object.
                programs.clear();
                programs.addAll(scheduleRecordItems);
                // A one-shot layout listener removes itself on the first layout after
                // notifyDataSetChanged, then focuses the action view of the first visible row.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // On an empty list the first visible position is -1, so no holder is found
                        // and nothing is focused.
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
                        MoreScheduledRecyclerViewAdapter.ViewHolder mh = (MoreScheduledRecyclerViewAdapter.ViewHolder)holder;
                        if (holder != null) {
                            mh.action.requestFocus();
                        }
                    }
                });
                adapter.notifyDataSetChanged();
                afterUpdate();
            }
        });
        programsGetterAsync.execute();
    }

    private void beforeUpdate() {
        progress.setVisibility(View.VISIBLE);
        noItems.setVisibility(View.GONE);
        recyclerView.setVisibility(View.INVISIBLE);
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    private void afterUpdate() {
        if (!isAlive()) {
            return;
        }
        progress.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        noItems.setVisibility(programs.size() > 0 ? View.GONE : View.VISIBLE);
        // Polling restarts only once a load has completed.
        handler.postDelayed(runnable, TIME_BETWEEN_ITEMS_CHECK);
    }

    private boolean isAlive() {
        return isAlive;
    }

    /**
     * The method works in two passes. First, if focus is inside a row's action view, that row is
     * handled: code 5 removes it and refreshes the header row of its day, and any other code
     * redraws the row when it differs from getLastAction. Second, at most one row whose time has
     * passed is removed per poll, so the rest go in later polls.
     */
    private void checkItems() {
        long currentTime = System.currentTimeMillis();
        View view = recyclerView.getFocusedChild();
        if (view != null) {
            View focus = view.findFocus();
            if (focus != null && focus.getId() == R.id.action) {
                int pos = recyclerView.getChildAdapterPosition(view);
                ScheduleRecordItem item = programs.get(pos);
                int action = item.getAction();
                if (action == 5) {
                    DvrPresenter.getInstance().notifyDataChanged();
                    programs.remove(pos);
                    adapter.notifyItemRemoved(pos);
                    if (!programs.isEmpty()) {
                        notifyHeaderItemForItem(item, pos);
                    }
                } else {
                    if (item.getLastAction() != action) {
                        adapter.notifyItemChanged(pos);
                    }
                }
            }
        }

        // Indexes in the copy match programs, because the loop stops at the first removal.
        ArrayList<ScheduleRecordItem> copyList = new ArrayList<>(programs);

        for (int i = 0; i < copyList.size(); ++i) {
            ScheduleRecordItem item = copyList.get(i);
            // A row is kept while its end is in the future and it has either not started or is not
            // deleted. Example with start 100 and end 200: at time 150 a deleted row is removed
            // and a live one kept; at time 50 both are kept; at time 250 any row is removed.
            if (item.getEndRecordTimeMillis() > currentTime) {
                if (currentTime < item.getStartRecordTimeMillis() || !item.isDeleted()) {
                    continue;
                }
            }

            DvrPresenter.getInstance().notifyDataChanged();
            programs.remove(i);
            adapter.notifyItemRemoved(i);
            if (!programs.isEmpty()) {
                // After this removal only row 0 is redrawn.
                adapter.notifyItemChanged(0);
            }
            break;
        }
    }

    private void notifyHeaderItemForItem(ScheduleRecordItem item, int pos) {
        // After removing pos, the day's first row from pos upwards gets the day header.
        if (programs.size() < pos)
            return;

        // Walks up from the row above pos while rows share the removed item's day and stops at the
        // topmost one. If none match, pos itself, the row that moved into the gap, is refreshed.
        // Example with days [A, A, B]: removing index 1 refreshes row 0, and removing index 0
        // refreshes the new row 0.
        int notifyItem = pos;

        for (int i = pos - 1; i >= 0; --i) {
            ScheduleRecordItem scheduleRecordItem = programs.get(i);
            if (TimeUtils.checkIfSameDay(item.getStartRecordTimeMillis(), scheduleRecordItem.getStartRecordTimeMillis())) {
                notifyItem = i;
            } else {
                break;
            }
        }

        // When the removed row was last, pos equals the size and there is nothing to refresh.
        if (notifyItem < programs.size()) {
            adapter.notifyItemChanged(notifyItem);
        }
    }



    @Override
    public void focusedPosition(int pos) {
        // Focus gain and loss both report a position, so repeats for the same row are skipped.
        if (lastFocusedPosition == pos)
            return;

        if (pos == 0) {
            // Scrolling up by the decoration's top offset brings the first row's top margin into
            // view. With a single row, both scrolls apply.
            recyclerView.scrollBy(0, -offset);
        }

        if (pos + 1 == adapter.getItemCount()) {
            recyclerView.scrollBy(0, offset / 2);
        }

        lastFocusedPosition = pos;
    }
}
