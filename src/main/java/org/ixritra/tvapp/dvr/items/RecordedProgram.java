/*
 * Holds one recorded program row from the TV provider and formats it for DVR cards: a title with a
 * coloured series suffix, a progress percentage, duration text and date text. Instances are built
 * by fromCursor from a full row, by fromCursorLikeCategorySeries from a title-only row, or from a
 * Parcel. writeToParcel and the Parcel constructor handle the same fields in the same order.
 * compareTo orders programs by title alone. The checked flag holds UI selection and is not
 * parcelled.
 */
package org.ixritra.tvapp.dvr.items;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.Calendar;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.DvrUtils;
import org.ixritra.tvapp.dvr.TimeUtils;
import org.ixritra.tvapp.epg.Utils;
import org.ixritra.tvapp.model.TvContract;

public class RecordedProgram implements Parcelable, Comparable<RecordedProgram> {
    /**
     * Rebuilds instances through the Parcel constructor, so its read order must match
     * writeToParcel.
     */
    public static final Creator<RecordedProgram> CREATOR = new Creator<RecordedProgram>() {
        @Override
        public RecordedProgram createFromParcel(Parcel in) {
            return new RecordedProgram(in);
        }

        @Override
        public RecordedProgram[] newArray(int size) {
            return new RecordedProgram[size];
        }
    };
    private long id;
    private String genre;
    private String contentRating;
    private long channelId;
    private String internalProviderData;
    private String episodeDisplayNumber;
    private String episodeTitle;

    private String longDesription;
    private String posterArtUri;
    private String recordingDataUri;
    private long recordingDataBytes;
    private long recordingDurationMillis;
    private long recordingExpireTimeUtcMillis;
    private boolean isSearchable;
    private String seasonDisplayNumder;
    private String seasonTitle;
    private String shortDescription;
    private long startTimeUtcMillis;
    private String thumbnailUri;
    private long playbackTimeMillis;
    private String title;
    private long endTimeUtcMillis;
    /**
     * UI selection flag. It is transient and never parcelled, so it is false after unparcelling.
     */
    private transient boolean checked;
    private boolean watched;

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Starts at the current time with a 1,000,000 ms (about 16.7 minute) span. fromCursor
     * overwrites both times, while fromCursorLikeCategorySeries keeps them.
     */
    public RecordedProgram() {
        title = "Test";
        startTimeUtcMillis = System.currentTimeMillis();
        endTimeUtcMillis = startTimeUtcMillis + 1000000;
    }

    /**
     * Field order must mirror writeToParcel exactly; checked and watched are not read here, so
     * they keep their defaults.
     */
    protected RecordedProgram(Parcel in) {
        id = in.readLong();
        genre = in.readString();
        channelId = in.readLong();
        contentRating = in.readString();
        endTimeUtcMillis = in.readLong();
        episodeDisplayNumber = in.readString();
        episodeTitle = in.readString();
        internalProviderData = in.readString();
        longDesription = in.readString();
        posterArtUri = in.readString();
        recordingDataUri = in.readString();
        recordingDataBytes = in.readLong();
        recordingDurationMillis = in.readLong();
        recordingExpireTimeUtcMillis = in.readLong();
        isSearchable = in.readByte() != 0;
        seasonDisplayNumder = in.readString();
        seasonTitle = in.readString();
        shortDescription = in.readString();
        startTimeUtcMillis = in.readLong();
        thumbnailUri = in.readString();
        playbackTimeMillis = in.readLong();
        title = in.readString();
    }

    /**
     * Builds a program from a row that only supplies a title. Season and episode numbers are set
     * to a single space, so both fields are non-empty when isSeries tests them. Any exception
     * while reading returns null, so callers must check for null.
     */
    public static RecordedProgram fromCursorLikeCategorySeries(Cursor cursor) {
        try {
            RecordedProgram program = new RecordedProgram();
            program.title = DvrUtils.getString(cursor, "title");
            program.seasonDisplayNumder = " ";
            program.episodeDisplayNumber = " ";
            return program;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads every column by name through DvrUtils. Any exception returns null rather than a partly
     * filled object, so callers must handle null.
     */
    public static RecordedProgram fromCursor(Cursor cursor) {
        try {
            RecordedProgram program = new RecordedProgram();
            program.id = DvrUtils.getLong(cursor, "_id");
            program.genre = DvrUtils.getString(cursor, "canonical_genre");
            program.contentRating = DvrUtils.getString(cursor, "content_rating");
            program.channelId = DvrUtils.getLong(cursor, "channel_id");
            program.endTimeUtcMillis = DvrUtils.getLong(cursor, "end_time_utc_millis");
            program.episodeDisplayNumber = DvrUtils.getString(cursor, "episode_display_number");
            program.episodeTitle = DvrUtils.getString(cursor, "episode_title");
            program.internalProviderData = DvrUtils.getString(cursor, "internal_provider_data");
            program.longDesription = DvrUtils.getString(cursor, "long_description");
            program.posterArtUri = DvrUtils.getString(cursor, "poster_art_uri");
            program.recordingDataUri = DvrUtils.getString(cursor, "recording_data_uri");
            program.recordingDataBytes = DvrUtils.getLong(cursor, "recording_data_bytes");
            program.recordingExpireTimeUtcMillis = DvrUtils.getLong(cursor, "recording_expire_time_utc_millis");
            program.isSearchable = DvrUtils.getBool(cursor, "searchable");
            program.seasonDisplayNumder = DvrUtils.getString(cursor, "season_display_number");
            program.seasonTitle = DvrUtils.getString(cursor, "season_title");
            program.shortDescription = DvrUtils.getString(cursor, "short_description");
            program.startTimeUtcMillis = DvrUtils.getLong(cursor, "start_time_utc_millis");
            program.recordingDurationMillis = DvrUtils.getLong(cursor, "recording_duration_millis");
            program.thumbnailUri = DvrUtils.getString(cursor, "thumbnail_uri");
            program.playbackTimeMillis = DvrUtils.getLong(cursor, "playback_time");
            program.title = DvrUtils.getString(cursor, "title");
            return program;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Projection holding only the title plus an aggregate COUNT(*) aliased as count.
     */
    public static String[] getProjectionForGroupedSeries() {
        ArrayList<String> projectionList = new ArrayList<>();
        projectionList.add("title");
        projectionList.add("COUNT(*) as count");
        return projectionList.toArray(new String[projectionList.size()]);
    }

    /**
     * Share of the recording already played, capped at 100. For example, 30 min played of 60 gives
     * 50, and 75 of 60 gives 100. A zero recording duration counts as fully played (100), which
     * also avoids dividing by zero.
     */
    public int getProgress() {
        return recordingDurationMillis == 0
                ? 100
                : (int) Math.min(100, (playbackTimeMillis / (double) recordingDurationMillis) * 100.0d);
    }

    public String getDesc() {
        return "";
    }

    public String getPhoto() {
        return posterArtUri;
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public long getChannelId() {
        return channelId;
    }

    public long getStartTimeUtcMillis() {
        return startTimeUtcMillis;
    }

    public Uri getUri() {
        return TvContract.buildRecordedProgramUri(id);
    }

    public String getTimeInterval() {
        return Utils.getTimeInterval(startTimeUtcMillis, endTimeUtcMillis);
    }

    public long getPlaybackTimeMillis() {
        return playbackTimeMillis;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(genre);
        dest.writeLong(channelId);
        dest.writeString(contentRating);
        dest.writeLong(endTimeUtcMillis);
        dest.writeString(episodeDisplayNumber);
        dest.writeString(episodeTitle);
        dest.writeString(internalProviderData);
        dest.writeString(longDesription);
        dest.writeString(posterArtUri);
        dest.writeString(recordingDataUri);
        dest.writeLong(recordingDataBytes);
        dest.writeLong(recordingDurationMillis);
        dest.writeLong(recordingExpireTimeUtcMillis);
        dest.writeByte((byte) (isSearchable ? 1 : 0));
        dest.writeString(seasonDisplayNumder);
        dest.writeString(seasonTitle);
        dest.writeString(shortDescription);
        dest.writeLong(startTimeUtcMillis);
        dest.writeString(thumbnailUri);
        dest.writeLong(playbackTimeMillis);
        dest.writeString(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compares the year and day of year of both start times in the default time zone. Two
     * recordings on either side of local midnight therefore count as different days.
     */
    public boolean isInSameDay(RecordedProgram lastDate) {
        Calendar calendarTime = getCalendarTime();
        Calendar otherCalendar = lastDate.getCalendarTime();
        return calendarTime.get(Calendar.YEAR) == otherCalendar.get(Calendar.YEAR)
                && calendarTime.get(Calendar.DAY_OF_YEAR) == otherCalendar.get(Calendar.DAY_OF_YEAR);
    }

    public Calendar getCalendarTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTimeUtcMillis);
        return calendar;
    }

    public String getAdditionalDescription(Context context) {
        return TimeUtils.createWhenTitle(context, startTimeUtcMillis);
    }

    /**
     * Span from scheduled start to end. It differs from recordingDurationMillis, which getProgress
     * uses.
     */
    public long getDuration() {
        return endTimeUtcMillis - startTimeUtcMillis;
    }


    /**
     * Appends the series text after one space and colours only that suffix. For example, title
     * "News" with suffix "S1 E2" gives "News S1 E2" with the span over indices 5 to 10. Without
     * series text the plain title is returned.
     */
    public SpannableString getSpannableTitle(Context context) {
        if (title == null) {
            return new SpannableString("");
        } else if (Utils.isNullOrEmpty(getSeriesTitle(context))) {
            return new SpannableString(title);
        }
        String text = String.format("%s %s", title, getSeriesTitle(context));
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(
                new ForegroundColorSpan(context.getResources().getColor(R.color.program_guide_table_detail_desc_text_color)),
                title.length() + 1,
                text.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public String getSeriesTitleShort(Context context) {
        return isSeries()
                ? context.getResources().getString(R.string.series_title_short, seasonDisplayNumder, episodeDisplayNumber)
                : "";
    }

    /**
     * Returns null, not an empty string, for non-series programs; getSpannableTitle tests for
     * that.
     */
    public String getSeriesTitle(Context context) {
        return isSeries()
                ? context.getResources().getString(R.string.series_title, seasonDisplayNumder, episodeDisplayNumber, getSeriesNames()).trim()
                : null;
    }

    /**
     * Quotes the season and episode titles, adding " : " before the episode title only when it
     * exists. For example, season "Winter" and episode "Pilot" give "Winter" : "Pilot".
     */
    private String getSeriesNames() {
        return String.format("%s%s",
                (Utils.isNullOrEmpty(seasonTitle) ? "" : "\"" + seasonTitle + "\""),
                (Utils.isNullOrEmpty(episodeTitle) ? "" : " : \"" + episodeTitle + "\""));
    }

    /**
     * A program is a series only when both the season and episode display numbers are non-empty.
     */
    public boolean isSeries() {
        return !(Utils.isNullOrEmpty(seasonDisplayNumder) || Utils.isNullOrEmpty(episodeDisplayNumber));
    }

    public String getSeasonDisplayNumder() {
        return seasonDisplayNumder != null ? seasonDisplayNumder : "";
    }

    public String getRecordingDataUri() {
        return recordingDataUri;
    }

    /**
     * Compares the argument with seasonDisplayNumder. Both null counts as a match; exactly one
     * null counts as a mismatch.
     */
    public boolean isSameSeason(String seasonTitle) {
        if (seasonTitle == null && seasonDisplayNumder == null) {
            return true;
        } else if (seasonDisplayNumder == null || seasonTitle == null) {
            return false;
        } else {
            return seasonTitle.equals(seasonDisplayNumder);
        }
    }

    public boolean hasProgress() {
        return getProgress() >= 0;
    }

    public String getStingDuration(Context context) {
        return TimeUtils.getDurationTime(context, getDuration());
    }

    /**
     * Orders by title only, using case-sensitive String ordering; a null title sorts as an empty
     * string.
     */
    @Override
    public int compareTo(RecordedProgram recordedProgram) {
        return getTitle().compareTo(recordedProgram.getTitle());
    }

    /**
     * Watched means at least 90 percent played. A zero recording duration also counts, because
     * getProgress then returns 100.
     */
    public boolean isWatched() {
        return getProgress() >= 90;
    }

    public long getId() {
        return this.id;
    }
}
