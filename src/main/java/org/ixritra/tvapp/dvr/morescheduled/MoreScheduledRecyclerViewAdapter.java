/*
 * Supplies RecyclerView rows for a list of scheduled recordings and groups neighbouring items that
 * start on the same day. The first row of each such run shows a header with a day title and an
 * item count, and later rows show a separator instead. For each position, onBindViewHolder checks
 * whether the items before and after share its day and passes that result, the title and the count
 * into ViewHolder.bind. The holder sends clicks and focus changes on its info and action views to
 * the listeners given to the constructor, using its current adapter position. Grouping follows
 * list order, so same-day items form one group only when they sit next to each other.
 */
package org.ixritra.tvapp.dvr.morescheduled;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.TimeUtils;
import org.ixritra.tvapp.dvr.items.ScheduleRecordItem;

public class MoreScheduledRecyclerViewAdapter extends RecyclerView.Adapter<MoreScheduledRecyclerViewAdapter.ViewHolder> {

    public interface ItemCLickListener {
        void itemCLicked(int pos);
        void actionClicked(int pos);
    }

    public interface ItemFocusListener {
        void focusedPosition(int position);
    }

    private final ArrayList<ScheduleRecordItem> programs;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Scratch calendars used only by countNumberOfItemsInDay; each call overwrites their times, so
     * no value carries over between binds.
     */
    private Calendar calendar = Calendar.getInstance();
    private Calendar compareCalendar = Calendar.getInstance();
    private ItemCLickListener itemCLickListener;
    private ItemFocusListener itemFocusListener;

    public MoreScheduledRecyclerViewAdapter(Context context,
                                            ArrayList<ScheduleRecordItem> programs,
                                            ItemCLickListener itemCLickListener,
                                            ItemFocusListener itemFocusListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.programs = programs;
        this.itemCLickListener = itemCLickListener;
        this.itemFocusListener = itemFocusListener;
    }

    @NonNull
    @Override
    public MoreScheduledRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MoreScheduledRecyclerViewAdapter.ViewHolder(inflater.inflate(R.layout.schedule_item_solo, parent,
                false));
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so nothing is bound and programs is never indexed.
        return programs == null ? 0 : programs.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MoreScheduledRecyclerViewAdapter.ViewHolder holder, int position) {
        ScheduleRecordItem program = programs.get(position);
        boolean isPrevInSameDay = checkPrevInSameDay(position);
        // Only the first row of a day shows the header, so the day count is computed only for that
        // row and other rows get 0.
        holder.bind(program, !isPrevInSameDay, !checkNextInSameDay(position),
                makeWhenTitleForProgram(program), !isPrevInSameDay
                        ? countNumberOfItemsInDay(program.getStartRecordTimeMillis(), position)
                        : 0);
    }

    private String makeWhenTitleForProgram(ScheduleRecordItem program) {
        return TimeUtils.createWhenTitle(context, program.getStartRecordTimeMillis());
    }

    /**
     * TimeUtils.getForm picks one of three plural forms for n. Any other result leaves strResource
     * at -1 and gives bare digits. For example, if getForm(3) returned 2, the text would be "3"
     * followed by the R.string.recordz text.
     */
    private String createCountOfItemsInDayString(int n) {
        int strResource = -1;

        int number = TimeUtils.getForm(n);
        switch (number) {
            case 1:
                strResource = R.string.record;
                break;
            case 2:
                strResource = R.string.recordz;
                break;
            case 3:
                strResource = R.string.records;
                break;
        }

        if (strResource == -1) {
            return String.valueOf(n);
        } else {
            return String.format("%s %s", n, context.getResources().getString(strResource));
        }
    }

    /**
     * Comparing year and day-of-year in each Calendar's time zone keeps dates such as day 365 of
     * two different years apart.
     */
    private boolean checkIfSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Counts the same-day run around position: forward from position inclusive, then backward,
     * with each scan stopping at the first item on another day. For starts of Mon 10:00, Mon 18:00
     * and Tue 09:00, position 0 counts 2 forward, stops at Tue and has no backward items, so the
     * result is 2.
     */
    private int countNumberOfItemsInDay(long currentItemTimeMillis, int position) {
        int c = 0;
        calendar.setTimeInMillis(currentItemTimeMillis);
        for (int i = position; i < getItemCount(); ++i) {
            ScheduleRecordItem program = programs.get(i);
            compareCalendar.setTimeInMillis(program.getStartRecordTimeMillis());
            if (checkIfSameDay(calendar, compareCalendar)) {
                c += 1;
            } else {
                break;
            }
        }

        // Position itself was counted by the forward loop, so the backward scan starts one before
        // it to avoid counting it twice.
        for (int i = position - 1; i >= 0; --i) {
            ScheduleRecordItem program = programs.get(i);
            compareCalendar.setTimeInMillis(program.getStartRecordTimeMillis());
            if (checkIfSameDay(calendar, compareCalendar)) {
                c += 1;
            } else {
                break;
            }
        }

        return c;
    }

    private boolean checkNextInSameDay(int currPosition) {
        // The last row has no next item, so it is treated as the end of its day.
        if (currPosition + 1 == getItemCount())
            return false;

        ScheduleRecordItem currItem = programs.get(currPosition);
        ScheduleRecordItem nextItem = programs.get(currPosition + 1);

        return currItem.isInSameDay(nextItem);
    }

    private boolean checkPrevInSameDay(int currPosition) {
        // The first row has no previous item, so it always starts a day and gets a header.
        if (currPosition == 0)
            return false;

        ScheduleRecordItem currItem = programs.get(currPosition);
        ScheduleRecordItem prevItem = programs.get(currPosition - 1);

        return currItem.isInSameDay(prevItem);
    }

    /**
     * Inner class, so each holder reads the adapter's context, programs and listeners directly.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnClickListener {

        private TextView when;
        private TextView count;
        public View info;
        public ImageView action;

        private TextView title;
        private TextView time;
        private View header;
        private View separator;
        private boolean isActive;

        public ViewHolder(View itemView) {
            super(itemView);
            when = itemView.findViewById(R.id.when);
            count = itemView.findViewById(R.id.count);
            info = itemView.findViewById(R.id.info);
            action = itemView.findViewById(R.id.action);
            header = itemView.findViewById(R.id.header);
            separator = itemView.findViewById(R.id.separator);
            time = itemView.findViewById(R.id.time);
            title = itemView.findViewById(R.id.title);
            // Info and action share one click handler and one focus handler, which tell them apart
            // by view id.
            info.setOnClickListener(this);
            action.setOnClickListener(this);
            info.setOnFocusChangeListener(this);
            action.setOnFocusChangeListener(this);
        }

        public void bind(ScheduleRecordItem program, boolean visibilityHeader, boolean visibilitySeparator,
                         String whenStr, int countInDay) {

            // Stored so that onFocusChange can redirect focus away from info for inactive items.
            isActive = program.isActive();

            title.setText(program.getSpannableTitle(context, isActive));
            time.setText(program.getTimeInterval());
            when.setText(whenStr);
            count.setText(createCountOfItemsInDayString(countInDay));

            header.setVisibility(visibilityHeader ? View.VISIBLE : View.GONE);
            // On a header row the separator is INVISIBLE rather than GONE, so it still takes up
            // layout space.
            separator.setVisibility(visibilityHeader ? View.INVISIBLE : View.VISIBLE);
            action.setImageResource(program.getActionImageResource());
            title.setEnabled(isActive);
            time.setEnabled(isActive);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Mirrors focus into the selected state, so selector drawables follow D-pad focus.
            v.setSelected(hasFocus);
            // Re-reads the item at the current adapter position rather than the one given to bind.
            if (hasFocus && v.getId() == R.id.action)
                updateActionState();

            if (itemFocusListener != null) {
                // Called on both gaining and losing focus, and the position can be NO_POSITION
                // (-1) while the holder is not bound to a current position.
                itemFocusListener.focusedPosition(getAdapterPosition());
            }

            if (isActive)
                return;

            // Inactive items can't be opened, so focus jumps to the action button
            if (v.getId() == R.id.info) {
                action.requestFocus();
            }
        }

        private void updateActionState() {
            int pos = getAdapterPosition();
            // getAdapterPosition returns -1 when the holder is detached from a position, and the
            // upper bound guards against a list that has shrunk.
            if (pos < 0 || pos >= programs.size())
                return;
            ScheduleRecordItem program = programs.get(pos);
            action.setImageResource(program.getActionImageResource());
        }

        @Override
        public void onClick(View view) {
            // Without a listener, clicks are ignored before any position lookup.
            if (itemCLickListener == null)
                return;

            int pos = getAdapterPosition();
            if (pos < 0 || pos >= programs.size())
                return;

            int id = view.getId();

            // Only info and action register this handler, so other ids never reach here.
            if (id == R.id.info) {
                itemCLickListener.itemCLicked(pos);
            } else if (id == R.id.action) {
                itemCLickListener.actionClicked(pos);
            }

        }
    }

}
