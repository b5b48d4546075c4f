/*
 * Shows a series' scheduled recordings as one header row at adapter position 0 followed by one row
 * per entry of programs, so adapter position p maps to programs index p - 1. getItemViewType picks
 * the header type only for position 0, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder passes the raw adapter position to that holder's bind. Row holders send clicks
 * on their info and action views to ItemCLickListener as list indices, and the header sends
 * settings and block-action clicks to HeaderItemClickListener. Both kinds report focus to
 * ItemFocusListener as raw adapter positions. The header's buttons depend on
 * StateHolder.allStopped(), and notifyHeaderChanged rebinds just that row.
 */
package org.ixritra.tvapp.dvr.seriesschedule;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.items.ScheduleRecordItem;

public class SeriesScheduledRecyclerViewAdapter extends RecyclerView.Adapter<SeriesScheduledRecyclerViewAdapter.ViewHolderBase> {
    private static final int ITEM_TYPE = 0;
    private static final int HEADER_TYPE = 1;

    /**
     * Assigned from the constructor argument, so the adapter reads the caller's list rather than a
     * snapshot of it.
     */
    private final ArrayList<ScheduleRecordItem> programs;
    private Context context;
    private LayoutInflater inflater;
    private ItemCLickListener itemCLickListener;
    private SeriesHeaderItem headerItem;
    private HeaderItemClickListener headerItemClickListener;
    /**
     * Optional; when null the header hides both its settings and block-action buttons.
     */
    private StateHolder stateHolder;
    private Resources resources;
    /**
     * Optional; it receives raw adapter positions, where 0 is the header and rows start at 1.
     */
    private ItemFocusListener itemFocusListener;

    public interface ItemCLickListener {
        void itemCLicked(int position);

        void actionClicked(int position);
    }

    public interface HeaderItemClickListener {
        void settingsClicked();

        void actionClicked();
    }

    public interface StateHolder {
        boolean allStopped();
    }

    public interface ItemFocusListener {
        void focusedPosition(int position);
    }

    public SeriesScheduledRecyclerViewAdapter(Context context,
                                              ArrayList<ScheduleRecordItem> items,
                                              SeriesHeaderItem headerItem,
                                              ItemCLickListener itemCLickListener,
                                              HeaderItemClickListener headerItemClickListener,
                                              StateHolder stateHolder,
                                              ItemFocusListener itemFocusListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.programs = items;
        this.itemCLickListener = itemCLickListener;
        this.headerItem = headerItem;
        this.headerItemClickListener = headerItemClickListener;
        this.stateHolder = stateHolder;
        this.resources = context.getResources();
        this.itemFocusListener = itemFocusListener;
    }

    @Override
    public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than HEADER_TYPE gets a row layout.
        if (viewType != HEADER_TYPE) {
            return new ViewHolder(inflater.inflate(R.layout.series_schedule_item_solo, parent, false));
        } else {
            return new HeaderViewHolder(inflater.inflate(R.layout.series_schedule_header_item, parent, false));
        }
    }

    public abstract class ViewHolderBase extends RecyclerView.ViewHolder {
        public ViewHolderBase(View itemView) {
            super(itemView);
        }

        /**
         * Default no-op; each subclass maps the adapter position to its own data.
         */
        public void bind(int position) {
        }
    }

    public class ViewHolder extends ViewHolderBase implements View.OnFocusChangeListener, View.OnClickListener {
        private TextView title;
        private TextView time;
        public View info;
        public ImageView action;
        /**
         * Cached from the bound item so onFocusChange can tell whether this row is active without
         * reading the list again.
         */
        private boolean isActive;
        private View separator;

        public ViewHolder(View itemView) {
            super(itemView);
            info = itemView.findViewById(R.id.info);
            action = itemView.findViewById(R.id.action);
            separator = itemView.findViewById(R.id.separator);

            time = itemView.findViewById(R.id.time);
            title = itemView.findViewById(R.id.title);

            info.setOnClickListener(this);
            action.setOnClickListener(this);
            info.setOnFocusChangeListener(this);
            action.setOnFocusChangeListener(this);
        }

        @Override
        public void bind(int position) {
            // Drops the header slot to get the list index; adapter position 3 binds
            // programs.get(2).
            position = position - 1;
            if (position < 0 || position > programs.size()) {
                return;
            }
            ScheduleRecordItem scheduleRecordItem = programs.get(position);
            boolean isFirst = position == 0;
            // With 5 programs, index 4 is last and gets the extra bottom padding.
            boolean isLast = position + 1 >= programs.size();
            title.setText(scheduleRecordItem.getSpannableTitleWithChannelName(context, scheduleRecordItem.isActive()));
            time.setText(scheduleRecordItem.getTimeInterval());

            // The separator is hidden on the first row only.
            separator.setVisibility(isFirst ? View.INVISIBLE : View.VISIBLE);

            int absBottom = 0;
            int absTop = 0;
            if (isFirst) {
                absTop = (int) context.getResources().getDimension(R.dimen.margin_4);
            }
            if (isLast) {
                absBottom = (int) context.getResources().getDimension(R.dimen.margin_8);
            }
            // Both paddings are written on every bind, and zero is used when the row is not first
            // or last, so a recycled view loses padding left over from an earlier position.
            itemView.setPadding(itemView.getPaddingLeft(), absTop, itemView.getPaddingRight(), absBottom);

            action.setImageResource(scheduleRecordItem.getActionImageResource());
            isActive = scheduleRecordItem.isActive();

            // Text in inactive rows is drawn in the disabled state.
            title.setEnabled(isActive);
            time.setEnabled(isActive);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            v.setSelected(hasFocus);
            // Gaining focus on the action view reloads its icon from the current list item instead
            // of relying on the icon set at bind.
            if (hasFocus && v.getId() == R.id.action) {
                updateActionState();
            }
            if (itemFocusListener != null) {
                // Called on both focus gain and focus loss, with the raw adapter position that
                // includes the header.
                itemFocusListener.focusedPosition(getAdapterPosition());
            }
            if (isActive) {
                return;
            }
            // In an inactive row, any focus change on the info view requests focus for the action
            // view.
            if (v.getId() == R.id.info) {
                action.requestFocus();
            }
        }

        private void updateActionState() {
            ScheduleRecordItem scheduleRecordItem = programs.get(getItemAdapterPosition());
            action.setImageResource(scheduleRecordItem.getActionImageResource());
        }

        @Override
        public void onClick(View v) {
            if (itemCLickListener == null) {
                return;
            }
            int position = getItemAdapterPosition();
            // Rejects header and unbound positions, which come out negative, and indices past the
            // end of the list.
            if (position < 0 || position >= programs.size()) {
                return;
            }
            int id = v.getId();
            if (id == R.id.info) {
                itemCLickListener.itemCLicked(position);
            } else if (id == R.id.action) {
                itemCLickListener.actionClicked(position);
            }
        }

        /**
         * Example: the row at adapter position 1 is list index 0; an unbound holder reports
         * RecyclerView.NO_POSITION (-1), which becomes -2 here.
         */
        private int getItemAdapterPosition() {
            return getAdapterPosition() - 1; //minus header
        }
    }

    public class HeaderViewHolder extends ViewHolderBase implements View.OnClickListener, View.OnFocusChangeListener {
        private TextView title;
        private TextView blockActionTitle;
        private ImageView blockActionImage;
        public View settings;
        public View blockAction;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.block_title);
            settings = itemView.findViewById(R.id.settings);
            blockAction = itemView.findViewById(R.id.block_action);
            blockActionTitle = itemView.findViewById(R.id.block_action_title);
            blockActionImage = itemView.findViewById(R.id.block_action_image);
            blockAction.setOnFocusChangeListener(this);
            settings.setOnFocusChangeListener(this);
            settings.setOnClickListener(this);
            blockAction.setOnClickListener(this);
        }

        @Override
        public void bind(int position) {
            // Without a header item the row is hidden but still holds position 0, so the row
            // indexing stays the same.
            if (headerItem == null) {
                itemView.setVisibility(View.GONE);
                return;
            }
            itemView.setVisibility(View.VISIBLE);
            title.setText(headerItem.getTitle());
            // With no state source the buttons have no state to show, so both are hidden.
            if (stateHolder == null) {
                settings.setVisibility(View.GONE);
                blockAction.setVisibility(View.GONE);
                return;
            }
            updateButtonsState();
        }

        /**
         * Needs a non-null stateHolder; bind calls it only after checking that.
         */
        public void updateButtonsState() {
            // Settings appears only while not every schedule is stopped. The block action appears
            // only when the list has entries, and its text and icon switch between start and stop
            // on the same flag.
            settings.setVisibility(stateHolder.allStopped() ? View.GONE : View.VISIBLE);
            blockAction.setVisibility(programs.size() > 0 ? View.VISIBLE : View.GONE);
            blockActionTitle.setText(stateHolder.allStopped() ? R.string.start_recording : R.string.stop_recording);
            blockActionImage.setImageResource(stateHolder.allStopped() ? R.drawable.ic_record_start : R.drawable.ic_dvr_cancel_large);
        }

        @Override
        public void onClick(View v) {
            if (headerItemClickListener == null) {
                return;
            }
            int id = v.getId();
            if (id == R.id.settings) {
                headerItemClickListener.settingsClicked();
            } else if (id == R.id.block_action) {
                headerItemClickListener.actionClicked();
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            v.setSelected(hasFocus);
            if (itemFocusListener != null) {
                // For a bound header this reports position 0.
                itemFocusListener.focusedPosition(getAdapterPosition());
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolderBase holder, int position) {
        holder.bind(position);
    }

    public void notifyHeaderChanged() {
        // The header always sits at adapter position 0.
        notifyItemChanged(0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return HEADER_TYPE;
        } else {
            return ITEM_TYPE;
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header, counted even when programs is null or empty.
        return programs != null ? 1 + programs.size() : 1;
    }
}
