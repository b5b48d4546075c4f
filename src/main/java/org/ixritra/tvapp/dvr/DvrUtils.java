/*
 * Static helpers that read typed cursor columns and fall back to null, 0 or false when the read
 * throws. They also pick plural string resources for schedule and record counts from the number's
 * last two digits, via TimeUtils.getForm.
 */
package org.ixritra.tvapp.dvr;

import android.content.Context;
import android.database.Cursor;

import org.ixritra.tvapp.R;

public final class DvrUtils {

    /**
     * Any exception, such as a missing column giving index -1, yields null instead of propagating.
     */
    public static String getString(Cursor cursor, String column) {
        try {
            return cursor
                    .getString(cursor.getColumnIndex(column));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A failed read gives 0, which looks the same as a stored 0.
     */
    public static int getInt(Cursor cursor, String column) {
        try {
            return cursor
                    .getInt(cursor.getColumnIndex(column));
        } catch (Exception e) {
           return 0;
        }
    }

    public static boolean getBool(Cursor cursor, String column) {
        // Only the value 1 counts as true, so 2 or a failed read gives false.
        return getInt(cursor, column) == 1;
    }

    public static long getLong(Cursor cursor, String column) {
        try {
            return cursor.getLong(cursor.getColumnIndex(column));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * ONE picks the singular string, MANYS the "many" string, and MANYZ falls to the default manyz
     * string. The day count is passed as the format argument.
     */
    public static String createScheduleDescription(Context context, int days) {
        int resId;
        switch (TimeUtils.getForm(days)) {
            case TimeUtils.ONE:
                resId = R.string.total_scheduled_one;
                break;
            case TimeUtils.MANYS:
                resId = R.string.total_scheduled_many;
                break;
            default:
                resId = R.string.total_scheduled_manyz;
                break;
        }
        return context.getString(resId, days);
    }

    /**
     * Same form choice, with isPast picking recorded or scheduled wording. For example, 3 past
     * records gives series_recorded_manyz.
     */
    public static String getAmountOfRecords(Context context, int amount, boolean isPast) {//isPast shows, if we should create string for past records or not
        int stringResId;
        switch (TimeUtils.getForm(amount)) {
            case TimeUtils.ONE:
                if(isPast)
                    stringResId = R.string.series_recorded_one;
                else stringResId = R.string.series_scheduled_one;
                break;
            case TimeUtils.MANYZ:
                if(isPast)
                    stringResId = R.string.series_recorded_manyz;
                else stringResId = R.string.series_scheduled_manyz;
                break;
            case TimeUtils.MANYS:
            default:
                if(isPast)
                    stringResId = R.string.series_recorded_manys;
                else stringResId = R.string.series_scheduled_manys;
                break;
        }
        return context.getResources().getString(stringResId, amount);
    }
}
