/*
 * Fills one season row, showing each recorded program of the given season as a card with title,
 * description, duration, poster and progress bar. Cards report clicks and focus gain by their
 * adapter position to the two listeners passed in. A focused card is scaled to 1.2 with a two-line
 * title and returns to normal size with one line when it loses focus. The program list is read
 * from the season once in the constructor.
 */
package org.ixritra.tvapp.dvr.seriesdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.items.RecordedProgram;
import org.ixritra.tvapp.dvr.items.SeriesSeasonItem;
import org.ixritra.tvapp.epg.Utils;

public class SeriesDetailsRowRecyclerAdapter extends RecyclerView.Adapter<SeriesDetailsRowRecyclerAdapter.ViewHolder> {

    public interface ItemClickListener {
        void itemClicked(int position);
    }

    public interface ItemFocusReceiveListener {
        void focusReceived(int position);
    }

    private Context context;
    private LayoutInflater inflater;
    private final ArrayList<RecordedProgram> recordedPrograms;
    private SeriesSeasonItem seriesItem;
    private ItemClickListener itemClickListener;
    private ItemFocusReceiveListener itemFocusReceiveListener;

    public SeriesDetailsRowRecyclerAdapter(Context context,
                                           SeriesSeasonItem seriesSeasonItem,
                                           ItemClickListener itemClickListener,
                                           ItemFocusReceiveListener itemFocusReceiveListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        seriesItem = seriesSeasonItem;
        // The list is taken once here; if the season returns null, getItemCount reports zero and
        // no card is bound.
        recordedPrograms = seriesSeasonItem.getRecordedPrograms();
        this.itemClickListener = itemClickListener;
        this.itemFocusReceiveListener = itemFocusReceiveListener;
    }

    @Override
    public SeriesDetailsRowRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.series_card_item, parent, false));
    }

     @Override
    public void onBindViewHolder(SeriesDetailsRowRecyclerAdapter.ViewHolder holder, int position) {
        // Positions map straight onto the program list, since this row has no header item.
        holder.bind(recordedPrograms.get(position));
    }

    @Override
    public int getItemCount() {
        return recordedPrograms == null ? 0 : recordedPrograms.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener, View.OnFocusChangeListener {
        private TextView title;
        private TextView desc;
        private ImageView photo;
        private ProgressBar progressBar;
        private TextView desc2;

        public ViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.dvr_card_title);
            desc = itemView.findViewById(R.id.dvr_card_desc);
            desc2 = itemView.findViewById(R.id.dvr_card_desc_2);
            photo = itemView.findViewById(R.id.dvr_card_icon);
            progressBar = itemView.findViewById(R.id.dvr_progress);

            itemView.setOnFocusChangeListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener == null){
                return;
            }

            int pos = getAdapterPosition();

            // Skips clicks while the holder has no adapter position (-1) or points past the list.
            if (pos < 0 || pos >= recordedPrograms.size()){
                return;
            }

            itemClickListener.itemClicked(pos);
        }

        public void bind(RecordedProgram recordedProgram){
            title.setText(recordedProgram.getSpannableTitle(context));
            desc.setText(recordedProgram.getAdditionalDescription(context));

            String duration = recordedProgram.getStingDuration(context);

            desc2.setText(duration);
            // GONE removes the line from the layout when the duration text is null or empty,
            // rather than leaving a blank gap.
            desc2.setVisibility(Utils.isNullOrEmpty(duration) ? View.GONE : View.VISIBLE);

            // Passes dvr_default_poster as the default drawable for the poster load.
            Utils.loadImage(context, photo, recordedProgram.getPhoto(), R.drawable.dvr_default_poster);
            updateProgress(recordedProgram);
        }

        private void updateProgress(RecordedProgram recordedProgram){
            // The progress value is set even when the bar is hidden, so a recycled card never
            // keeps a previous program's value.
            progressBar.setProgress(recordedProgram.getProgress());
            progressBar.setVisibility(recordedProgram.hasProgress() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus){
                if (itemFocusReceiveListener != null){
                    // The position is passed as is, even when it is -1 during layout changes; the
                    // outer row then uses it for its scroll check.
                    itemFocusReceiveListener.focusReceived(getAdapterPosition());
                }

                select();
            } else {
                unselect();
            }
        }

        public void select() {
            title.setMaxLines(2);

            // The animator starts from the current scale, so a focus change in the middle of an
            // animation continues smoothly from there.
            itemView.animate().scaleX(1.2f).scaleY(1.2f).start();
        }

        public void unselect() {
            title.setMaxLines(1);

            itemView.animate().scaleX(1f).scaleY(1f).start();
        }

    }
}
