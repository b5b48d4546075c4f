/*
 * Adapter for the time ruler above the guide, where each position is a 30-minute slot counted from
 * the start time in the shared EpgViewControl calendar. Each slot shows its start time, takes a
 * fixed quarter of the row width, and draws a marker where the current time falls inside it. One
 * reused Calendar, calForSet, serves both binding and getCalendarForPosition, so a Calendar
 * returned by that method is overwritten by the next bind or call. After every bind, a
 * TimeCallback is notified if one is set.
 */
package org.ixritra.tvapp.epg;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.ixritra.tvapp.R;

public class EpgTimeAdapter extends RecyclerView.Adapter<EpgTimeAdapter.ViewHolder> {

    public static final int HOURS_IN_ROW = 2;
    Calendar calendar;
    Calendar calForSet;
    private Context context;

    /**
     * Static and recomputed by each construction; four 30-minute slots make up the two hours one
     * row shows.
     */
    public static  float width;
    private Integer pixelsInHour;
    private TimeCallback timeCallback;

    public EpgTimeAdapter(Context context) {
        this.context = context;
        this.calendar = EpgViewControl.sCalendar;
        this.calForSet = Calendar.getInstance();
        initWidth();
    }

    @NonNull
    @Override
    public EpgTimeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rowTime = LayoutInflater.from(context).inflate(R.layout.time_row, parent, false);
        return new  EpgTimeAdapter.ViewHolder(rowTime);
    }

    @Override
    public void onBindViewHolder(@NonNull EpgTimeAdapter.ViewHolder holder, int position) {
        calForSet.setTimeInMillis(calendar.getTimeInMillis());
        // Example: position 3 starts 90 minutes after the guide start.
        calForSet.add(Calendar.MINUTE, position * 30);
        holder.bind(calForSet);
        notifyTimeCallback();
    }

    @Override
    public int getItemCount() {
        // Unbounded, so the ruler can keep scrolling forward in time.
        return Integer.MAX_VALUE;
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
        if (windowWidth == 0) {
            // HOURS_IN_ROW * 2 is the number of half-hour slots in a row; a row width of 1600 px
            // gives 400 px per slot.
            width = (int)context.getResources().getDimension(R.dimen.guide_width) / (HOURS_IN_ROW * 2);
        } else {
            width = (windowWidth - context.getResources().getDimension(R.dimen.row_delta)) / (HOURS_IN_ROW * 2);
        }
        pixelsInHour = windowWidth * 2;
    }

    private void notifyTimeCallback() {
        if (timeCallback == null) {
            return;
        }
        timeCallback.notifyTime();
    }

    public Calendar getCalendarForPosition(int pos) {
        calForSet.setTimeInMillis(calendar.getTimeInMillis());
        calForSet.add(Calendar.MINUTE, pos * 30);
        return calForSet;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView time;
        TimeItemIndicatorView timeItemIndicatorView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.time);
            timeItemIndicatorView = itemView.findViewById(R.id.time_indicator);
        }

        void bind(Calendar time) {
            SimpleDateFormat timeFormat;
            // Slots on the same day as the guide start show only the time; slots on other days,
            // such as those after midnight, also show month and day.
            if (calendar.get(Calendar.YEAR) == time.get(Calendar.YEAR)  &&
                    calendar.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR)) {
                timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            } else {
                timeFormat = new SimpleDateFormat ("MMM dd, HH:mm", Locale.getDefault());
            }
            this.time.setText(timeFormat.format(new Date(time.getTimeInMillis())));
            setWidth(itemView);

            drawIndicator(time);
        }

        private void drawIndicator(Calendar time) {
            long now = System.currentTimeMillis();
            long start = time.getTimeInMillis();
            // This moves the passed calendar, which is calForSet during binding, to the slot end;
            // it is reset before its next use.
            time.add(Calendar.MINUTE, 30);
            long end = time.getTimeInMillis();

            if (start <= now && end > now ) {
                // Fraction of the slot already elapsed, from 0 up to but not including 1; 10
                // minutes into a 30-minute slot gives 600000 / 1800000, about 0.33.
                float xCord = (float) Math.abs(now - start) / (end - start);
                timeItemIndicatorView.drawTime(xCord);
            } else {
                timeItemIndicatorView.clearTime();
            }
        }

        private void setWidth(View time) {
            ViewGroup.LayoutParams layoutParams = time.getLayoutParams();
            layoutParams.width = (int) width;
            time.setLayoutParams(layoutParams);
        }
    }

    public interface TimeCallback {
        void notifyTime();
    }
}
