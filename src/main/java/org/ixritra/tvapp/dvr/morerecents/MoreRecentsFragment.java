/*
 * Shows the recorded programs as a vertical list loaded in the background by
 * RecentProgramsGetterAsync, switching between progress, empty and list views around each load. A
 * broadcast for a newly recorded program adds it to the top without reloading, and clicking a row
 * opens its details screen. Item decorations add a gap above the first and below the last row, and
 * focusedPosition scrolls by the same amounts so those gaps show when focus reaches either end.
 * The view is inflated and the adapter built in onCreateView, the load starts and the receiver
 * registers in onViewCreated, and both are undone in onDestroyView.
 */
package org.ixritra.tvapp.dvr.morerecents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.BaseDvrFragment;
import org.ixritra.tvapp.dvr.DvrDbHelper;
import org.ixritra.tvapp.dvr.DvrPresenter;
import org.ixritra.tvapp.dvr.items.RecordedProgram;

public class MoreRecentsFragment extends BaseDvrFragment implements MoreRecentsRecyclerViewAdapter.ItemFocusListener{

    private RecyclerView recyclerView;
    private MoreRecentsRecyclerViewAdapter adapter;
    /**
     * This list is only changed in place; click handling and the decoration index into it with
     * adapter positions, so it must stay in step with the adapter.
     */
    private ArrayList<RecordedProgram> programs = new ArrayList<>();
    private View noItems;
    private View progress;
    /**
     * True from onCreateView until onDestroyView; afterUpdate skips touching the views when it is
     * false.
     */
    private boolean isAlive;
    private RecentProgramsGetterAsync programsGetterAsync;
    /**
     * Gap size in pixels, read once in onCreate and used by focusedPosition for scrolling.
     */
    private int offset;
    private View view;
    /**
     * -1 means nothing has been focused yet, so the first focus event always runs.
     */
    private int lastFocusedPosition = -1;

    public static MoreRecentsFragment getInstance(){
        return new MoreRecentsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDimension returns a float in pixels; the cast truncates it.
        offset = (int) getContext().getResources().getDimension(R.dimen.more_recents_offset);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_layout_more_recents, container, false);
        recyclerView = view.findViewById(R.id.recycler);
        noItems = view.findViewById(R.id.no_items);
        progress = view.findViewById(R.id.progress);
        initView();
        isAlive = true;
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView because beforeUpdate changes the progress, empty and list views.
        updateData();
        if (getContext() != null) {
            // Registered as not exported, so other apps cannot deliver this action; onDestroyView
            // unregisters it.
            ContextCompat.registerReceiver(getContext(), broadcastReceiver, new IntentFilter("action_program_recorded"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getContext() != null){
            // Added in onStart and removed in onStop, so focus is only redirected while the
            // fragment is started.
            view.getViewTreeObserver().addOnGlobalFocusChangeListener(onGlobalFocusChangeListener);
        }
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
        if (programsGetterAsync != null)
            programsGetterAsync.cancel(true);
        if (getContext() != null)
            getContext().unregisterReceiver(broadcastReceiver);
    }


    private void initView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new MoreRecentsRecyclerViewAdapter(getContext(), programs, new MoreRecentsRecyclerViewAdapter.ItemCLickListener() {
            @Override
            public void itemCLicked(int position) {
                // position is an adapter position, so it indexes programs directly.
                changeScreen(DvrPresenter.Screen.RECORD_DETAILS_SCREEN, DvrPresenter.BundleFactory.createBundleForRecordDetailsFragment(programs.get(position)));
            }
        }, this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int pos = parent.getChildAdapterPosition(view);
                Context context = getContext();
                if (context == null)
                    return;
                // Read again here because this local shadows the field; it is the same dimension.
                int offset = (int) context.getResources().getDimension(R.dimen.more_recents_offset);
                // Example with 3 programs: position 0 gets a top gap of offset; position 2 becomes
                // 3 after the increment, equals the size, and gets a bottom gap of offset / 2.
                if (pos == 0){
                    outRect.top = offset;
                }
                pos++;
                if (pos == programs.size()) {
                    outRect.bottom = offset / 2;
                }
            }
        });
    }

    private void updateData() {
        beforeUpdate();
        // Cancels the previous load so only the newest one fills the list.
        if (programsGetterAsync != null)
            programsGetterAsync.cancel(true);
        programsGetterAsync = new RecentProgramsGetterAsync(getContext(), new RecentProgramsGetterAsync.Callback() {
            @Override
            public void loaded(ArrayList<RecordedProgram> programs) {
                MoreRecentsFragment.this.programs.clear();
                MoreRecentsFragment.this.programs.addAll(programs);
                // One-time listener: after the next layout it removes itself and focuses the first
                // visible row, once the new rows have views.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int position = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                        if (holder != null) {
                            holder.itemView.requestFocus();
                        }
                    }
                });
                // Called after the listener is added, so the layout this triggers is the one that
                // runs the listener.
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
    }

    private void afterUpdate() {
        // A load that finishes after onDestroyView leaves the views alone.
        if (!isAlive())
            return;
        progress.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // The empty view shows only when the load returned no programs.
        noItems.setVisibility(programs.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private boolean isAlive() {
        return isAlive;
    }

    @Override
    public void focusedPosition(int position) {
        // Repeated events for the same row do not scroll again.
        if (lastFocusedPosition == position)
            return;
        // Scrolling up by offset shows the top gap the decoration gives row 0; the last row
        // scrolls down by offset / 2 for its bottom gap. A single-row list does both.
        if (position == 0){
            recyclerView.scrollBy(0, -offset);
        }
        if (position + 1 == adapter.getItemCount()){
            recyclerView.scrollBy(0, offset / 2);
        }
        lastFocusedPosition = position;
    }

    // Returns focus to the previous view unless the new one is R.id.view
    private ViewTreeObserver.OnGlobalFocusChangeListener onGlobalFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            // Focus entering or leaving the window has one side null and is left alone.
            if (newFocus == null || oldFocus == null)
                return;
            if (newFocus.getId() != R.id.view){
                oldFocus.requestFocus();
            }
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without the program URI are ignored.
            if (!intent.hasExtra("arg_recorder_program_uri"))
                return;
            Uri uri = intent.getParcelableExtra("arg_recorder_program_uri");
            programRecorded(uri);
        }
    };

    private void programRecorded(Uri recordedProgramUri) {
        // Looks the new recording up by its URI; if no row is found the list stays as it is.
        RecordedProgram recordedProgram = DvrDbHelper.getRecordedProgram(recordedProgramUri);
        if (recordedProgram == null)
            return;
        // The newest recording goes on top, matching the slot the decoration gives a top gap.
        programs.add(0, recordedProgram);
        adapter.notifyItemInserted(0);
        // The list now has at least one row, so the empty view is hidden.
        noItems.setVisibility(View.GONE);
        if (programs.size() > 1){
            // The former first row moves to position 1 and is rebound because it is no longer the
            // first row.
            adapter.notifyItemChanged(1);
        }
    }


}
