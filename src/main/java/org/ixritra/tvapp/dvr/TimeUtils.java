/*
 * Date and count helpers for DVR text. They pick a plural form from the last two digits of a
 * number, and name a time as today, yesterday, tomorrow or a full date in the default locale. They
 * also format durations in minutes or seconds. Day checks compare year and day of year in the
 * default calendar.
 */
package org.ixritra.tvapp.dvr;

import android.content.Context;
import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.ixritra.tvapp.R;

public class TimeUtils {

    /**
     * Plural form codes returned by getForm.
     */
    public static final int ONE = 1;
    public static final int MANYZ = 2;
    public static final int MANYS = 3;
    private static final long MILLIS_IN_MINUTE = 60000;
    private static final long MILLIS_IN_SECOND = 1000;

    public static int getForm(long digit) {
        // Padded to at least two digits so the ending can be matched. For example, 1 gives "01"
        // and ONE, 103 gives MANYZ, 21 gives "21" and MANYS, and 0 gives MANYS.
        String format2 = String.format(Locale.ENGLISH, "%02d", digit);
        if(format2.endsWith("01"))
            return ONE;
        else if(format2.endsWith("02") || format2.endsWith("03") || format2.endsWith("04"))
            return MANYZ;
        else return MANYS;
    }


    public static String createWhenTitle(Context context, long millis) {
        long now = System.currentTimeMillis();
        if(checkIfSameDay(millis, now))
            return context.getResources().getString(R.string.today);
        // True when millis falls on the day before now.
        if(checkIfPrevDay(now, millis)) {
            return context.getResources().getString(R.string.yesterday);
        }
        if(checkIfNextDay(now, millis)) {
            return context.getResources().getString(R.string.tomorrow);
        }

        // Any other day is shown as day, full month name and year.
        SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy", getLocale());
        return format.format(new Date(millis));
    }

    /**
     * Moves another back one day and compares it with date, so it is true when another is the day
     * after date. Calendar.add rolls the year, so year-end boundaries still match.
     */
    public static boolean checkIfNextDay(long date, long another) {
        Calendar calDate = Calendar.getInstance();
        calDate.setTimeInMillis(date);
        Calendar calAnother = Calendar.getInstance();
        calAnother.setTimeInMillis(another);
        calAnother.add(Calendar.DAY_OF_YEAR, -1);
        return (calDate.get(Calendar.YEAR) == calAnother.get(Calendar.YEAR)
                && calDate.get(Calendar.DAY_OF_YEAR) == calAnother.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Moves another forward one day, so it is true when another is the day before date.
     */
    public static boolean checkIfPrevDay(long date, long another) {
        Calendar calDate = Calendar.getInstance();
        calDate.setTimeInMillis(date);
        Calendar calAnother = Calendar.getInstance();
        calAnother.setTimeInMillis(another);
        calAnother.add(Calendar.DAY_OF_YEAR, 1);
        return (calDate.get(Calendar.YEAR) == calAnother.get(Calendar.YEAR)
                && calDate.get(Calendar.DAY_OF_YEAR) == calAnother.get(Calendar.DAY_OF_YEAR));
    }

    public static boolean checkIfSameDay(long date, long another) {
        Calendar calDate = Calendar.getInstance();
        calDate.setTimeInMillis(date);
        Calendar calAnother = Calendar.getInstance();
        calAnother.setTimeInMillis(another);
        return (calDate.get(Calendar.YEAR) == calAnother.get(Calendar.YEAR)
                && calDate.get(Calendar.DAY_OF_YEAR) == calAnother.get(Calendar.DAY_OF_YEAR));
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }


    public static String getDurationTime(Context context, long timeMillis) {
        // Integer division truncates. 150000 ms gives 2 minutes, while 90000 ms gives 1 minute and
        // is shown as 90 seconds instead.
        long minutes = timeMillis / MILLIS_IN_MINUTE;
        Resources resources = context.getResources();
        String stringDuration = null;
        if(minutes >= 2)
            stringDuration = resources.getString(R.string.min, String.valueOf(minutes));
        else {
            long seconds = timeMillis / MILLIS_IN_SECOND;
            stringDuration = context.getResources().getString(R.string.seconds_short, String.valueOf(seconds));
        }
        return stringDuration;
    }
}
