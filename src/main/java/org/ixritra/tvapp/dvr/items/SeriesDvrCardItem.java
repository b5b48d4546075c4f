/*
 * Card data for one series: its title, how many episodes it has, and whether they are recorded or
 * only scheduled. getProjection selects the title with a COUNT(*) aliased to count, and fromCursor
 * reads that count back; the record flag is not in the cursor and is supplied by the caller.
 * getDescription turns the count into a plural-aware text, and the object travels between
 * components as a Parcel.
 */
package org.ixritra.tvapp.dvr.items;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.DvrUtils;
import org.ixritra.tvapp.dvr.TimeUtils;

public class SeriesDvrCardItem implements Parcelable {

    private String title;
    private int count;
    private boolean record;

    public SeriesDvrCardItem() {

    }

    public SeriesDvrCardItem(String title) {
        this.title = title;
    }

    /**
     * Order matches writeToParcel; record comes back from a byte, where any nonzero value is true.
     */
    protected SeriesDvrCardItem(Parcel in) {
        title = in.readString();
        count = in.readInt();
        record = in.readByte() != 0;
    }

    public static final Creator<SeriesDvrCardItem> CREATOR = new Creator<SeriesDvrCardItem>() {
        @Override
        public SeriesDvrCardItem createFromParcel(Parcel in) {
            return new SeriesDvrCardItem(in);
        }

        @Override
        public SeriesDvrCardItem[] newArray(int size) {
            return new SeriesDvrCardItem[size];
        }
    };

    public String getTitle() {
        return title != null ? title : "";
    }

    /**
     * Gives an empty string when count is 0. Example: count 1 with record true selects
     * series_recorded_one; the same count with record false selects series_scheduled_one.
     */
    public String getDescription(@NonNull  Context context){
        if (count == 0)
            return "";
        int resId;
        // plural form of the count: 1 - one, 2 - few, anything else - many
        switch (TimeUtils.getForm(count)){
            case 1:
                resId = record ? R.string.series_recorded_one : R.string.series_scheduled_one;
                break;
            case 2:
                resId = record ? R.string.series_recorded_manyz : R.string.series_scheduled_manyz;
                break;
            default:
                resId = record ? R.string.series_recorded_manys : R.string.series_scheduled_manys;
                break;
        }
        // The count fills the chosen string's format argument.
        return context.getResources().getString(resId, count);

    }

    public static String[] getProjection(){
        List<String> projection = new ArrayList<>();
        projection.add("title");
        // The alias lets fromCursor read the aggregate by the column name count.
        projection.add("COUNT(*) as count");
        return projection.toArray(new String[projection.size()]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Nullable
    public static SeriesDvrCardItem fromCursor(Cursor c, boolean record){
        // There is no try/catch here, unlike fromCursor in the schedule items; only a null cursor
        // is guarded.
        if (c == null)
            return null;
        SeriesDvrCardItem seriesDvrCardItem = new SeriesDvrCardItem();
        seriesDvrCardItem.count = DvrUtils.getInt(c, "count");
        // A group with no episodes yields null, so no card is made for it.
        if (seriesDvrCardItem.count == 0)
            return null;
        seriesDvrCardItem.title = DvrUtils.getString(c, "title");
        // Taken from the caller because the projection carries no recorded or scheduled column.
        seriesDvrCardItem.record = record;
        return seriesDvrCardItem;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(count);
        // Written as a single byte, read back in the Parcel constructor.
        dest.writeByte((byte) (record ? 1 : 0));
    }
}
