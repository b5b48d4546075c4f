/*
 * Channel entry for a series setting: fromCursor reads a channel row using the getProjection
 * columns, replaces null text with empty strings, and getTitle joins them into one label.
 * getProjectionForProgramsTable selects channel_id with a COUNT(*) aliased to count, for counting
 * programs per channel.
 */
package org.ixritra.tvapp.dvr.items;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.ixritra.tvapp.dvr.DvrUtils;
import org.ixritra.tvapp.epg.Utils;

public class SeriesSettingChannel {

    private final String number;
    private final String displayName;
    private final String genre;
    private final long channelId;

    public String getTitle() {
        // Example: number 5, name News and genre Sports give "5 News (Sports)"; an empty genre
        // gives "5 News " with a trailing space.
        return String.format("%s %s %s", number, displayName, Utils.isNullOrEmpty(genre) ? "" : "(" + genre + ")");
    }

    public long getChannelId() {
        return channelId;
    }

    private SeriesSettingChannel(long channelId, String channelNumber, String channelName, String genre) {
        this.channelId = channelId;
        this.number = channelNumber;
        this.displayName = channelName;
        this.genre = genre;

    }

    /**
     * Null text columns become empty strings, so getTitle never prints "null"; the cursor itself
     * is not checked.
     */
    public static SeriesSettingChannel fromCursor(Cursor c) {
        long channelId = DvrUtils.getLong(c, "_id");
        String channelNumber = DvrUtils.getString(c, "display_number");
        String channelName = DvrUtils.getString(c, "display_name");
        String genre = DvrUtils.getString(c, "canonical_genre");
        return new SeriesSettingChannel(channelId, 
                channelNumber != null ? channelNumber : "",
                channelName != null ? channelName : "",
                genre != null ? genre : "");
    }


    public static String[] getProjection(){
        List<String> projection = new ArrayList<>();
        projection.add("display_name");
        projection.add("display_number");
        projection.add("canonical_genre");
        projection.add("_id");
        return projection.toArray(new String[projection.size()]);
    }

    public static String[] getProjectionForProgramsTable(){
        List<String> projection = new ArrayList<>();
        projection.add("channel_id");
        // Yields one count per channel_id, for counting programs by channel.
        projection.add("COUNT(*) as count");
        return projection.toArray(new String[projection.size()]);
    }
}
