/*
 * Holds one guide program, filled through Builder from one of three sources: a cursor row with the
 * platform programs columns, an EPG search response, or a promo channel response. The two
 * responses share builder(), which turns their times in seconds into milliseconds; cursor rows
 * already hold milliseconds. A field that is not supplied keeps -1 for ids, null for text and 0
 * for times. isCurrent compares the times with the system clock.
 */
package org.ixritra.tvprovider.model;

import android.database.Cursor;
import android.media.tv.TvContract;

import androidx.annotation.NonNull;

import org.ixritra.sdk.controller.api.response.SearchEpgResponse;
import org.ixritra.tvapp.main.PromoChannelEpgResponse;
import org.ixritra.tvapp.model.Program;

/**
 * A program of a channel's guide. Times are UTC milliseconds.
 */
public class ProgramImpl implements Program {
    /**
     * -1 marks an id that was not supplied.
     */
    private long mProgramId = -1;
    private long mChannelId = -1;
    private String mTitle;
    private String mSeasonNumber;
    private String mSeasonTitle;
    private String mEpisodeNumber;
    private String mEpisodeTitle;
    private String mDescription;
    private String mLongDescription;
    private String mPosterArtUri;
    private String mThumbnailUri;
    private long mStartTimeUtcMillis;
    private long mEndTimeUtcMillis;

    /**
     * A row of a programs table with the platform TvContract.Programs columns.
     */
    public static Program fromCursor(Cursor cursor) {
        // The season title is not read from the cursor, so it stays null.
        Builder builder = new Builder();
        builder.setProgramId(getLong(cursor, TvContract.Programs._ID));
        builder.setChannelId(getLong(cursor, TvContract.Programs.COLUMN_CHANNEL_ID));
        builder.setTitle(getString(cursor, TvContract.Programs.COLUMN_TITLE));
        builder.setSeasonNumber(getString(cursor, TvContract.Programs.COLUMN_SEASON_DISPLAY_NUMBER));
        builder.setEpisodeNumber(getString(cursor, TvContract.Programs.COLUMN_EPISODE_DISPLAY_NUMBER));
        builder.setEpisodeTitle(getString(cursor, TvContract.Programs.COLUMN_EPISODE_TITLE));
        builder.setDescription(getString(cursor, TvContract.Programs.COLUMN_SHORT_DESCRIPTION));
        builder.setLongDescription(getString(cursor, TvContract.Programs.COLUMN_LONG_DESCRIPTION));
        builder.setPosterArtUri(getString(cursor, TvContract.Programs.COLUMN_POSTER_ART_URI));
        builder.setThumbnailUri(getString(cursor, TvContract.Programs.COLUMN_THUMBNAIL_URI));
        builder.setStartTimeUtcMillis(getLong(cursor, TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS));
        builder.setEndTimeUtcMillis(getLong(cursor, TvContract.Programs.COLUMN_END_TIME_UTC_MILLIS));
        return builder.build();
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A column missing from the cursor gives null, so a cursor with fewer columns still loads.
        return index == -1 ? null : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column gives -1 rather than 0, matching the unset value of the id fields.
        return index == -1 ? -1 : cursor.getLong(index);
    }

    public static Program fromSearchResponse(SearchEpgResponse response) {
        // A search result carries its own program id; the channel id stays -1.
        return builder(response.name, response.description, response.poster_uri, response.start, response.stop)
                .setProgramId(response.id)
                .build();
    }

    public static Program fromPromoChannel(PromoChannelEpgResponse response) {
        // A promo program has no id, so both the program id and the channel id stay -1.
        return builder(response.name, response.description, response.poster_uri, response.start, response.stop).build();
    }

    /**
     * Search results and promo channels give times in seconds.
     */
    private static Builder builder(String title, String description, String posterArtUri, long start, long stop) {
        // The one description fills both the short and the long description. Times are multiplied
        // by 1000, so 1,000 s becomes 1,000,000 ms.
        return new Builder()
                .setTitle(title)
                .setDescription(description)
                .setLongDescription(description)
                .setPosterArtUri(posterArtUri)
                .setStartTimeUtcMillis(start * 1000L)
                .setEndTimeUtcMillis(stop * 1000L);
    }

    @Override public long getProgramId() { return mProgramId; }
    @Override public long getChannelId() { return mChannelId; }
    @Override public String getTitle() { return mTitle; }
    @Override public String getSeasonNumber() { return mSeasonNumber; }
    @Override public String getSeasonTitle() { return mSeasonTitle; }
    @Override public String getEpisodeNumber() { return mEpisodeNumber; }
    @Override public String getEpisodeTitle() { return mEpisodeTitle; }
    @Override public String getShortDescription() { return mDescription; }
    @Override public String getLongDescription() { return mLongDescription; }
    @Override public String getPosterArtUri() { return mPosterArtUri; }
    @Override public String getThumbnailUri() { return mThumbnailUri; }
    @Override public long getStartTimeUtcMillis() { return mStartTimeUtcMillis; }
    @Override public long getEndTimeUtcMillis() { return mEndTimeUtcMillis; }

    @Override
    public boolean isCurrent() {
        long now = System.currentTimeMillis();
        // The range includes the start time and excludes the end time. With start 0 and end 10, a
        // clock of 10 is not current, so back-to-back programs are never current at once.
        return mStartTimeUtcMillis <= now && now < mEndTimeUtcMillis;
    }

    @NonNull
    @Override
    public String toString() {
        // Gives only the id, channel, title and times, for log lines.
        return "Program(id=" + mProgramId + " channel=" + mChannelId + " title=" + mTitle
                + " start=" + mStartTimeUtcMillis + " end=" + mEndTimeUtcMillis + ")";
    }

    public static class Builder {
        /**
         * Each Builder fills exactly one ProgramImpl instance.
         */
        private final ProgramImpl mProgram = new ProgramImpl();

        public Builder setProgramId(long id) { mProgram.mProgramId = id; return this; }
        public Builder setChannelId(long id) { mProgram.mChannelId = id; return this; }
        public Builder setTitle(String title) { mProgram.mTitle = title; return this; }
        public Builder setSeasonNumber(String value) { mProgram.mSeasonNumber = value; return this; }
        public Builder setSeasonTitle(String value) { mProgram.mSeasonTitle = value; return this; }
        public Builder setEpisodeNumber(String value) { mProgram.mEpisodeNumber = value; return this; }
        public Builder setEpisodeTitle(String value) { mProgram.mEpisodeTitle = value; return this; }
        public Builder setDescription(String value) { mProgram.mDescription = value; return this; }
        public Builder setLongDescription(String value) { mProgram.mLongDescription = value; return this; }
        public Builder setPosterArtUri(String value) { mProgram.mPosterArtUri = value; return this; }
        public Builder setThumbnailUri(String value) { mProgram.mThumbnailUri = value; return this; }
        public Builder setStartTimeUtcMillis(long value) { mProgram.mStartTimeUtcMillis = value; return this; }
        public Builder setEndTimeUtcMillis(long value) { mProgram.mEndTimeUtcMillis = value; return this; }

        public Program build() {
            // Returns the same instance the setters filled, so a setter called after build changes
            // the program already returned.
            return mProgram;
        }
    }
}
