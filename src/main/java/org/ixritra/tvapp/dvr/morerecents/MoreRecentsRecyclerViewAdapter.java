/*
 * Shows recorded programs as rows grouped by calendar day. A row gets a header with the date title
 * and the number of records in its day only when the row before it is on a different day. The last
 * row of each day gets extra bottom padding. Day grouping assumes same-day programs sit next to
 * each other in the list. The adapter keeps the list it is given, so the owner must call a notify
 * method after changing that list.
 */
package org.ixritra.tvapp.dvr.morerecents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.TimeUtils;
import org.ixritra.tvapp.dvr.items.RecordedProgram;

public class MoreRecentsRecyclerViewAdapter extends RecyclerView.Adapter<MoreRecentsRecyclerViewAdapter.ViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private final ArrayList<RecordedProgram> programs;
    private ItemCLickListener itemCLickListener;
    private ItemFocusListener itemFoucsListener;
    /**
     * Both calendars are scratch objects reused by countNumberOfItemsInDay on every header bind
     * instead of being allocated per call; they work in the default time zone.
     */
    private Calendar calendar = Calendar.getInstance();
    private Calendar compareCalendar = Calendar.getInstance();

    public MoreRecentsRecyclerViewAdapter(Context context, ArrayList<RecordedProgram> programs, ItemCLickListener itemCLickListener, ItemFocusListener itemFoucsListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.programs = programs;
        this.itemCLickListener = itemCLickListener;
        this.itemFoucsListener = itemFoucsListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.recent_item_solo, parent, false));
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty list.
        return programs == null ? 0 : programs.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RecordedProgram item = programs.get(position);
        // Example with days A, A, B: row 0 gets a header with count 2, row 1 gets no header but
        // does get last-of-day padding, and row 2 gets a header with count 1 plus the padding.
        // Rows without a header pass 0 and skip the count scan.
        boolean hasPrev = checkPrevInSameDay(position);
        holder.bind(
                item,
                !hasPrev,
                !checkNextInSameDay(position),
                makeWhenTitleForProgram(item),
                hasPrev ? 0 : countNumberOfItemsInDay(item.getStartTimeUtcMillis(), position));
    }

    private String makeWhenTitleForProgram(RecordedProgram recordedProgram) {
        return TimeUtils.createWhenTitle(context, recordedProgram.getStartTimeUtcMillis());
    }

    /**
     * TimeUtils.getForm picks one of three plural strings; for any other result only the bare
     * number is shown.
     */
    private String createCountOfItemsInDayString(int count) {
        int stringRecourceId = -1;
        switch (TimeUtils.getForm(count)) {
            case 1:
                stringRecourceId = R.string.record;
                break;
            case 2:
                stringRecourceId = R.string.recordz;
                break;
            case 3:
                stringRecourceId = R.string.records;
                break;
        }

        if (stringRecourceId == -1) {
            return String.valueOf(count);
        }

        return String.format("%s %s", count, context.getResources().getString(stringRecourceId));

    }

    /**
     * Counts the unbroken run of rows on the same day as the given start time, first forward from
     * position (inclusive) and then backward. Each scan stops at the first row from another day.
     * Example for days [A, B, B, B, C] at position 1: the forward scan counts rows 1, 2 and 3 and
     * stops at C, the backward scan stops at A at once, so the result is 3.
     */
    private int countNumberOfItemsInDay(long startTimeUtcMillis, int position) {
        calendar.setTimeInMillis(startTimeUtcMillis);

        int count = 0;
        for (int i = position; i < getItemCount(); ++i) {
            compareCalendar.setTimeInMillis(programs.get(i).getStartTimeUtcMillis());
            if (checkIfSameDay(calendar, compareCalendar)) {
                ++count;
            } else {
                break;
            }
        }
        for (int i = position - 1; i >= 0; --i) {
            compareCalendar.setTimeInMillis(programs.get(i).getStartTimeUtcMillis());
            if (checkIfSameDay(calendar, compareCalendar)) {
                ++count;
            } else {
                break;
            }
        }

        return count;
    }

    /**
     * Two times fall on the same day when their year and day-of-year match in the calendar's time
     * zone.
     */
    private boolean checkIfSameDay(Calendar calendar, Calendar compare) {
        return calendar.get(Calendar.YEAR) == compare.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == compare.get(Calendar.DAY_OF_YEAR);
    }

    private boolean checkNextInSameDay(int position) {
        int size = getItemCount();
        // The last row has no next row, so it always closes its day group.
        if (position + 1 == size)
            return false;
        return programs.get(position).isInSameDay(programs.get(position + 1));
    }

    private boolean checkPrevInSameDay(int position) {
        // The first row always starts a day group and gets a header.
        if (position == 0)
            return false;

        return programs.get(position).isInSameDay(programs.get(position - 1));
    }

    public interface ItemCLickListener {
        void itemCLicked(int pos);
    }

    public interface ItemFocusListener {
        void focusedPosition(int pos);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnClickListener {

        private TextView title;
        private TextView time;
        private TextView count;
        private TextView when;
        private View background;
        private View header;
        private View separator;

        public ViewHolder(View itemView) {
            super(itemView);
            when = itemView.findViewById(R.id.when);
            count = itemView.findViewById(R.id.count);
            background = itemView.findViewById(R.id.info);
            header = itemView.findViewById(R.id.header);
            separator = itemView.findViewById(R.id.separator);
            time = itemView.findViewById(R.id.time);
            title = itemView.findViewById(R.id.title);
            itemView.setOnClickListener(this);
            itemView.setOnFocusChangeListener(this);
        }

        public void bind(
                RecordedProgram program,
                boolean header,
                boolean isLast,
                String dateTitle,
                int numberOfRecordsInDay)
        {
            title.setText(program.getSpannableTitle(context));
            time.setText(program.getTimeInterval());
            when.setText(dateTitle);
            count.setText(createCountOfItemsInDayString(numberOfRecordsInDay));
            // The separator is made INVISIBLE rather than GONE, so it keeps its space under a
            // header.
            this.header.setVisibility(header ? View.VISIBLE : View.GONE);
            separator.setVisibility(header ? View.INVISIBLE : View.VISIBLE);

            // The bottom padding is set back to 0 on rows that are not last, because recycled
            // holders keep the padding from their earlier binding.
            itemView.setPadding(
                    itemView.getPaddingLeft(),
                    itemView.getPaddingTop(),
                    itemView.getPaddingRight(),
                    isLast ? (int) context.getResources().getDimension(R.dimen.margin_16) : 0);

        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The listener is told on both gaining and losing focus. The position it receives can
            // be -1 when the holder is no longer bound.
            background.setSelected(hasFocus);
            if (itemFoucsListener != null) {
                itemFoucsListener.focusedPosition(getAdapterPosition());
            }
        }

        @Override
        public void onClick(View v) {
            if (itemCLickListener == null)
                return;
            int pos = getAdapterPosition();
            // getAdapterPosition returns -1 for a holder awaiting layout or removed, so such
            // clicks are dropped.
            if (pos < 0 || pos >= programs.size())
                return;

            itemCLickListener.itemCLicked(pos);
        }
    }
}
