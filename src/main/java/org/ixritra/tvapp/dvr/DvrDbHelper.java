/*
 * Reads and writes DVR data (recorded programs, scheduled recordings, scheduled series, channels
 * and EPG programs) through the application's ContentResolver and TvContract URIs. Most read
 * methods follow one pattern: run a single query, walk the cursor from its first row, turn each
 * row into an item with that item class's fromCursor factory, drop null results, and close the
 * cursor in a finally block. Failed reads are caught and give back an empty list, null, 0 or a
 * default object. Most write methods (insert, update and delete) let provider exceptions reach the
 * caller. Several queries put GROUP BY, ORDER BY or LIMIT text inside the selection or sort-order
 * strings, or pass raw clause text as a URI query parameter.
 */
package org.ixritra.tvapp.dvr;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.ixritra.tvapp.EPGEvent;
import org.ixritra.tvapp.TvApplication;
import org.ixritra.tvapp.dvr.items.DvrEpgInfo;
import org.ixritra.tvapp.dvr.items.RecordedProgram;
import org.ixritra.tvapp.dvr.items.ScheduleRecordItem;
import org.ixritra.tvapp.dvr.items.ScheduleSeriesItem;
import org.ixritra.tvapp.dvr.items.ScheduleSimpleItem;
import org.ixritra.tvapp.dvr.items.SeriesDvrCardItem;
import org.ixritra.tvapp.dvr.items.SeriesSettingChannel;
import org.ixritra.tvapp.epg.Utils;
import org.ixritra.tvapp.model.Program;
import org.ixritra.tvapp.model.TvContract;
import org.ixritra.tvapp.utils.LegacyChannelsContentProvider;

/**
 * Has no fields. Each query method opens and closes its own cursor, so no state is shared and the
 * methods can be called in any order.
 */
public final class DvrDbHelper {

    /**
     * Private, so the class is used only through its static methods.
     */
    private DvrDbHelper() {
    }

    /**
     * Simple helper method to recorded program list
     *
     * @param context used to get ContentProvider
     * @return recorded program list
     */
    public static ArrayList<RecordedProgram> getRecordedPrograms(Context context) {
        // Zero for both arguments drops the LIMIT clause and the day filter, so every recorded row
        // comes back, newest start time first.
        return getRecordedPrograms(context, 0, 0);
    }

    /**
     * Func recorded program list, possible to add limit or select for day  value
     *
     * @param context     used to get contentProvider
     * @param limit       set 0 if no need limit
     * @param forLastDays limit to last days, set 0 if no such filter needed
     * @return recorded program list based on limits
     */
    @SuppressLint("Recycle")
    public static ArrayList<RecordedProgram> getRecordedPrograms(Context context, int limit, int forLastDays) {
        // The list is created up front so that a null context, an empty result or an exception
        // still returns a non-null list.
        ArrayList<RecordedProgram> recordedPrograms = new ArrayList<>();
        if (context == null) {
            return recordedPrograms;
        }
        Cursor cursor = null;
        try {
            // The cutoff is local midnight forLastDays days ago. For example, forLastDays = 3 on a
            // Thursday afternoon gives Monday 00:00:00.000 local time, and only programs starting
            // after that instant are kept. When forLastDays is 0 the calendar is still computed
            // but is not used in the query.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, -forLastDays);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // This query overload has no limit parameter, so the limit is appended to the sort
            // order. A limit of 5 yields "start_time_utc_millis DESC LIMIT 5".
            cursor = context.getContentResolver().query(
                    TvContract.RecordedPrograms.CONTENT_URI,
                    null,
                    forLastDays > 0 ? "start_time_utc_millis > ?" : null,
                    forLastDays > 0 ? new String[]{String.valueOf(calendar.getTimeInMillis())} : null,
                    "start_time_utc_millis DESC" +
                            (limit > 0 ? " LIMIT " + limit : ""));
            // The do-while below reads a row before it checks moveToNext, so at least one row must
            // exist before the loop starts.
            if (cursor == null || cursor.getCount() == 0) {
                return recordedPrograms;
            }
            cursor.moveToFirst();

            do {
                RecordedProgram recordedProgram = RecordedProgram.fromCursor(cursor);
                // fromCursor can return null for a row it cannot convert. Such rows are skipped,
                // so the list can be shorter than the cursor count.
                if (recordedProgram != null) {
                    recordedPrograms.add(recordedProgram);
                }
            } while (cursor.moveToNext());
        } catch (Exception e) {
            // Rows converted before the exception stay in the list, so a failure part-way through
            // returns a partial result rather than an empty one.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return recordedPrograms;
    }

    /**
     * Merges two queries on one genre. Standalone recordings (no episode and no season number)
     * come back as individual rows. Series episodes (both numbers set) are collapsed to one row
     * per title through a grouped projection and fromCursorLikeCategorySeries. Rows with only one
     * of the two numbers set match neither query.
     */
    public static ArrayList<RecordedProgram> getRecordedProgramsByGenre(String genre) {
        ArrayList<RecordedProgram> recordedPrograms = new ArrayList<>();
        StringBuilder selection = new StringBuilder("");
        Cursor cursor = null;
        Cursor seriesCursor = null;
        String[] selectionArgs = null;
        // Both null and "" select rows with no genre. That branch uses no placeholder, so
        // selectionArgs stays null.
        if (Utils.isNullOrEmpty(genre)) {
            selection.append("canonical_genre IS NULL");
        } else {
            selection.append("canonical_genre = ?");
            selectionArgs = new String[]{genre};
        }
        try {
            cursor = TvApplication.context().getContentResolver().query(
                    TvContract.RecordedPrograms.CONTENT_URI,
                    null,
                    selection.toString() + " AND episode_display_number IS NULL AND season_display_number IS NULL",
                    selectionArgs,
                    "title ASC");
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();

                do {
                    RecordedProgram recordedProgram = RecordedProgram.fromCursor(cursor);
                    if (recordedProgram != null) {
                        recordedPrograms.add(recordedProgram);
                    }
                } while (cursor.moveToNext());
            }

            // "GROUP BY title" is appended to the selection text, so each series title gives
            // exactly one row, built from the grouped-series projection.
            seriesCursor = TvApplication.context().getContentResolver().query(
                    TvContract.RecordedPrograms.CONTENT_URI,
                    RecordedProgram.getProjectionForGroupedSeries(),
                    selection.toString() + " AND episode_display_number IS NOT NULL AND season_display_number IS NOT NULL GROUP BY title",
                    selectionArgs,
                    "title ASC");

            if (seriesCursor != null && seriesCursor.getCount() != 0) {
                seriesCursor.moveToFirst();

                do {
                    RecordedProgram recordedProgram = RecordedProgram.fromCursorLikeCategorySeries(seriesCursor);
                    if (recordedProgram != null) {
                        recordedPrograms.add(recordedProgram);
                    }
                } while (seriesCursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (seriesCursor != null) {
                seriesCursor.close();
            }
        }
        // Each query was ordered by title on its own, so the merged list is sorted again here. The
        // final order is whatever RecordedProgram's Comparable implementation defines.
        Collections.sort(recordedPrograms);
        return recordedPrograms;
    }

    /**
     * Simple helper method to scheduled for record program list
     *
     * @param context used to get ContentProvider
     * @return scheduled for record program list
     */
    public static ArrayList<ScheduleRecordItem> getScheduledForRecordPrograms(Context context) {
        // Delegates with limit 0, meaning no LIMIT clause, and a null title, meaning all
        // non-removed future schedules.
        return getScheduledForRecordPrograms(context, 0);
    }

    /**
     * Func scheduled for record program list, possible to add limit
     *
     * @param context used to get contentProvider
     * @param limit   set 0 if no need limit
     * @return scheduled for record program list based on limits
     */
    public static ArrayList<ScheduleRecordItem> getScheduledForRecordPrograms(Context context, int limit) {
        return getScheduledForRecordPrograms(context, limit, null);
    }

    /**
     * A non-null title switches the filter from removed_episode to the title. The result therefore
     * includes episodes of this series that were marked as removed.
     */
    public static ArrayList<ScheduleRecordItem> getScheduledForSeries(Context context, String title) {
        return getScheduledForRecordPrograms(context, 0, title);
    }

    /**
     * Func scheduled for record program list, possible to add limit or select by series title.
     * And only data ahead of present.
     *
     * @param context used to get contentProvider
     * @param limit   set 0 if no need limit
     * @param title   series title, set null to select all not removed episodes
     * @return scheduled for record program list based on limits
     */
    @SuppressLint("Recycle")
    public static ArrayList<ScheduleRecordItem> getScheduledForRecordPrograms(Context context, int limit, String title) {
        ArrayList<ScheduleRecordItem> scheduledForRecordPrograms = new ArrayList<>();
        if (context == null) {
            return scheduledForRecordPrograms;
        }
        Cursor cursor = null;
        // Only schedules whose end_record_time is after the current time are kept. A recording
        // still in progress, which has already started but not yet ended, is therefore included.
        StringBuilder selectBuilder = new StringBuilder("end_record_time > ?");
        ArrayList<String> selectArgs = new ArrayList<>();
        selectArgs.add(String.valueOf(System.currentTimeMillis()));
        if (title != null) {
            // LIKE with a plain title matches the whole title. Any % or _ characters inside the
            // title act as wildcards.
            selectBuilder.append(" AND title LIKE ?");
            selectArgs.add(title);
        } else {
            // Without a title, soft-removed episodes (removed_episode set to 1 by
            // changeEpisodeScheduleState) are excluded.
            selectBuilder.append(" AND removed_episode!=?");
            selectArgs.add("1");
        }

        try {
            cursor = context.getContentResolver().query(
                    TvContract.ScheduledPrograms.CONTENT_URI,
                    null,
                    selectBuilder.toString(),
                    selectArgs.toArray(new String[selectArgs.size()]),
                    "start_record_time ASC" +
                            (limit > 0 ? " LIMIT " + limit : ""));
            if (cursor == null || cursor.getCount() == 0) {
                return scheduledForRecordPrograms;
            }
            cursor.moveToFirst();

            do {
                ScheduleRecordItem scheduleRecordItem = ScheduleRecordItem.fromCursor(cursor);
                if (scheduleRecordItem != null) {
                    scheduledForRecordPrograms.add(scheduleRecordItem);
                }
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return scheduledForRecordPrograms;
    }

    public static int getTotalScheduledDays(Context context) {
        if (context == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            // The window starts at today's local midnight, so a schedule that began earlier today
            // still counts. For example, at 15:30 the bound is 00:00 of the same day.
            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);

            cursor = context.getContentResolver().query(
                    TvContract.ScheduledPrograms.CONTENT_URI,
                    new String[]{"DISTINCT(DATE(start_record_time / 1000, 'unixepoch', 'localtime'))"},
                    "start_record_time >= " + start.getTimeInMillis() + " AND removed_episode!=1",
                    null,
                    null);
            // The projection is DISTINCT, so the row count equals the number of distinct
            // local dates of start_record_time among non-removed schedules starting from today's
            // local midnight. Any error returns 0.
            return cursor == null ? 0 : cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only after an exception has been caught.
        return 0;
    }

    /**
     * Func to determine if program for current channel scheduled for recording
     *
     * @param contentResolver used to get cursor for db
     * @param channelId       needed to select right channel programs
     * @param epgEvent        the program for which is checked exists
     * @return {@link DvrEpgInfo} with data if program is scheduled
     */
    @SuppressLint("Recycle")
    public static DvrEpgInfo getDvrDpgInfoForProgram(ContentResolver contentResolver, long channelId, EPGEvent epgEvent, long curTime) {
        // Looks up non-removed schedule rows for the event's program id and hands the cursor to
        // DvrEpgInfo. The cursor is closed in finally once the constructor returns, so DvrEpgInfo
        // must read everything it needs during construction. A null cursor is passed to it as is.
        // Any exception yields the no-argument DvrEpgInfo.
        Cursor scheduleCursor = null;
        try {
            scheduleCursor = contentResolver.query(
                    TvContract.ScheduledPrograms.CONTENT_URI,
                    DvrEpgInfo.buildProjectionForEpgDvrInfo(),
                    "program_id =? AND removed_episode !=? ",
                    new String[]{String.valueOf(epgEvent.getProgramId()), "1"},
                    null, null);
            return new DvrEpgInfo(scheduleCursor, epgEvent, curTime);
        } catch (Exception e) {
            return new DvrEpgInfo();
        } finally {
            if (scheduleCursor != null) {
                scheduleCursor.close();
            }
        }
    }

    /**
     * Reads the first row at a specific schedule URI using the simple projection. Returns null
     * when there is no row or when the query throws.
     */
    public static ScheduleSimpleItem getScheduleItemSimple(Uri uri) {
        ContentResolver contentResolver = TvApplication.context().getContentResolver();
        Cursor scheduleCursor = null;
        try {
            scheduleCursor = contentResolver.query(
                    uri,
                    ScheduleSimpleItem.buildProjection(),
                    null,
                    null,
                    null);
            if (scheduleCursor == null || !scheduleCursor.moveToFirst()) {
                return null;
            }
            return ScheduleSimpleItem.fromCursor(scheduleCursor);
        } catch (Exception e) {
            return null;
        } finally {
            if (scheduleCursor != null) {
                scheduleCursor.close();
            }
        }
    }

    /**
     * Collects every non-removed schedule into a map keyed by the item's string URI, with no time
     * filter. If two items report the same string URI, the later row replaces the earlier one.
     */
    public static HashMap<String, ScheduleSimpleItem> getScheduledItemsSimple() {
        ContentResolver contentResolver = TvApplication.context().getContentResolver();
        Cursor scheduledItems = null;
        HashMap<String, ScheduleSimpleItem> scheduleSimpleItems = new HashMap<>();
        try {
            scheduledItems = contentResolver.query(
                    TvContract.ScheduledPrograms.CONTENT_URI,
                    ScheduleSimpleItem.buildProjection(),
                    "removed_episode !=?",
                    new String[]{"1"},
                    "start_record_time ASC");

            if (scheduledItems == null || !scheduledItems.moveToFirst()) {
                return scheduleSimpleItems;
            }
            do {
                ScheduleSimpleItem scheduleSimpleItem = ScheduleSimpleItem.fromCursor(scheduledItems);
                if (scheduleSimpleItem != null) {
                    scheduleSimpleItems.put(scheduleSimpleItem.getStringUri(), scheduleSimpleItem);
                }
            } while (scheduledItems.moveToNext());
        } catch (Exception e) {
            // On failure, entries added before the exception are returned.
            return scheduleSimpleItems;
        } finally {
            if (scheduledItems != null) {
                scheduledItems.close();
            }
        }
        return scheduleSimpleItems;
    }

    /**
     * Returns the number of rows updated at the URI. Exceptions from the provider are not caught.
     * The state column starts at 0 on insert, and getScheduledForRecordProgramsNowRecordingFor
     * selects rows whose state is above 0.
     */
    public static int updateScheduledProgramState(Uri uri, int state) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("state", state);
        return TvApplication.context().getContentResolver().update(uri, contentValues, null, null);
    }

    /**
     * Copies a prepared item into a new schedule row. The identifier and series id are taken from
     * the item as they are. Every new row starts with removed_episode 0 and state 0. Returns the
     * inserted row's URI, or null if the provider returned none.
     */
    public static Uri scheduleProgramForRecord(ScheduleRecordItem recordItem) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("channel_id", recordItem.getChannelId());
        contentValues.put("program_id", recordItem.getProgramId());
        contentValues.put("episode_number", recordItem.getEpisodeNumber());
        contentValues.put("end_record_time", recordItem.getEndRecordTimeMillis());
        contentValues.put("episode_number", recordItem.getEpisodeNumber());
        contentValues.put("season_number", recordItem.getSeasonNumber());
        contentValues.put("season_title", recordItem.getSeasonTitle());
        contentValues.put("episode_title", recordItem.getEpisodeTitle());
        contentValues.put("title", recordItem.getTitle());
        contentValues.put("start_record_time", recordItem.getStartRecordTimeMillis());
        contentValues.put("art_uri", recordItem.getPhoto());
        // Booleans are stored as 1 or 0, the same encoding used for record_all and removed_episode
        // elsewhere in this class.
        contentValues.put("is_series", recordItem.isSeries() ? 1 : 0);
        contentValues.put("removed_episode", 0);
        contentValues.put("state", 0);
        contentValues.put("series_id", recordItem.getSeriesId());
        contentValues.put("identifier", recordItem.getIdentifier());
        return TvApplication.context().getContentResolver().insert(TvContract.ScheduledPrograms.CONTENT_URI, contentValues);
    }

    public static Uri scheduleProgramForRecord(long channelId, EPGEvent epgEvent) {
        // Delegates with series_id -1, the same value createSeriesIfNotExist returns when it has
        // no series row.
        return scheduleProgramForRecord(channelId, epgEvent, -1L);
    }

    /**
     * Builds a schedule row straight from an EPG event. Unlike the item overload, it computes the
     * identifier itself, so the caller supplies only the channel and the optional series id.
     */
    public static Uri scheduleProgramForRecord(long channelId, EPGEvent epgEvent, long seriesId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("channel_id", channelId);
        contentValues.put("program_id", epgEvent.getProgramId());
        contentValues.put("episode_number", epgEvent.getEpisodeNumber());
        contentValues.put("end_record_time", epgEvent.getEnd());
        contentValues.put("episode_number", epgEvent.getEpisodeNumber());
        contentValues.put("season_number", epgEvent.getSeasonNumber());
        contentValues.put("season_title", epgEvent.getSeasonTitle());
        contentValues.put("episode_title", epgEvent.getEpisodeTitle());
        contentValues.put("title", epgEvent.getStringNullableTitle());
        contentValues.put("start_record_time", epgEvent.getStart());
        contentValues.put("art_uri", epgEvent.getImage());
        contentValues.put("is_series", epgEvent.isSeries() ? 1 : 0);
        contentValues.put("series_id", seriesId);
        contentValues.put("removed_episode", 0);
        contentValues.put("state", 0);
        // The identifier is derived only from the channel id and the event's start and end.
        contentValues.put("identifier", TvContract.ScheduledPrograms.buildIdentifier(channelId, epgEvent.getStart(), epgEvent.getEnd()));
        return TvApplication.context().getContentResolver().insert(TvContract.ScheduledPrograms.CONTENT_URI, contentValues);
    }

    /**
     * Returns the first row at the URI as a ScheduleRecordItem, or null when there is no row or
     * the query throws.
     */
    public static ScheduleRecordItem getScheduledProgramItem(Uri uri) {
        ScheduleRecordItem recordItem = null;
        Cursor cursor = null;
        try {
            cursor = TvApplication.context().getContentResolver().query(
                    uri,
                    null,
                    null,
                    null,
                    "start_record_time ASC");
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                recordItem = ScheduleRecordItem.fromCursor(cursor);
            }
        } catch (Exception e) {
            return recordItem;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return recordItem;
    }

    public static Program getProgramForItem(ScheduleRecordItem item) {
        Program program = null;
        // The program is looked up by the item's program id, not by channel or time, so the result
        // is null if that program row no longer exists.
        Uri uri = TvContract.buildProgramUri(item.getProgramId());
        Cursor cursor = null;
        try {
            cursor = TvApplication.context().getContentResolver().query(
                    uri,
                    null,
                    null,
                    null,
                    null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                // Row conversion goes through the application's shared TvContractUtils instance.
                program = TvApplication.getInstance().getTvContractUtils().createProgramFromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return program;
    }

    /**
     * A hard delete of the schedule row. Compare changeEpisodeScheduleState, which only flags the
     * row. Exceptions are not caught.
     */
    public static void removeItemFromSchedule(Uri uri) {
        TvApplication.context().getContentResolver().delete(
                uri,
                null,
                null
        );
    }

    /**
     * Writes playback_time on the row at the URI. The updated row count is discarded, and
     * exceptions are not caught.
     */
    public static void updatePlaybackTime(Uri uri, long newPlaybackTime) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("playback_time", newPlaybackTime);
        TvApplication.context().getContentResolver().update(
                uri,
                contentValues,
                null,
                null
        );
    }

    /**
     * Reads every scheduled-series row with no filter or sort order, so the list follows the
     * provider's row order.
     */
    public static ArrayList<ScheduleSeriesItem> getScheduledSeriesItems() {
        ArrayList<ScheduleSeriesItem> scheduledSeriesItems = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = TvApplication.context().getContentResolver().query(
                    TvContract.ScheduledSeries.CONTENT_URI,
                    null,
                    null,
                    null,
                    null,
                    null);
            if (cursor == null || !cursor.moveToFirst()) {
                return scheduledSeriesItems;
            }
            do {
                ScheduleSeriesItem seriesItem = ScheduleSeriesItem.fromCursor(cursor);
                if (seriesItem != null) {
                    scheduledSeriesItems.add(seriesItem);
                }
            } while (cursor.moveToNext());
        } catch (Exception e) {
            return scheduledSeriesItems;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return scheduledSeriesItems;
    }

    /**
     * Matches the title with LIKE and converts only the first matching row. Returns null when
     * nothing matches or the query throws.
     */
    public static ScheduleSeriesItem getScheduledSeriesItem(String title) {
        ScheduleSeriesItem seriesItem = null;
        Cursor cursor = null;
        try {
            cursor = TvApplication.context().getContentResolver().query(
                    TvContract.ScheduledSeries.CONTENT_URI,
                    null,
                    "title LIKE ?",
                    new String[]{title},
                    null,
                    null);
            if (cursor == null || !cursor.moveToFirst()) {
                return seriesItem;
            }
            return ScheduleSeriesItem.fromCursor(cursor);
        } catch (Exception e) {
            return seriesItem;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Finds a series row by title or creates one, and returns its row id, or -1 when an insert
     * gives no URI.
     */
    public static long createSeriesIfNotExist(long channelId, String title, boolean recordAll, boolean updateIfExist) {
        Cursor cursor = null;
        // -1 means no row was found. The catch also resets it to -1, so a failed lookup falls
        // through to the insert branch.
        long seriesId = -1;
        try {
            cursor = TvApplication.context().getContentResolver().query(
                    TvContract.ScheduledSeries.CONTENT_URI,
                    null,
                    "title LIKE ?",
                    new String[]{title},
                    null);
            // Only the first matching row is used if several titles match the LIKE pattern.
            if (cursor != null && cursor.moveToFirst()) {
                seriesId = cursor.getInt(cursor.getColumnIndex("_id"));
            }
        } catch (Exception e) {
            seriesId = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        ContentValues values = new ContentValues();
        // When a row with this title exists, its id is returned; with updateIfExist set, its
        // channel_id and record_all change first. Only a new title is inserted.
        if (seriesId != -1 && !updateIfExist) {
            return seriesId;
        } else if (seriesId != -1) {
            values.put("channel_id", channelId);
            values.put("record_all", recordAll ? 1 : 0);
            TvApplication.context().getContentResolver().update(
                    TvContract.buildScheduledSeriesUri(seriesId),
                    values,
                    null,
                    null);
            return seriesId;
        } else {
            values.put("channel_id", channelId);
            values.put("title", title);
            values.put("record_all", recordAll ? 1 : 0);
            // Exceptions from this insert, and from the update above, are not caught here.
            Uri uri = TvApplication.context().getContentResolver().insert(
                    TvContract.ScheduledSeries.CONTENT_URI,
                    values);
            if (uri != null) {
                // The new row id is parsed from the URI the provider returned.
                return LegacyChannelsContentProvider.parseUriId(uri);
            } else {
                return -1;
            }
        }
    }

    /**
     * Sets record_all to 1 or 0 on the series row. Exceptions are not caught.
     */
    public static void updateScheduleSeriesRecordAllState(long seriesId, boolean recordAll) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("record_all", recordAll ? 1 : 0);
        TvApplication.context().getContentResolver().update(
                TvContract.buildScheduledSeriesUri(seriesId),
                contentValues,
                null,
                null
        );
    }

    /**
     * Reads one series row by its id. Returns null when the row is missing or the query throws.
     */
    public static ScheduleSeriesItem getScheduleSeriesItem(long rowID) {
        ScheduleSeriesItem series = null;
        Cursor cursor = null;
        try {
            cursor = TvApplication.context().getContentResolver().query(
                    TvContract.buildScheduledSeriesUri(rowID),
                    null,
                    null,
                    null,
                    null);
            if (cursor == null || !cursor.moveToFirst()) {
                return series;
            }
            series = ScheduleSeriesItem.fromCursor(cursor);
        } catch (Exception e) {
            return series;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return series;
    }

    /**
     * Removal here is soft: the row stays but gets removed_episode = 1. That hides it from the
     * queries in this class that filter on removed_episode != 1: the untitled
     * getScheduledForRecordPrograms, getTotalScheduledDays, getDvrDpgInfoForProgram,
     * getScheduledItemsSimple, getClosestSchedule and getSeriesItems.
     */
    public static void markScheduledEpisodeAsRemoved(ScheduleRecordItem item) {
        markScheduledEpisodeAsRemoved(item.getUri());
    }

    public static void markScheduledEpisodeAsRemoved(Uri episodeUri) {
        changeEpisodeScheduleState(episodeUri, false);
    }

    public static void restoreRemovedEpisode(ScheduleRecordItem item) {
        restoreRemovedEpisode(item.getUri());
    }

    /**
     * Sets removed_episode back to 0, so the row shows up again in the filtered queries.
     */
    public static void restoreRemovedEpisode(Uri episodeUri) {
        changeEpisodeScheduleState(episodeUri, true);
    }

    private static void changeEpisodeScheduleState(Uri episodeUri, boolean scheduleState) {
        try {
            ContentValues values = new ContentValues();
            // scheduleState true means the episode stays scheduled, so it maps to 0 (not removed)
            // and false maps to 1. Errors are printed and swallowed, unlike the hard deletes in
            // this class.
            values.put("removed_episode", scheduleState ? 0 : 1);
            TvApplication.context().getContentResolver().update(
                    episodeUri,
                    values,
                    null,
                    null
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeRecordedItem(RecordedProgram item) {
        removeRecordedItem(item.getUri());
    }

    /**
     * Deletes the recorded-program row at the URI. Exceptions are not caught.
     */
    public static void removeRecordedItem(Uri uri) {
        TvApplication.context().getContentResolver().delete(
                uri,
                null,
                null
        );
    }

    /**
     * Builds one card per series title. First come recorded series, created with the flag true.
     * Then come titles that have in-progress or future non-removed scheduled episodes but no
     * recording yet, created with false. The titles set prevents a title from getting two cards.
     * The list holds recorded titles alphabetically, followed by scheduled-only titles
     * alphabetically.
     */
    public static ArrayList<SeriesDvrCardItem> getSeriesItems() {
        ArrayList<SeriesDvrCardItem> items = new ArrayList<>();
        Cursor cursor = null;
        HashSet<String> titles = new HashSet<>();
        try {
            cursor = TvApplication.context().getContentResolver().query(
                    TvContract.RecordedPrograms.CONTENT_URI,
                    SeriesDvrCardItem.getProjection(),
                    "episode_display_number IS NOT NULL AND season_display_number IS NOT NULL AND title  IS NOT NULL GROUP BY title",
                    null,
                    "title"
            );
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    SeriesDvrCardItem cardItem = SeriesDvrCardItem.fromCursor(cursor, true);
                    if (cardItem != null) {
                        titles.add(cardItem.getTitle());
                        items.add(cardItem);
                    }
                } while (cursor.moveToNext());
            }
            // The first cursor must be closed here because the variable is reassigned below. The
            // finally block only closes whatever cursor the variable refers to last.
            if (cursor != null) {
                cursor.close();
            }

            cursor = TvApplication.context().getContentResolver().query(
                    TvContract.ScheduledPrograms.CONTENT_URI,
                    SeriesDvrCardItem.getProjection(),
                    "episode_number IS NOT NULL AND season_number IS NOT NULL AND end_record_time >= " + System.currentTimeMillis() + " AND removed_episode != 1 AND title IS NOT NULL GROUP BY title",
                    null,
                    "title"
            );
            if (cursor == null || !cursor.moveToFirst()) {
                // An empty second query still returns the recorded-series cards collected in the
                // first pass.
                return items;
            }
            do {
                SeriesDvrCardItem cardItem = SeriesDvrCardItem.fromCursor(cursor, false);
                if (cardItem != null && !titles.contains(cardItem.getTitle())) {
                    items.add(cardItem);
                }
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Lists recorded episodes of one title, ordered by season display number, then episode display
     * number. Rows missing either number are left out.
     */
    public static ArrayList<RecordedProgram> getRecordedSeries(String title) {
        ArrayList<RecordedProgram> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = TvApplication.context().getContentResolver().query(
                    TvContract.RecordedPrograms.CONTENT_URI,
                    null,
                    "title LIKE ? AND season_display_number IS NOT NULL AND episode_display_number IS NOT NULL",
                    new String[]{title},
                    "season_display_number,episode_display_number",
                    null
            );
            if (cursor == null || !cursor.moveToFirst()) {
                return items;
            }
            do {
                RecordedProgram recordedProgram = RecordedProgram.fromCursor(cursor);
                if (recordedProgram != null) {
                    items.add(recordedProgram);
                }
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * All three values are matched with LIKE, so season "1" does not match a stored "01". Only the
     * first matching row is converted.
     */
    public static RecordedProgram getRecordedEpisodeWithParams(String name, String season, String episode) {
        RecordedProgram program = null;
        Cursor cursor = null;
        try {
            cursor = TvApplication.context().getContentResolver().query(
                    TvContract.RecordedPrograms.CONTENT_URI,
                    null,
                    "title LIKE ? AND season_display_number LIKE ? AND episode_display_number LIKE ?",
                    new String[]{name, season, episode},
                    null,
                    null
            );
            if (cursor == null || !cursor.moveToFirst()) {
                return program;
            }
            program = RecordedProgram.fromCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return program;
    }

    /**
     * The schedule counterpart of the recorded lookup, using season_number and episode_number.
     * There is no removed or time filter, so removed and past schedules can be returned.
     */
    public static ScheduleRecordItem getScheduledEpisodeWithParams(String name, String season, String episode) {
        ScheduleRecordItem item = null;
        Cursor cursor = null;
        try {
            cursor = TvApplication.context().getContentResolver().query(
                    TvContract.ScheduledPrograms.CONTENT_URI,
                    null,
                    "title LIKE ? AND season_number LIKE ? AND episode_number LIKE ?",
                    new String[]{name, season, episode},
                    null,
                    null
            );
            if (cursor == null || !cursor.moveToFirst()) {
                return item;
            }
            item = ScheduleRecordItem.fromCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    public static ArrayList<Long> getAvailableChannelIdsForProgram(String title) {
        ArrayList<Long> channels = new ArrayList<>();
        Cursor cursor = null;
        Uri.Builder builder = new Uri.Builder();
        // The selection is null while one selection argument is passed. The only placeholder is
        // inside the title_group_by parameter text, which also carries the grouping and ordering,
        // so the result holds one channel id per channel in ascending order.
        builder.scheme(ContentResolver.SCHEME_CONTENT)
                .authority(TvContract.getAuthority())
                .appendPath("program")
                .appendQueryParameter("title_group_by", " ? GROUP BY channel_id ORDER BY channel_id");
        try {
            cursor = TvApplication.context().getContentResolver().query(
                    builder.build(),
                    SeriesSettingChannel.getProjectionForProgramsTable(),
                    null,
                    new String[]{title},
                    null
            );
            if (cursor == null || !cursor.moveToFirst()) {
                return channels;
            }
            do {
                // Reads the channel_id column by name through DvrUtils.getLong.
                channels.add(DvrUtils.getLong(cursor, "channel_id"));
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return channels;
    }

    /**
     * Reads one channel row with the series-setting projection. Returns null when the row is
     * missing or the query throws.
     */
    public static SeriesSettingChannel getChannelForId(long id) {
        SeriesSettingChannel channel = null;
        Cursor cursor = null;
        try {
            cursor = TvApplication.context().getContentResolver().query(
                    TvContract.buildChannelUri(id),
                    SeriesSettingChannel.getProjection(),
                    null,
                    null,
                    null
            );
            if (cursor == null || !cursor.moveToFirst()) {
                return channel;
            }
            channel = SeriesSettingChannel.fromCursor(cursor);
        } catch (Exception e) {
            return channel;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return channel;
    }

    /**
     * Deletes every scheduled episode row of the title (both numbers set), whether past, future,
     * removed or active. Schedules without episode and season numbers are kept. Exceptions are not
     * caught.
     */
    public static void removeSchedulesForProgram(String title) {
        TvApplication.context().getContentResolver().delete(
                TvContract.ScheduledPrograms.CONTENT_URI,
                "title LIKE ? AND episode_number IS NOT NULL AND season_number IS NOT NULL",
                new String[]{title}
        );
    }

    /**
     * Returns the series' scheduled episodes whose state has moved above the initial 0 set at
     * insert, through updateScheduledProgramState.
     */
    public static ArrayList<ScheduleRecordItem> getScheduledForRecordProgramsNowRecordingFor(String seriesTitle) {
        ArrayList<ScheduleRecordItem> scheduledForRecordPrograms = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = TvApplication.context().getContentResolver().query(
                    TvContract.ScheduledPrograms.CONTENT_URI,
                    null,
                    "title LIKE ? AND episode_number IS NOT NULL AND season_number IS NOT NULL AND state > 0",
                    new String[]{seriesTitle},
                    null);
            if (cursor == null || cursor.getCount() == 0) {
                return scheduledForRecordPrograms;
            }
            cursor.moveToFirst();

            do {
                ScheduleRecordItem scheduleRecordItem = ScheduleRecordItem.fromCursor(cursor);
                if (scheduleRecordItem != null) {
                    scheduledForRecordPrograms.add(scheduleRecordItem);
                }
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return scheduledForRecordPrograms;
    }

    /**
     * Groups a series' schedules as season number, then episode number, then item. Rows S1E1, S1E2
     * and S2E1 give {"1": {"1", "2"}, "2": {"1"}}. A null season or episode number becomes a null
     * key. A repeated season and episode pair keeps the later row.
     */
    public static HashMap<String, HashMap<String, ScheduleRecordItem>> getScheduledForRecordPrograms(long seriesId) {
        Cursor cursor = null;
        HashMap<String, HashMap<String, ScheduleRecordItem>> scheduledProgramsBySeriesId = new HashMap<>();
        try {
            cursor = TvApplication.context().getContentResolver().query(
                    TvContract.ScheduledPrograms.CONTENT_URI,
                    null,
                    "series_id= ?",
                    new String[]{String.valueOf(seriesId)},
                    null);
            if (cursor == null || cursor.getCount() == 0) {
                return scheduledProgramsBySeriesId;
            }
            cursor.moveToFirst();

            do {
                ScheduleRecordItem scheduleRecordItem = ScheduleRecordItem.fromCursor(cursor);
                if (scheduleRecordItem != null) {
                    String seasonNumber = scheduleRecordItem.getSeasonNumber();
                    String episodeNumber = scheduleRecordItem.getEpisodeNumber();
                    HashMap<String, ScheduleRecordItem> scheduleRecordItemForSeason;
                    // The inner map for the season is fetched or created. The put below both
                    // registers a new inner map and re-stores an existing one.
                    if (scheduledProgramsBySeriesId.containsKey(seasonNumber)) {
                        scheduleRecordItemForSeason = scheduledProgramsBySeriesId.get(seasonNumber);
                    } else {
                        scheduleRecordItemForSeason = new HashMap<>();
                    }
                    scheduleRecordItemForSeason.put(episodeNumber, scheduleRecordItem);
                    scheduledProgramsBySeriesId.put(seasonNumber, scheduleRecordItemForSeason);
                }
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return scheduledProgramsBySeriesId;
    }

    public static ArrayList<EPGEvent> getAllProgramsForScheduleSeriesItem(ScheduleSeriesItem seriesItem) {
        ArrayList<EPGEvent> programs = new ArrayList<>();
        try {
            // Builds a raw clause that is passed as the custom_query parameter. The title is
            // wrapped in double quotes with each embedded quote doubled, so Say "Hi" becomes "Say
            // ""Hi""". String.valueOf turns a null title into "null". A channel id of -1 means all
            // channels, otherwise the clause is limited to that channel.
            String query = "title LIKE " + "\"" + String.valueOf(seriesItem.getTitle()).replace("\"", "\"\"") + "\"" + (seriesItem.getChannelId() == -1 ? "" : " AND channel_id=" + seriesItem.getChannelId()) + " ORDER BY season_display_number, episode_display_number, channel_id";
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(TvContract.getAuthority())
                    .appendPath("program")
                    .appendQueryParameter("custom_query", query);
            // Try-with-resources closes the cursor. moveToNext starts from before the first row,
            // so an empty cursor needs no count check.
            try (Cursor cursor = TvApplication.context().getContentResolver().query(builder.build(), null, null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    // A failure while converting a row ends the loop, and the programs gathered so
                    // far are returned.
                    programs.add(EPGEvent.fromProgram(TvApplication.getInstance().getTvContractUtils().createProgramFromCursor(cursor)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return programs;
    }

    /**
     * Returns every schedule row with no filter or sort, including removed and past ones.
     */
    public static ArrayList<ScheduleRecordItem> getAllScheduledItems() {
        Cursor cursor = null;
        ArrayList<ScheduleRecordItem> scheduled = new ArrayList<>();
        try {
            cursor = TvApplication.context().getContentResolver().query(
                    TvContract.ScheduledPrograms.CONTENT_URI,
                    null,
                    null,
                    null,
                    null);
            if (cursor == null || cursor.getCount() == 0) {
                return scheduled;
            }
            cursor.moveToFirst();

            do {
                ScheduleRecordItem scheduleRecordItem = ScheduleRecordItem.fromCursor(cursor);
                if (scheduleRecordItem != null) {
                    scheduled.add(scheduleRecordItem);
                }
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return scheduled;
    }

    /**
     * Writes only the item's changed values to its own URI. Exceptions are not caught.
     */
    public static void updateScheduledProgram(ScheduleRecordItem recordItem) {
        TvApplication.context().getContentResolver().update(
                recordItem.getUri(),
                recordItem.getChangedValues(),
                null,
                null
        );
    }

    /**
     * Reads one recorded program by URI. Returns null when the row is missing or the query throws.
     */
    public static RecordedProgram getRecordedProgram(Uri uri) {
        RecordedProgram program = null;
        Cursor cursor = null;
        try {
            cursor = TvApplication.context().getContentResolver().query(
                    uri,
                    null,
                    null,
                    null,
                    null,
                    null
            );
            if (cursor == null || !cursor.moveToFirst()) {
                return program;
            }
            program = RecordedProgram.fromCursor(cursor);
        } catch (Exception e) {
            return program;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return program;
    }

    /**
     * Returns the non-removed schedule with the smallest start_record_time. The LIMIT is placed in
     * the sort-order string. There is no time filter, so the result can be a schedule that has
     * already started or ended.
     */
    public static ScheduleSimpleItem getClosestSchedule() {
        ScheduleSimpleItem simpleItem = null;
        Cursor cursor = null;
        try {
            cursor = TvApplication.context().getContentResolver().query(
                    TvContract.ScheduledPrograms.CONTENT_URI,
                    ScheduleSimpleItem.buildProjection(),
                    "removed_episode!=?",
                    new String[]{"1"},
                    "start_record_time ASC LIMIT 1"
            );
            if (cursor == null || !cursor.moveToFirst()) {
                return simpleItem;
            }
            simpleItem = ScheduleSimpleItem.fromCursor(cursor);
        } catch (Exception e) {
            return simpleItem;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return simpleItem;
    }

    public static ArrayList<String> getRecordedProgramsGenres() {
        ArrayList<String> genres = new ArrayList<>();
        Uri.Builder builder = new Uri.Builder();
        // The custom_query text makes the provider return each distinct non-null genre once, in
        // alphabetical order.
        builder.scheme(ContentResolver.SCHEME_CONTENT)
                .authority(TvContract.getAuthority())
                .appendPath("recorded_program")
                .appendQueryParameter("custom_query",
                        "canonical_genre IS NOT NULL GROUP BY canonical_genre ORDER BY canonical_genre");
        Cursor cursor = null;
        try {
            cursor = TvApplication.context().getContentResolver().query(
                    builder.build(),
                    getGenresProjection(),
                    null,
                    null,
                    null);
            if (cursor == null || !cursor.moveToFirst()) {
                return genres;
            }
            do {
                // Only the genre column is read. The COUNT column in the projection is not used
                // here.
                String genre = DvrUtils.getString(cursor, "canonical_genre");
                if (genre != null) {
                    genres.add(genre);
                }
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return genres;
    }

    /**
     * Builds a two-column projection. COUNT(*) is computed per group under the alias "count", next
     * to the genre value.
     */
    private static String[] getGenresProjection() {
        ArrayList<String> projection = new ArrayList<>();
        projection.add("COUNT(*) as count");
        projection.add("canonical_genre");
        return projection.toArray(new String[projection.size()]);
    }

}
