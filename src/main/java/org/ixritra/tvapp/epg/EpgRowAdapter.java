/*
 * Adapter for one horizontal guide row that turns each program event into a cell whose pixel width
 * follows its duration. Events flagged as no-info, and every position past the end of the list,
 * use the no-info layout; the other events show their title. Widths are measured from the start
 * time in the shared EpgViewControl calendar. They use the static width and pixelsInHour, which
 * each construction recomputes from the display.
 */
package org.ixritra.tvapp.epg;

import android.content.Context;
import android.graphics.Point;
import android.text.Spannable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

import org.ixritra.tvapp.EPGEvent;
import org.ixritra.tvapp.R;

public class EpgRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int ITEM = 1;
    private static final int NO_INFO = 2;

    /**
     * Static, so every reader sees the value from the most recent construction; it is half the row
     * width, so one row spans two hours.
     */
    public static Integer pixelsInHour;
    private Context context;
    private ArrayList<EPGEvent> events;
    private Calendar calendar;
    public static float width;

    public EpgRowAdapter(Context context, ArrayList<EPGEvent> events) {
        this.context = context;
        this.events = events;
        initWidth();
        // Keeps a reference to the shared calendar, so changes to that same object affect widths
        // computed at later binds.
        this.calendar = EpgViewControl.sCalendar;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View program;
        switch (viewType) {
            case NO_INFO:
                program = LayoutInflater.from(context).inflate(R.layout.program_no_info, parent, false);
                return new NoInfoViewHolder(program) {
                };
            case ITEM:
            default: {
                program = LayoutInflater.from(context).inflate(R.layout.program, parent, false);
                return new ViewHolder(program);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Recycled views may still carry selection from an earlier use.
        holder.itemView.setSelected(false);
        // Positions past the list get the no-info type from getItemViewType, so they are reset to
        // fill the parent instead of being sized from an event.
        if (events == null || position >= events.size()) {
            if (holder instanceof NoInfoViewHolder) {
                ((NoInfoViewHolder)holder).resetWidth();
            }
            return;
        }

        if (holder instanceof NoInfoViewHolder) {
            ((NoInfoViewHolder)holder).bind(events.get(position));
        }
        if (holder instanceof ViewHolder) {
            ((ViewHolder) holder).bind(events.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // Without events, one no-info cell is shown; otherwise the count is unbounded and trailing
        // positions become filler.
        return (events == null) ? 1 : Integer.MAX_VALUE;
    }

    @Override
    public int getItemViewType(int position) {
        if (events == null || position >= events.size()) {
            return NO_INFO;
        }
        if(events.get(position).isNoInfo()) {
            return NO_INFO;
        }
        return ITEM;
    }

    private void initWidth() {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int windowWidth = 0;
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            windowWidth = size.x;
        }
        // A zero width means no window manager was available, so the guide_width dimension becomes
        // the row width; otherwise the row_delta dimension is subtracted from the screen width.
        if (windowWidth == 0) {
            width = (int)context.getResources().getDimension(R.dimen.guide_width);
        } else {
            width = windowWidth - context.getResources().getDimension(R.dimen.row_delta);
        }
        // Example: a row width of 1600 px gives 800 pixels per hour.
        pixelsInHour = (int) width / 2;
    }

    private void setWidth(View view, EPGEvent event) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // An event that began before the guide start is measured only from the start, so its cell
        // is cut at the left edge.
        long eventStart =  Math.max(calendar.getTimeInMillis(), event.getWidthCountStart());
        int width = (int) Utils.convertMillisToPixels(Math.abs(event.getWidthCountEnd() - eventStart), pixelsInHour);
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);

    }

    class NoInfoViewHolder extends RecyclerView.ViewHolder {

        public NoInfoViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        void bind(EPGEvent event) {
            setWidth(itemView, event);
        }

        void resetWidth() {
            // RelativeLayout params that fill the parent replace any width set by an earlier event
            // bind on this recycled view.
            itemView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The root of the program layout must itself be a TextView, or this cast fails.
            title = (TextView) itemView;
        }

        void bind(EPGEvent event) {
            Spannable spannable = event.getSpannableTitle(context);
            title.setText(spannable);

            setWidth(itemView, event);
        }
    }
}
