/*
 * Full-screen dialog that lists the recorded episodes of a series and lets the user pick which to
 * delete. The program name and episode list arrive in the arguments and are read in onCreate,
 * before the views are built. recordedPrograms is the same list instance the adapter reads, so
 * changes show after a notify call. Selection is held twice: in each program's checked flag, which
 * the adapter draws, and in recordsForDelete keyed by id, which is what gets deleted; item clicks,
 * delete all and delete all watched update both together. OK deletes the selection, refreshes
 * presenter data, dismisses and then calls the callback.
 */
package org.ixritra.tvapp.dvr.seriesdelete;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.DvrPermissions;
import org.ixritra.tvapp.dvr.DvrPresenter;
import org.ixritra.tvapp.dvr.RecordRemoveManager;
import org.ixritra.tvapp.dvr.items.RecordedProgram;

public class SeriesDeleteDialog extends DialogFragment implements View.OnClickListener {
    private String programName = "";
    private View ok;
    private View cancel;
    private View deleteAll;
    private View deleteAllWatchedButton;
    private View progress;
    private TextView titleTv;
    private Callback callback;
    private RecyclerView recyclerView;
    private SeriesRecyclerViewAdapter adapter;
    /**
     * Filled once from the arguments; the adapter holds this same list, so it must not be replaced
     * by another instance.
     */
    private final ArrayList<RecordedProgram> recordedPrograms = new ArrayList<>();
    /**
     * Keyed by record id, so selecting the same episode twice keeps one entry and unselecting
     * removes it by id.
     */
    private final HashMap<Long, RecordedProgram> recordsForDelete = new HashMap<>();

    /**
     * The callback is kept in a field, not in the bundle; onClick checks it for null before use.
     */
    public static SeriesDeleteDialog getInstance(Bundle bundle, Callback callback) {
        SeriesDeleteDialog dialog = new SeriesDeleteDialog();
        dialog.setArguments(bundle);
        dialog.setCallback(callback);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Full-screen style with no title and a transparent window; cancelable, so back dismisses
        // without deleting anything.
        Dialog d = new Dialog(getContext(), R.style.DialogFullScreen);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        d.setCancelable(true);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_series_delete, container, false);
        ok = view.findViewById(R.id.ok);
        cancel = view.findViewById(R.id.cancel);
        recyclerView = view.findViewById(R.id.recycler);
        deleteAll = view.findViewById(R.id.delete_all);
        deleteAllWatchedButton = view.findViewById(R.id.delete_all_watched);
        progress = view.findViewById(R.id.progress);
        titleTv = view.findViewById(R.id.program_title);
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
        deleteAll.setOnClickListener(this);
        deleteAllWatchedButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        updatePrograms();
    }

    private void updatePrograms() {
        adapter.notifyDataSetChanged();
    }

    private void initViews() {
        adapter = new SeriesRecyclerViewAdapter(
                getContext(), recordedPrograms, new SeriesRecyclerViewAdapter.ItemClickListener() {
            @Override
            public void itemClicked(int position) {
                // Toggles one episode: checked ones leave the delete map and unchecked ones join
                // it, then only that row is redrawn.
                RecordedProgram recordedProgram = recordedPrograms.get(position);
                if (recordedProgram.isChecked()) {
                    recordsForDelete.remove(recordedProgram.getId());
                    recordedProgram.setChecked(false);
                } else {
                    recordsForDelete.put(recordedProgram.getId(), recordedProgram);
                    recordedProgram.setChecked(true);
                }
                adapter.notifyItemChanged(position);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds a margin_8 gap above the first row and below the last. With 5 episodes,
                // position 0 gets the top gap and position 4, since 4 >= 5 - 1, gets the bottom
                // gap.
                int adapterPosition = parent.getChildAdapterPosition(view);
                int dimension = (int) getResources().getDimension(R.dimen.margin_8);
                if (adapterPosition == 0) {
                    outRect.top = dimension;
                }
                if (adapterPosition >= recordedPrograms.size() - 1) {
                    outRect.bottom = dimension;
                }
            }
        });
        recyclerView.setAdapter(adapter);
        titleTv.setText(programName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unpackArgs(getArguments());
    }

    private void unpackArgs(Bundle args) {
        // Without arguments the title stays empty and the list stays empty; a missing list key is
        // skipped the same way.
        if (args == null) {
            return;
        }
        programName = args.getString("args_program_name", "");
        ArrayList<RecordedProgram> recordedProgramList = args.getParcelableArrayList("args_recorded_programs");
        if (recordedProgramList != null) {
            recordedPrograms.addAll(recordedProgramList);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Deletion runs before dismissing, and the callback fires last, after the delete request
        // and presenter refresh.
        if (id == R.id.ok) {
            removeSelectedRecords();
            dismiss();
            if (callback != null) {
                callback.okClicked();
            }
        } else if (id == R.id.cancel) {
            dismiss();
        } else if (id == R.id.delete_all) {
            selectAll();
        } else if (id == R.id.delete_all_watched) {
            selectAllWatched();
        }
    }

    /**
     * Marks every episode, adding or overwriting each in the delete map by id.
     */
    private void selectAll() {
        for (RecordedProgram recordedProgram : recordedPrograms) {
            recordedProgram.setChecked(true);
            recordsForDelete.put(recordedProgram.getId(), recordedProgram);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Makes the selection exactly the watched episodes: unwatched ones are unchecked and removed,
     * even if picked by hand earlier.
     */
    private void selectAllWatched() {
        for (RecordedProgram recordedProgram : recordedPrograms) {
            if (recordedProgram.isWatched()) {
                recordedProgram.setChecked(true);
                recordsForDelete.put(recordedProgram.getId(), recordedProgram);
            } else {
                recordedProgram.setChecked(false);
                recordsForDelete.remove(recordedProgram.getId());
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void removeSelectedRecords() {
        // With nothing selected, no removal runs and the presenter is not notified.
        if (recordsForDelete.isEmpty()) {
            return;
        }
        // Copies the map values into a list for RecordRemoveManager; the map itself is not cleared
        // here.
        ArrayList<RecordedProgram> deletedPrograms = new ArrayList<>();
        for (Map.Entry<Long, RecordedProgram> longRecordedProgramEntry : recordsForDelete.entrySet()) {
            deletedPrograms.add(longRecordedProgramEntry.getValue());
        }
        // Retry the removal once the storage permission has been granted
        RecordRemoveManager.getInstance().removeRecords(deletedPrograms, new DvrPermissions.DvrPermissionCallbackListener() {
            @Override
            public void result(boolean hasPermission) {
                if (hasPermission) {
                    // The retry reads recordsForDelete again, which still holds the same selection
                    // since nothing clears it.
                    removeSelectedRecords();
                }
            }
        });
        // Runs right after the removal request, not after the permission result.
        DvrPresenter.getInstance().notifyDataChanged();
    }

    public interface Callback {
        void okClicked();
    }
}
