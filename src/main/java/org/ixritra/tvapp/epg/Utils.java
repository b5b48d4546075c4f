/*
 * Static helpers for the guide: a null-or-empty string test, Picasso image loading, date and time
 * text, toasts posted to the main thread, a last-visible-row test and a millisecond-to-pixel
 * scale.
 */
package org.ixritra.tvapp.epg;

import android.content.Context;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.ixritra.sdk.utils.ThreadManager;
import org.ixritra.tvapp.TvApplication;

public class Utils {

    /**
     * 3,600,000 ms held as a float, so convertMillisToPixels divides without integer truncation.
     */
    private static final float MILLIS_IN_HOUR = 1000 * 60 * 60;

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.equals("");
    }

    public static void loadImage(Context context, ImageView imageView, String imageUrl) {
        // A null or empty URL returns early and leaves the image view showing whatever it had.
        if (isNullOrEmpty(imageUrl)) {
            return;
        }

        Picasso.with(context).load(imageUrl).into(imageView);
    }

    public static void loadImage(Context context, ImageView imageView, String imageUrl, int errorResourceId) {
        if (isNullOrEmpty(imageUrl)) {
            return;
        }

        // errorResourceId is passed as Picasso's placeholder, shown while the image loads.
        Picasso.with(context).load(imageUrl).placeholder(errorResourceId).into(imageView);
    }

    public static String createTimeString(long start, long end) {
        Date startTime = new Date(start);
        Date endTime = new Date(end);
        // English month abbreviation, two-digit day and 12-hour time with AM/PM marker; start and
        // end are joined by " - ".
        SimpleDateFormat f = new SimpleDateFormat("MMM dd, hh:mma", Locale.ENGLISH);
        SimpleDateFormat f2 = new SimpleDateFormat("MMM dd, hh:mma", Locale.ENGLISH);
        return String.format(Locale.getDefault(), "%s - %s", f.format(startTime), f2.format(endTime));
    }

    public static void showToastLayout(int resLayoutId) {
        Toast.makeText(TvApplication.context(), resLayoutId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resStringId) {
        Context context = TvApplication.context();
        // Resolves the string, then goes through the main-thread overload below.
        showToast(context.getResources().getString(resStringId));
    }

    public static void showToast(String message) {
        // the DVR's poller thread reaches this too
        ThreadManager.getInstance().runOnMainThread(() -> Toast.makeText(TvApplication.context(), message, Toast.LENGTH_SHORT).show());
    }

    /**
     * 24-hour start and end in the default time zone joined by an em dash: 9:05 to 10:30 gives
     * 09:05—10:30.
     */
    public static String getTimeInterval(long fromTime, long toTime) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(fromTime);

        String ret = String.format(Locale.ENGLISH, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

        calendar.setTimeInMillis(toTime);

        ret += "\u2014" + String.format(Locale.ENGLISH, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

        return ret;
    }

    public static boolean isLastVisibleItem(LinearLayoutManager layoutManager, int adapterPosition) {
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

        if (adapterPosition == lastVisibleItem) {
            return true;
        }

        return false;
    }

    /**
     * Scales by hour width: 30 minutes (1,800,000 ms) at 200 px per hour gives 100 px.
     */
    public static float convertMillisToPixels(long millis, int hourWidth) {
        return (float) millis / MILLIS_IN_HOUR * hourWidth;
    }
}
