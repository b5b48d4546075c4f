/*
 * Holds one scheduled recording: its channel, program, time window, series details, and flags
 * saying whether it was stopped or deleted. fromCursor builds an item from a schedule row. The
 * Parcel constructor and writeToParcel move an item between components. Most other methods derive
 * display values from the stored times, the current clock and those flags: progress percent, time
 * range text, titles with series details, and which action and icon apply now. updateFromProgram
 * and getChangedValues carry a program's new times into the schedule row.
 */
package org.ixritra.tvapp.dvr.items;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.util.Calendar;
import java.util.Locale;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.TvApplication;
import org.ixritra.tvapp.dvr.DvrRecorder;
import org.ixritra.tvapp.dvr.DvrUtils;
import org.ixritra.tvapp.dvr.TimeUtils;
import org.ixritra.tvapp.epg.Utils;
import org.ixritra.tvapp.model.Program;
import org.ixritra.tvapp.model.TvContract;

public class ScheduleRecordItem implements Parcelable {

    /**
     * Action codes returned by getAction; getActionImageResource stores the latest one in
     * lastAction.
     */
    public static final int DELETE = 1;
    public static final int STOP = 2;
    public static final int RESTART = 3;
    public static final int SCHEDULE = 4;
    public static final int REMOVE = 5;

    private long id;
    private long channelId;
    private String title;
    private long startRecordTimeMillis;
    private long endRecordTimeMillis;
    private String artUri;
    private String channelName;

    private int state;
    private String episodeNumber;
    private String seasonNumber;
    private String episodeTitle;
    private String seasonTitle;
    private boolean isSeries;
    private long seriesId;
    private String identifier;
    private long programId;

    private boolean isRemovedEpisode;
    /**
     * These flags have no column of their own. They are set from removed_episode in fromCursor or
     * by the setters, and are not written to a parcel.
     */
    private transient boolean isDeleted;
    private transient boolean isStopped;
    private transient int lastAction;
    private transient DvrRecorder dvrRecorder;

    public ScheduleRecordItem() {
    }

    public static ScheduleRecordItem fromCursor(Cursor cursor) {
        try {
            ScheduleRecordItem scheduleRecordItem = new ScheduleRecordItem();

            // Any exception while reading the row makes fromCursor return null rather than a
            // partial item, so callers have to handle null.
            scheduleRecordItem.id = DvrUtils.getLong(cursor, "_id");
            scheduleRecordItem.channelId = DvrUtils.getLong(cursor, "channel_id");
            scheduleRecordItem.programId = DvrUtils.getLong(cursor, "program_id");
            scheduleRecordItem.startRecordTimeMillis = DvrUtils.getLong(cursor, "start_record_time");
            scheduleRecordItem.endRecordTimeMillis = DvrUtils.getLong(cursor, "end_record_time");
            scheduleRecordItem.artUri = DvrUtils.getString(cursor, "art_uri");
            scheduleRecordItem.title = DvrUtils.getString(cursor, "title");
            scheduleRecordItem.identifier = DvrUtils.getString(cursor, "identifier");
            scheduleRecordItem.state = DvrUtils.getInt(cursor, "state");

            scheduleRecordItem.episodeNumber = DvrUtils.getString(cursor, "episode_number");
            scheduleRecordItem.seasonNumber = DvrUtils.getString(cursor, "season_number");
            scheduleRecordItem.episodeTitle = DvrUtils.getString(cursor, "episode_title");
            scheduleRecordItem.seasonTitle = DvrUtils.getString(cursor, "season_title");

            scheduleRecordItem.isSeries = DvrUtils.getInt(cursor, "is_series") == 1;
            scheduleRecordItem.seriesId = DvrUtils.getLong(cursor, "series_id");
            scheduleRecordItem.isRemovedEpisode = DvrUtils.getInt(cursor, "removed_episode") == 1;
            // A removed episode whose start has already passed counts as stopped, and one still in
            // the future counts as deleted. For example, a start at 20:00 read at 20:15 sets
            // isStopped.
            if (scheduleRecordItem.isRemovedEpisode) {
                if (System.currentTimeMillis() >= scheduleRecordItem.startRecordTimeMillis) {
                    scheduleRecordItem.isStopped = true;
                } else {
                    scheduleRecordItem.isDeleted = true;
                }
            }
            return scheduleRecordItem;
        } catch (Exception e) {
            return null;
        }
    }

    public long getId() {
        return id;
    }

    public String getPhoto() {
        return artUri;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getDescription() {
        return "";
    }

    public long getChannelId() {
        return channelId;
    }


    public long getStartRecordTimeMillis() {
        return startRecordTimeMillis;
    }

    public long getEndRecordTimeMillis() {
        return endRecordTimeMillis;
    }

    public int getProgress() {
        // The window length is held as a double so the later division keeps fractions. A
        // zero-length window returns 0, so there is no division by zero.
        double havePastTime = endRecordTimeMillis - startRecordTimeMillis;
        if (havePastTime == 0) {
            return 0;
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime >= endRecordTimeMillis) {
            return 100;
        }
        if (dvrRecorder == null) {
            dvrRecorder = DvrRecorder.getInstance();
        }
        // Inside the window, progress counts only while DvrRecorder holds a session for this
        // item's URI; otherwise it is 0. For a 20:00–21:00 window at 20:15, the result is 15/60 ×
        // 100 = 25.
        if (!dvrRecorder.containsSessionForUri(getUri())) {
            return 0;
        }
        return (int) Math.min(100, (currentTime - startRecordTimeMillis) / havePastTime * 100);
    }


    /**
     * Fields are read in exactly the order writeToParcel writes them. identifier, programId,
     * isRemovedEpisode and the transient flags are not carried, so they come back as null, 0 or
     * false.
     */
    protected ScheduleRecordItem(Parcel in) {
        id = in.readLong();
        channelId = in.readLong();
        startRecordTimeMillis = in.readLong();
        endRecordTimeMillis = in.readLong();
        artUri = in.readString();
        title = in.readString();
        state = in.readInt();
        episodeNumber = in.readString();
        seasonNumber = in.readString();
        episodeTitle = in.readString();
        seasonTitle = in.readString();
        isSeries = in.readInt() == 1;
        seriesId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(channelId);
        dest.writeLong(startRecordTimeMillis);
        dest.writeLong(endRecordTimeMillis);
        dest.writeString(artUri);
        dest.writeString(title);
        dest.writeInt(state);

        dest.writeString(episodeNumber);
        dest.writeString(seasonNumber);
        dest.writeString(episodeTitle);
        dest.writeString(seasonTitle);
        dest.writeInt(isSeries ? 1 : 0);
        dest.writeLong(seriesId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ScheduleRecordItem> CREATOR = new Parcelable.Creator<ScheduleRecordItem>() {
        @Override
        public ScheduleRecordItem createFromParcel(Parcel in) {
            return new ScheduleRecordItem(in);
        }

        @Override
        public ScheduleRecordItem[] newArray(int size) {
            return new ScheduleRecordItem[size];
        }
    };

    /**
     * A window from 09:00 to 10:30 on one day gives "<day>, 09:00—10:30". From 23:30 to 00:30 the
     * next day gives "<day>, 23:30—<next day>, 00:30". Locale.ENGLISH keeps the digits ASCII.
     */
    public String getTimeInterval() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startRecordTimeMillis);
        StringBuilder builder = new StringBuilder()
                .append(TimeUtils.createWhenTitle(TvApplication.context(), startRecordTimeMillis)).append(", ")
                .append(String.format(Locale.ENGLISH, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))).append("\u2014");
        if (!TimeUtils.checkIfSameDay(startRecordTimeMillis, endRecordTimeMillis)) {
            builder.append(TimeUtils.createWhenTitle(TvApplication.context(), endRecordTimeMillis)).append(", ");
        }
        calendar.setTimeInMillis(endRecordTimeMillis);
        builder.append(String.format(Locale.ENGLISH, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
        return builder.toString();
    }

    public boolean isRecordingNow() {
        long currentTime = System.currentTimeMillis();
        // Both ends are inclusive, so the exact start and end instants count as recording.
        return startRecordTimeMillis <= currentTime && endRecordTimeMillis >= currentTime;
    }

    /**
     * Compares the calendar day of the two start times in the default time zone; end times are
     * ignored.
     */
    public boolean isInSameDay(ScheduleRecordItem scheduleRecordItem) {
        Calendar calendarTime = getCalendarTime();
        Calendar otherCalendarTime = scheduleRecordItem.getCalendarTime();
        return calendarTime.get(Calendar.YEAR) == otherCalendarTime.get(Calendar.YEAR) &&
                calendarTime.get(Calendar.DAY_OF_YEAR) == otherCalendarTime.get(Calendar.DAY_OF_YEAR);
    }

    public Calendar getCalendarTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startRecordTimeMillis);
        return calendar;
    }

    public Uri getUri() {
        return TvContract.buildScheduledProgramUri(id);
    }

    public String getAdditionalDescription(Context context) {
        return getTimeInterval();
    }

    public int getState() {
        return state;
    }

    /**
     * The icon follows a precedence: stopped first, then deleted, then recording now, otherwise
     * cancel. As a side effect, the method stores getAction's result in lastAction.
     */
    public int getActionImageResource() {
        lastAction = getAction();
        boolean isRecording = isRecordingNow();
        if (isStopped) {
            return R.drawable.calendar_action_restart;
        } else if (isDeleted) {
            return R.drawable.calendar_action_schedule;
        } else if (isRecording) {
            return R.drawable.calendar_action_stop;
        } else {
            return R.drawable.calendar_action_cancel;
        }
    }

    /**
     * After the end, the action is REMOVE. Before the start, it is SCHEDULE if deleted, else
     * DELETE. During the window, it is REMOVE if deleted, RESTART if stopped, else STOP. For
     * example, a stopped 20:00–21:00 item at 20:30 gives RESTART.
     */
    public int getAction() {
        long currentTime = System.currentTimeMillis();
        if (endRecordTimeMillis <= currentTime) {
            return REMOVE;
        }
        if (currentTime < startRecordTimeMillis) {
            if (isDeleted) {
                return SCHEDULE;
            }
            return DELETE;
        }
        if (isDeleted) {
            return REMOVE;
        }
        if (isStopped) {
            return RESTART;
        }
        return STOP;
    }


    public SpannableString getSpannableTitle(Context context) {
        return getSpannableTitle(context, true);
    }

    public SpannableString getSpannableTitle(Context context, boolean isActive) {
        if (title == null) {
            return new SpannableString("");
        }
        if (Utils.isNullOrEmpty(getSeriesTitle(context))) {
            return new SpannableString(title);
        }
        String titleAll = String.format("%s %s", title, getSeriesTitle(context));
        SpannableString spannableString = new SpannableString(titleAll);
        // The span starts one past the title, after the separating space, so only the series part
        // is recoloured. With title "News", colouring starts at index 5.
        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(isActive ?
                        R.color.program_guide_table_detail_desc_text_color : R.color.dvr_disabled_text_color)),
                title.length() + 1, titleAll.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }


    public SpannableString getSpannableTitleWithChannelName(Context context, boolean isActive) {
        if (title == null) {
            return new SpannableString("");
        }
        if (Utils.isNullOrEmpty(getSeriesTitle(context))) {
            return new SpannableString(title);
        }
        String titleAll = String.format("%s %s", title, getSeriesTitle(context));
        SpannableString spannableString = new SpannableString(titleAll);
        return spannableString;
    }

    /**
     * Returns null for non-series items. Otherwise it formats series_title with the season number,
     * episode number and names, then trims the result.
     */
    private String getSeriesTitle(Context context) {
        return isSeries() ?
                context.getResources().getString(R.string.series_title, seasonNumber, episodeNumber, getSeriesNames()).trim() : null;
    }

    private String getSeriesNames() {
        // Season "Winter" and episode "Pilot" give ,"Winter" : "Pilot". An empty part is dropped,
        // so both empty gives "".
        return String.format("%s%s", Utils.isNullOrEmpty(seasonTitle) ? "" : ",\"" + seasonTitle + "\"",
                Utils.isNullOrEmpty(episodeTitle) ? "" : " : \"" + episodeTitle + "\"");
    }


    public boolean isDeleted() {
        return isDeleted;
    }

    public boolean isStopped() {
        return isStopped;
    }

    /**
     * For a series, the flag is mirrored into isRemovedEpisode, which is what isActive reads for
     * series items.
     */
    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
        if (isSeries()) {
            isRemovedEpisode = isDeleted;
        }
    }

    public void setStopped(boolean isStopped) {
        this.isStopped = isStopped;
        if (isSeries()) {
            isRemovedEpisode = isStopped;
        }
    }


    public boolean isActive() {
        // A series item is active by isRemovedEpisode alone; any other item is active unless it is
        // stopped or deleted.
        return isSeries() ? !isRemovedEpisode : (!isStopped && !isDeleted);
    }

    public int getLastAction() {
        return lastAction;
    }

    public String getEpisodeNumber() {
        return episodeNumber;
    }

    public String getSeasonNumber() {
        return seasonNumber;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    public String getSeasonTitle() {
        return seasonTitle;
    }

    public boolean isSeries() {
        return isSeries;
    }

    public String getIdentifier() {
        return identifier;
    }


    public long getSeriesId() {
        return seriesId;
    }

    public long getProgramId() {
        return programId;
    }

    public boolean isRemovedEpisode() {
        return isRemovedEpisode;
    }

    /**
     * A match needs equal program id, channel id, title, episode number and season number. Times
     * are not compared, so a rescheduled program still matches.
     */
    public boolean sameProgram(Program program) {
        if (program.getProgramId() != programId) {
            return false;
        }
        if (program.getChannelId() != channelId) {
            return false;
        }
        if (!isEqualsString(program.getTitle(), title)) {
            return false;
        }
        if (!isEqualsString(program.getEpisodeNumber(), episodeNumber)) {
            return false;
        }
        if (!isEqualsString(program.getSeasonNumber(), seasonNumber)) {
            return false;
        }
        return true;
    }

    /**
     * Null and empty count as the same value: ("", null) is true, (null, "x") is false, and
     * anything else uses exact equals.
     */
    private boolean isEqualsString(String a, String b) {
        if (Utils.isNullOrEmpty(a) && Utils.isNullOrEmpty(b)) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }

    public void updateFromProgram(Program program) {
        // Only the window moves; getChangedValues then returns these two times under the schedule
        // row's column names.
        startRecordTimeMillis = program.getStartTimeUtcMillis();
        endRecordTimeMillis = program.getEndTimeUtcMillis();
    }

    public ContentValues getChangedValues() {
        ContentValues values = new ContentValues();
        values.put("start_record_time", startRecordTimeMillis);
        values.put("end_record_time", endRecordTimeMillis);
        return values;
    }
}
