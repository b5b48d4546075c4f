/*
 * Shows the scheduled episodes of one series in a list under a header row and lets the user stop,
 * restart, delete or reschedule single episodes or the whole series. updateData runs
 * SeriesProgramsGetterAsync and refills the programs list, which the adapter also holds.
 * afterUpdate then starts a ten-second Handler loop in which checkItems drops or redraws the
 * focused row. The action_update_dvr broadcast, the settings dialog and the stop dialog all lead
 * back to updateData. Adapter positions are list indices plus one, because position 0 is the
 * header.
 */
package org.ixritra.tvapp.dvr.seriesschedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.BaseDvrFragment;
import org.ixritra.tvapp.dvr.DvrDbHelper;
import org.ixritra.tvapp.dvr.DvrPresenter;
import org.ixritra.tvapp.dvr.DvrRecorder;
import org.ixritra.tvapp.dvr.dialogs.ScheduleSeriesSuccessDialog;
import org.ixritra.tvapp.dvr.dialogs.StopSeriesRecordDialog;
import org.ixritra.tvapp.dvr.items.ScheduleRecordItem;
import org.ixritra.tvapp.dvr.items.ScheduleSeriesItem;
import org.ixritra.tvapp.dvr.seriesrecordsettings.SeriesRecordSettingsDialog;

public class SeriesScheduledFragment extends BaseDvrFragment implements SeriesScheduledRecyclerViewAdapter.StateHolder, SeriesScheduledRecyclerViewAdapter.ItemFocusListener {

    /**
     * Delay in milliseconds between runs of the focused-row check, so 10000 is ten seconds.
     */
    private static final int TIME_BETWEEN_ITEMS_CHECK = 10000;

    /**
     * The adapter is given this same list object, so it is cleared and refilled rather than
     * replaced, which keeps the adapter pointing at the live data.
     */
    private ArrayList<ScheduleRecordItem> programs = new ArrayList<>();
    private RecyclerView recyclerView;
    private SeriesScheduledRecyclerViewAdapter adapter;
    private TextView noItems;
    private View view;
    private View progress;
    private SeriesProgramsGetterAsync programsGetterAsync;
    private StopSchedulesAllAsync stopSchedulesAllAsync;
    private String programName;
    private SeriesHeaderItem headerItem = new SeriesHeaderItem();
    /**
     * True when every loaded episode is a removed episode. It decides whether the header action
     * stops or restarts the series, and the adapter reads it through allStopped().
     */
    private boolean allStopped;
    private Handler handler;
    private boolean isAlive;
    /**
     * Only one dialog is tracked at a time. The isAdded checks keep a second settings or stop
     * dialog from opening over the first.
     */
    private DialogFragment df;
    /**
     * Pixel size of more_recents_offset, used to scroll the list when focus reaches the first or
     * last row.
     */
    private int offset;
    private ScheduleSeriesItem scheduleSeriesItem;
    /**
     * Starts at -1 so the first focusedPosition call, even for position 0, runs its scroll checks.
     */
    private int lastFocusedPosition = -1;

    /**
     * The runnable posts itself again after each run, so the check keeps repeating until
     * beforeUpdate or onDestroyView removes it from the handler.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Any exception from checkItems is caught so that one failed check doesn't stop the
            // loop from posting itself again.
            try {
                checkItems();
            } catch (Exception e){}
            handler.postDelayed(runnable, TIME_BETWEEN_ITEMS_CHECK);
        }
    };

    /**
     * When focus moves from one of the four row controls to any other view, it is sent back to the
     * old view, so focus stays on those controls.
     */
    private ViewTreeObserver.OnGlobalFocusChangeListener onGlobalFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            if(newFocus != null && oldFocus != null){
                if(wrongFocus(newFocus) && !wrongFocus(oldFocus)){
                    oldFocus.requestFocus();
                }
            }
        }
    };

    /**
     * True for any view whose id is none of info, action, block_action or settings.
     */
    private boolean wrongFocus(View newFocus) {
        int id = newFocus.getId();
        return id != R.id.info && id != R.id.action && id != R.id.block_action && id != R.id.settings;
    }

    public static SeriesScheduledFragment getInstance(){
        return new SeriesScheduledFragment();
    }

    @Override
    protected void unpackArguments(Bundle args) {
        super.unpackArguments(args);
        // Without args_program_name, programName stays null; updateData then returns early and
        // nothing is loaded.
        programName = args.getString("args_program_name");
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
        updateData();
        // The receiver registered here is unregistered in onDestroyView, so each view lifetime
        // registers it once.
        if (getContext() != null)
            ContextCompat.registerReceiver(getContext(), broadcastReceiver, new IntentFilter("action_update_dvr"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate on the main thread, so the posted check runs there and can touch
        // views.
        handler = new Handler();
        // With a null name, the header title falls back to an empty string through getTitle and
        // scheduleSeriesItem stays null.
        if(programName != null) {
            scheduleSeriesItem = DvrDbHelper.getScheduledSeriesItem(programName);
            headerItem.setTitle(programName);
        }
        offset = (int) getContext().getResources().getDimension(R.dimen.more_recents_offset);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The focus listener is attached only between onStart and onStop.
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
        // Cancels pending tasks and the check loop so that none of them works on views after they
        // are gone.
        if(programsGetterAsync != null)
            programsGetterAsync.cancel(true);
        if(stopSchedulesAllAsync != null)
            stopSchedulesAllAsync.cancel(true);
        if(handler != null)
            handler.removeCallbacks(runnable);
        if(getContext() != null)
            getContext().unregisterReceiver(broadcastReceiver);
    }

    private void initView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter shares the programs list and headerItem, and uses this fragment as its
        // StateHolder and ItemFocusListener.
        adapter = new SeriesScheduledRecyclerViewAdapter(
                getContext(),
                programs,
                headerItem,
                new SeriesScheduledRecyclerViewAdapter.ItemCLickListener() {
                    @Override
                    public void itemCLicked(int pos) {
                        changeScreen(DvrPresenter.Screen.SCHEDULE_DETAILS_SCREEN, DvrPresenter.BundleFactory.createBundleForScheduleDetailsFragment(programs.get(pos), true));
                    }

                    @Override
                    public void actionClicked(int pos) {
                        // pos here is a list index, not an adapter position, as the pos + 1 in the
                        // later notify calls shows.
                        itemActionClicked(pos);
                    }
                },
                new SeriesScheduledRecyclerViewAdapter.HeaderItemClickListener() {
                    @Override
                    public void settingsClicked() {
                        showSettings(false);
                    }

                    // Stops the whole series while any episode is still active. Otherwise it opens
                    // the settings dialog to set the series up again.
                    @Override
                    public void actionClicked() {
                        DvrPresenter.getInstance().notifyDataChanged();
                        if(!allStopped) {
                            stopAll();
                        }else {
                            restartAll();
                        }
                    }
                },
                this,
                this
        );
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds a top gap only for the header at position 0, and half a gap below the last
                // row, whose adapter position equals programs.size() because of the header. For
                // example, with 3 episodes the positions run 0 to 3, so position 3 gets the bottom
                // gap.
                int pos = parent.getChildAdapterPosition(view);
                int dim;
                Context context = getContext();
                if(context != null)
                    dim = (int)context.getResources().getDimension(R.dimen.more_recents_offset);
                else return;
                if(pos == 0){
                    outRect.top = dim;
                }
                if(pos == programs.size()){
                    outRect.bottom = dim/2;
                }
            }
        });
        noItems.setText(R.string.no_series_text);
    }

    private void restartAll() {
        showSettings(true);
    }

    private void stopAll() {
        // && binds tighter than ||, so this returns while a dialog is shown or while a stop-all
        // task is pending or running, blocking a second bulk stop.
        if(df != null && df.isAdded() || stopSchedulesAllAsync != null && stopSchedulesAllAsync.getStatus() != AsyncTask.Status.FINISHED)
            return;
        df = StopSeriesRecordDialog.getInstance(new StopSeriesRecordDialog.StopRecordingClickListener() {
            @Override
            public void stopClicked() {
                startStopAllTask();
            }

            @Override
            public void cancelClicked() {

            }
        });
        DvrPresenter.getInstance().showFragmentDialog(df);
    }

    private void startStopAllTask() {
        beforeUpdate();
        // -1 is passed when no series record was found for programName.
        stopSchedulesAllAsync = new StopSchedulesAllAsync(scheduleSeriesItem == null?-1:scheduleSeriesItem.getId(), programName,
                new StopSchedulesAllAsync.Callback() {
                    @Override
                    public void done(boolean success) {
                        // Reloads whatever the result, since the success flag is not read.
                        updateData();
                    }
                });
        stopSchedulesAllAsync.execute();
    }

    /**
     * showSuccessDialog is true only on the restart path from the header action.
     */
    private void showSettings(final boolean showSuccessDialog) {
        if(df != null && df.isAdded())
            return;
        df = SeriesRecordSettingsDialog.getInstance(DvrPresenter.BundleFactory.createBundleForSeriesSettingsDialog(
                programName, scheduleSeriesItem == null ? -1 : scheduleSeriesItem.getChannelId()), new SeriesRecordSettingsDialog.Callback() {
            @Override
            public void okClicked(String message) {
                DvrPresenter.getInstance().notifyDataChanged();
                updateData();
                if(showSuccessDialog){
                    showSuccessDialog(message);
                }
            }
        });
        DvrPresenter.getInstance().showFragmentDialog(df);
    }

    private void showSuccessDialog(final String message){
        // A dialog that is still added is dismissed before df is pointed at the new one.
        if(df != null && df.isAdded()){
            df.dismiss();
        }
        df = ScheduleSeriesSuccessDialog.getInstance(message, false, null);
        DvrPresenter.getInstance().showFragmentDialog(df);
    }

    private void itemActionClicked(int pos) {
        ScheduleRecordItem item = programs.get(pos);
        DvrPresenter.getInstance().notifyDataChanged();
        // Action codes pick the handler: 1 deletes, 2 stops, 3 restarts, 4 schedules and 5 drops
        // the row. Any other value changes nothing but still refreshes the header.
        switch (item.getAction()){
            case 1:
                deleteScheduleSession(item, pos);
                break;
            case 2:
                stopRecord(item, pos);
                break;
            case 3:
                restartRecord(item, pos);
                break;
            case 4:
                schedule(item, pos);
                break;
            case 5:
                removeItem(pos);
                break;
        }
        updateHeaderState();
    }

    /**
     * Recomputes allStopped the same way as SeriesProgramsGetterAsync but on the current list, and
     * refreshes the header buttons only when the flag flips. An empty list gives true here, while
     * the task leaves it false.
     */
    private void updateHeaderState() {
        boolean newState = true;
        for(ScheduleRecordItem i : programs){
            if(!i.isRemovedEpisode()) {
                newState = false;
                break;
            }
        }
        boolean stateChanged = allStopped != newState;
        allStopped = newState;
        if(!stateChanged)
            return;
        // findViewHolderForAdapterPosition returns null when the header isn't laid out, and the
        // button update is skipped then.
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(0);
        if(viewHolder != null && viewHolder instanceof SeriesScheduledRecyclerViewAdapter.HeaderViewHolder){
            ((SeriesScheduledRecyclerViewAdapter.HeaderViewHolder)viewHolder).updateButtonsState();
        }
    }

    /**
     * Each per-episode handler updates DvrRecorder and the item locally, then redraws the row at
     * pos + 1 without reloading from the database.
     */
    private void restartRecord(ScheduleRecordItem item, int pos) {
        DvrRecorder.getInstance().scheduleProgram(item);
        item.setStopped(false);
        adapter.notifyItemChanged(pos + 1);
    }

    private void schedule(ScheduleRecordItem item, int pos) {
        DvrRecorder.getInstance().scheduleProgram(item);
        item.setDeleted(false);
        adapter.notifyItemChanged(pos + 1);
    }

    private void stopRecord(ScheduleRecordItem item, int pos) {
        DvrRecorder.getInstance().stopRecordingSafe(item);
        item.setStopped(true);
        adapter.notifyItemChanged(pos + 1);
    }

    private void deleteScheduleSession(ScheduleRecordItem item, int pos) {
        DvrRecorder.getInstance().removeScheduleSafe(item);
        item.setDeleted(true);
        adapter.notifyItemChanged(pos + 1);
    }

    /**
     * Removes only from the list; the recorder is not called for action 5.
     */
    private void removeItem(int pos){
        programs.remove(pos);
        adapter.notifyItemRemoved(pos + 1);
    }

    /**
     * Cancels any earlier load before starting a new one, so only the latest result reaches the
     * list.
     */
    private void updateData() {
        if(programName == null)
            return;
        beforeUpdate();
        if(programsGetterAsync != null)
            programsGetterAsync.cancel(true);
        programsGetterAsync = new SeriesProgramsGetterAsync(getContext(), programName, new SeriesProgramsGetterAsync.Callback() {
            @Override
            public void loaded(ArrayList<ScheduleRecordItem> programs, boolean allStopped) {
                SeriesScheduledFragment.this.allStopped = allStopped;
                SeriesScheduledFragment.this.programs.clear();
                SeriesScheduledFragment.this.programs.addAll(programs);
                // One-shot layout listener that removes itself on first call. After the refreshed
                // list is laid out, it moves focus to the header if the header is the first
                // visible row.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        LinearLayoutManager lm = (LinearLayoutManager)recyclerView.getLayoutManager();
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(lm.findFirstVisibleItemPosition());
                        if(holder instanceof SeriesScheduledRecyclerViewAdapter.HeaderViewHolder){
                            SeriesScheduledRecyclerViewAdapter.HeaderViewHolder header = (SeriesScheduledRecyclerViewAdapter.HeaderViewHolder) holder;
                            if(holder != null)
                                header.itemView.requestFocus();
                        }
                    }
                });
                adapter.notifyDataSetChanged();
                afterUpdate();
            }
        });
        programsGetterAsync.execute();
    }

    /**
     * Hides the list and stops the check loop while data reloads; afterUpdate undoes both.
     */
    private void beforeUpdate(){
        progress.setVisibility(View.VISIBLE);
        noItems.setVisibility(View.GONE);
        recyclerView.setVisibility(View.INVISIBLE);
        if(handler != null)
            handler.removeCallbacks(runnable);
    }

    private void afterUpdate(){
        // A result that arrives after onDestroyView leaves the views alone and does not restart
        // the loop.
        if(!isAlive())
            return;
        // Re-reads the series record because a settings or stop action may have changed it. Its
        // record-all flag chooses the empty-list text.
        scheduleSeriesItem = DvrDbHelper.getScheduledSeriesItem(programName);
        progress.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        noItems.setText(scheduleSeriesItem != null && scheduleSeriesItem.isRecordAll() ? R.string.no_schedules_text : R.string.no_series_text);
        noItems.setVisibility(programs.size() > 0 ? View.GONE : View.VISIBLE);
        // Restarts the periodic check that beforeUpdate removed.
        handler.postDelayed(runnable, TIME_BETWEEN_ITEMS_CHECK);
    }

    private boolean isAlive(){
        return isAlive;
    }

    /**
     * Looks only at the focused row, and only when its action button has focus. If the item's
     * action is now 5, the row is removed; otherwise it is redrawn when the action differs from
     * the last one shown. For example, a focused child at adapter position 3 maps to programs
     * index 2.
     */
    private void checkItems() {
        View focused = recyclerView.getFocusedChild();
        if(focused != null){
            View newFocus = focused.findFocus();
            if(newFocus != null && newFocus.getId() == R.id.action){
                // adapter position 0 is the header, so the list index is one less
                int pos = recyclerView.getChildAdapterPosition(focused);
                ScheduleRecordItem item = programs.get(pos - 1);
                int action = item.getAction();
                if(action == 5){
                    programs.remove(pos-1);
                    adapter.notifyItemRemoved(pos);
                    updateHeaderState();
                    return;
                }
                // Comparing against getLastAction avoids rebinding rows whose action hasn't
                // changed.
                if(item.getLastAction() != action) {
                    adapter.notifyItemChanged(pos);
                }
            }
        }
    }

    @Override
    public boolean allStopped() {
        return allStopped;
    }

    /**
     * Here pos is an adapter position. Reaching position 0 scrolls up by offset to show the
     * header's top gap, and reaching the last position scrolls down by half offset, matching the
     * decoration gaps. A repeat of the same position does nothing.
     */
    @Override
    public void focusedPosition(int pos) {
        if(lastFocusedPosition == pos)
            return;
        if(pos == 0)
            recyclerView.scrollBy(0, -offset);
        if(pos + 1 == adapter.getItemCount()) {
            recyclerView.scrollBy(0, offset / 2);
        }
        lastFocusedPosition = pos;
    }

    /**
     * Any action_update_dvr broadcast triggers a full reload of the list.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();
        }
    };

}
