/*
 * Holds one scheduled-series row: its id, channel, title and a record-all flag. An instance is
 * built from a database cursor by fromCursor, or rebuilt from a Parcel when passed between Android
 * components. The Parcel constructor must read the fields in exactly the order writeToParcel
 * writes them.
 */
package org.ixritra.tvapp.dvr.items;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import org.ixritra.tvapp.dvr.DvrUtils;
import org.ixritra.tvapp.model.TvContract;

public class ScheduleSeriesItem implements Parcelable {

    private long id;
    private long channelId;
    private String title;
    private boolean recordAll;

    public ScheduleSeriesItem() {

    }

    /**
     * Reads id, channelId, title, then recordAll stored as an int, where only 1 counts as true;
     * this order must match writeToParcel.
     */
    protected ScheduleSeriesItem(Parcel in) {
        id = in.readLong();
        channelId = in.readLong();
        title = in.readString();
        recordAll = in.readInt() == 1;
    }

    public static final Creator<ScheduleSeriesItem> CREATOR = new Creator<ScheduleSeriesItem>() {
        @Override
        public ScheduleSeriesItem createFromParcel(Parcel in) {
            return new ScheduleSeriesItem(in);
        }

        @Override
        public ScheduleSeriesItem[] newArray(int size) {
            return new ScheduleSeriesItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(channelId);
        dest.writeString(title);
        dest.writeInt(recordAll ? 1 : 0);
    }

    @Nullable
    public static ScheduleSeriesItem fromCursor(Cursor c) {
        // Any exception from a column lookup makes the method return null instead of a partly
        // filled item, so callers must check for null.
        try {
            ScheduleSeriesItem scheduledSeries = new ScheduleSeriesItem();
            scheduledSeries.id = DvrUtils.getLong(c, "_id");
            scheduledSeries.channelId = DvrUtils.getLong(c, "channel_id");
            scheduledSeries.title = DvrUtils.getString(c, "title");
            // Only a stored 1 means true; 0 or any other number gives false.
            scheduledSeries.recordAll = DvrUtils.getInt(c, "record_all") == 1;
            return scheduledSeries;
        } catch (Exception e) {
            return null;
        }
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        // A missing title comes back as an empty string, never null.
        return title != null ? title : "";
    }

    public long getChannelId() {
        return channelId;
    }

    public Uri getUri(){
        // Built from id alone, so an item made with the no-argument constructor gets the URI for
        // id 0.
        return TvContract.buildScheduledSeriesUri(id);
    }

    public boolean isRecordAll() {
        return recordAll;
    }
}
