/*
 * Guide entry for one program on one channel, holding start and end times, title, description,
 * image and optional season and episode data. fromProgram copies a model Program through the first
 * constructor. The second constructor builds an entry without series data but with a noInfo flag
 * and initial width counts. The width counts are the only fields that can change later, through
 * setWidthCount. getSpannableTitle joins the title with a localized series suffix and colors only
 * the suffix.
 */
package org.ixritra.tvapp;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.ixritra.tvapp.epg.Utils;
import org.ixritra.tvapp.model.Program;

public class EPGEvent {
    private final long programId;
    private final long start;
    private final long end;
    private final String title;
    private final String image;
    private final String description;
    private long widthCountStart;
    private long widthCountEnd;

    private boolean noInfo;
    private String seasonNumber;
    private String episodeNumber;
    private String seasonTitle;
    private String episodeTitle;
    private final long channelId;

    /**
     * noInfo stays false and both width counts stay 0 until setWidthCount is called.
     */
    public EPGEvent(long channelId, long programId, long start, long end, String title, String description,
                    String episodeNumber, String seasonNumber, String episodeTitle, String seasonTitle, String image) {
        this.programId = programId;
        this.start = start;
        this.end = end;
        this.title = title;
        this.image = image;
        this.description = description;
        this.seasonNumber = seasonNumber;
        this.episodeNumber = episodeNumber;
        this.seasonTitle = seasonTitle;
        this.episodeTitle = episodeTitle;
        this.channelId = channelId;
    }

    public static EPGEvent fromProgram(Program program) {
        return new EPGEvent(program.getChannelId(), program.getProgramId(), program.getStartTimeUtcMillis(),
                program.getEndTimeUtcMillis(), program.getTitle(), program.getShortDescription(),
                program.getEpisodeNumber(), program.getSeasonNumber(), program.getEpisodeTitle(),
                program.getSeasonTitle(), program.getPosterArtUri());
    }

    /**
     * The series fields are left null here, so isSeries is false and the title is never given a
     * series suffix.
     */
    public EPGEvent(long channelId, long programId, long start, long end, String title, String description,
                    String image, long widthCountStart, long widthCountEnd, boolean noInfo) {
        this.programId = programId;
        this.channelId = channelId;
        this.start = start;
        this.end = end;
        this.title = title;
        this.image = image;
        this.description = description;
        this.noInfo = noInfo;
        this.widthCountStart = widthCountStart;
        this.widthCountEnd = widthCountEnd;
    }

    public void setWidthCount(long widthCountStart, long widthCountEnd){
        this.widthCountStart = widthCountStart;
        this.widthCountEnd = widthCountEnd;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    /**
     * Returns the raw title, possibly null, unlike getTitle, which maps null to an empty string.
     */
    public String getStringNullableTitle() {
        return title;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    /**
     * Example: title "News" with a suffix that resolves to "S1" gives "News S1", and the color
     * span runs from index 5 to 7, covering only the suffix.
     */
    public SpannableString getSpannableTitle(Context context) {
        if (title == null) {
            return new SpannableString("");
        } else if (Utils.isNullOrEmpty(getSeriesTitle(context))) {
            return new SpannableString(title);
        } else {
            String eventTitle = String.format("%s %s", title, getSeriesTitle(context));
            SpannableString spannableTitle = new SpannableString(eventTitle);
            // The span starts at title.length() + 1 to skip the single space the format inserts;
            // INCLUSIVE_EXCLUSIVE makes text inserted at the span start take the color too.
            spannableTitle.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.program_guide_table_detail_desc_text_color)), title.length() + 1, eventTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            return spannableTitle;
        }
    }

    public String getImage() {
        return image;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    /**
     * Both ends are inclusive and compared with the wall clock, so an event whose end equals now
     * still counts as current.
     */
    public boolean isCurrent() {
        long now = System.currentTimeMillis();
        return now >= start && now <= end;
    }

    public boolean isNoInfo() {
        return noInfo;
    }

    public long getWidthCountStart(){
        return widthCountStart;
    }

    public long getWidthCountEnd(){
        return widthCountEnd;
    }

    private String getSeriesTitle(Context context) {
        // The localized format takes season number, episode number and the quoted names; trim
        // removes the outer spaces left when the names are empty.
        return isSeries() ? context.getResources().getString(R.string.series_title, seasonNumber, episodeNumber, getSeriesNames()).trim() : null;
    }

    private String getSeriesNames() {
        // Example: season title A and episode title B give "A" : "B" with their quotes; with only
        // an episode title the result starts with a space before the colon.
        return String.format("%s%s", Utils.isNullOrEmpty(seasonTitle) ? "" : "\"" + seasonTitle + "\"",
                Utils.isNullOrEmpty(episodeTitle) ? "" : " : \"" + episodeTitle + "\"");
    }

    public String getSeasonNumber() {
        return seasonNumber;
    }

    public String getEpisodeNumber() {
        return episodeNumber;
    }

    public String getSeasonTitle() {
        return seasonTitle;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    /**
     * Both numbers must be non-null; the season and episode titles are optional decoration.
     */
    public boolean isSeries() {
        return episodeNumber != null && seasonNumber != null;
    }

    public String getTimeInterval() {
        return Utils.getTimeInterval(start, end);
    }

    public long getProgramId() {
        return programId;
    }

    public long getChannelId() {
        return channelId;
    }
}
