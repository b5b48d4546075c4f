package org.ixritra.tvapp.model;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import org.ixritra.sdk.IxriTra;
import org.ixritra.tvapp.utils.LegacyChannelsContentProvider;

/**
 * The contract of the app's own provider (LegacyChannelsContentProvider): its authority, and
 * URIs whose paths are its table names, DVR tables included.
 */
public final class TvContract {
    private TvContract() {}

    public static String getAuthority(Context context) {
        // The authority is derived from the package name, so it changes with the application id.
        return context.getPackageName() + ".tvprovider";
    }

    public static String getAuthority() {
        // Uses the context returned by IxriTra.context().
        return getAuthority(IxriTra.context());
    }

    private static Uri contentUri(String table) {
        return new Uri.Builder().scheme("content").authority(getAuthority()).appendPath(table).build();
    }

    public static Uri buildChannelUri(long id) {
        return ContentUris.withAppendedId(contentUri(LegacyChannelsContentProvider.CHANNELS_TABLE_NAME), id);
    }

    public static Uri buildProgramUri(long id) {
        return ContentUris.withAppendedId(contentUri(LegacyChannelsContentProvider.PROGRAMS_TABLE_NAME), id);
    }

    public static Uri buildRecordedProgramUri(long id) {
        return ContentUris.withAppendedId(RecordedPrograms.CONTENT_URI, id);
    }

    public static Uri buildScheduledProgramUri(long id) {
        return ContentUris.withAppendedId(ScheduledPrograms.CONTENT_URI, id);
    }

    public static Uri buildScheduledSeriesUri(long id) {
        return ContentUris.withAppendedId(ScheduledSeries.CONTENT_URI, id);
    }

    public static final class RecordedPrograms {
        /**
         * These constants are computed once, when their class is first used, from the context
         * IxriTra.context() returns at that moment.
         */
        public static final Uri CONTENT_URI = contentUri(LegacyChannelsContentProvider.RECORD_PROGRAMS_TABLE_NAME);
    }

    public static final class ScheduledPrograms {
        public static final Uri CONTENT_URI = contentUri(LegacyChannelsContentProvider.SCHEDULED_PROGRAM_TABLE_NAME);

        /**
         * What tells one scheduled showing from another: its channel and its times.
         */
        public static String buildIdentifier(long channelId, long start, long end) {
            // Example: channel 7, start 1000 and end 2000 give "7_1000_2000". A change to the
            // channel or to either time gives a different identifier.
            return channelId + "_" + start + "_" + end;
        }
    }

    public static final class ScheduledSeries {
        public static final Uri CONTENT_URI = contentUri(LegacyChannelsContentProvider.SCHEDULED_SERIES_TABLE_NAME);
    }
}
