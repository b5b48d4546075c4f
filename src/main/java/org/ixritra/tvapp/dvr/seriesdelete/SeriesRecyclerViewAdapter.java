/*
 * Feeds the series delete dialog's list: each row shows a checkbox, the episode's series title and
 * a watched or not watched label. The adapter reads the caller's list directly, so checked flags
 * changed by the dialog appear after it calls a notify method. A row click is passed on as a
 * position to ItemClickListener, which changes the selection; the adapter keeps no selection state
 * of its own.
 */
package org.ixritra.tvapp.dvr.seriesdelete;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.items.RecordedProgram;

public class SeriesRecyclerViewAdapter extends RecyclerView.Adapter<SeriesRecyclerViewAdapter.ViewHolder> {
    private final Context context;
    private final Resources resources;
    private final LayoutInflater inflater;
    private final ArrayList<RecordedProgram> recordedPrograms;
    private final ItemClickListener itemClickListener;

    public SeriesRecyclerViewAdapter(Context context, ArrayList<RecordedProgram> recordedPrograms, ItemClickListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = listener;
        this.resources = context.getResources();
        this.recordedPrograms = recordedPrograms;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.series_episode_for_delete_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(recordedPrograms.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return recordedPrograms == null ? 0 : recordedPrograms.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CheckBox checkBox;
        private TextView title;
        private TextView watchState;

        public ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkbox);
            title = itemView.findViewById(R.id.title);
            watchState = itemView.findViewById(R.id.watch_status);
            itemView.setOnClickListener(this);
        }

        public void bind(RecordedProgram recordedProgram) {
            // The checkbox only mirrors the program's checked flag; clicks are handled on the
            // whole row, not by this view.
            checkBox.setChecked(recordedProgram.isChecked());
            title.setText(recordedProgram.getSeriesTitle(context));
            watchState.setText(resources.getString(recordedProgram.isWatched() ? R.string.watched : R.string.no_watched));
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener == null) {
                return;
            }
            // getAdapterPosition returns NO_POSITION (-1) while an update is pending, and the
            // upper check drops a stale position past the list end, so the listener only gets
            // valid indexes.
            int adapterPosition = getAdapterPosition();
            if (adapterPosition >= 0 && adapterPosition < getItemCount()) {
                itemClickListener.itemClicked(adapterPosition);
            }
        }
    }

    public interface ItemClickListener {
        void itemClicked(int position);
    }
}
