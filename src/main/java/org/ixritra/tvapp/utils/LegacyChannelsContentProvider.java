/*
 * Serves channel, program, recorded, scheduled-program and scheduled-series rows from one SQLite
 * database through the ContentProvider interface, plus a search-suggestion query over programs.
 * Each call maps its URI to a table with the UriMatcher built in onCreate. getUriQuery then turns
 * the URI's query parameters and trailing numeric id into a SQL WHERE fragment that is ANDed with
 * the caller's selection. Inserts, updates and deletes on scheduled programs notify DvrScheduler;
 * inside applyBatch those notifications are queued on the batch thread and sent only after the
 * transaction has ended.
 */
package org.ixritra.tvapp.utils;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ixritra.tvapp.dvr.DvrScheduler;
import org.ixritra.tvapp.epg.Utils;
import org.ixritra.tvapp.model.TvContract;

/**
 * Legacy content provider backed by the old Tv channel database. Queries are disabled.
 */
public class LegacyChannelsContentProvider extends ContentProvider {
	private static final String TAG = "ChannelsContentProvider";
	public static final String CHANNELS_TABLE_NAME = "channel";
	public static final String PROGRAMS_TABLE_NAME = "program";
	public static final String RECORD_PROGRAMS_TABLE_NAME = "recorded_program";
	public static final String SCHEDULED_PROGRAM_TABLE_NAME = "scheduled_program";
	public static final String SCHEDULED_SERIES_TABLE_NAME = "scheduled_series";

	/**
	 * Match codes that uriMatcher returns for each registered path; getTableName and the scheduler
	 * checks switch on them.
	 */
	public static final int CHANNELS = 1;
	public static final int PROGRAMS = 2;
	private static final int SEARCH_SUGGEST = 3;
	public static final int RECORDS = 4;
	public static final int SCHEDULED = 5;
	public static final int SCHEDULED_SERIES = 6;

	/**
	 * Change kinds passed with a URI to DvrScheduler.notifyItemChanged: insert, update and delete
	 * respectively.
	 */
	public static final int T_INSERT = 1;
	public static final int T_UPDATE = 2;
	public static final int T_DELETE = 3;

	private DBHelper dbHelper;
	// Projection map used to select columns from the database
	private static final HashMap<String, String> sColumnMap = buildColumnMap();

	// Uri matcher
	private UriMatcher uriMatcher;

	// Query builder
	private SQLiteQueryBuilder sVideosContainingQueryBuilder;

	// The thread running applyBatch, null outside a batch.
	private Thread mBatchThread;
	/**
	 * Scheduler notifications queued while a batch runs on mBatchThread; applyBatch sends them
	 * after the transaction ends. If the batch throws, they are never sent and the next startBatch
	 * clears them.
	 */
	private final List<Pair<Uri, Integer>> mBatchScheduledChanges = new ArrayList<>();
	private List<Long> mBatchAddedChannels = new ArrayList<>();
	private List<Long> mBatchUpdatedChannels = new ArrayList<>();
	private List<Long> mBatchDeletedChannels = new ArrayList<>();

	/**
	 * Opens the database file named after the channel table at schema version 1; onCreate runs
	 * only when that file does not yet exist.
	 */
	public class DBHelper extends SQLiteOpenHelper {
		public static final String DB_NAME = CHANNELS_TABLE_NAME;

		public DBHelper(Context context) {
			super(context, DB_NAME, null, 1);
		}

		/**
		 * Every statement uses IF NOT EXISTS, so rerunning it leaves existing tables alone. Start
		 * and end times are declared text in the program table but integer in recorded_program, so
		 * SQLite gives those columns different affinities. suggest_content_type defaults to the
		 * quoted DEFAULT_MIME_TYPE literal.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Channel
			db.execSQL("create table if not exists '" + CHANNELS_TABLE_NAME + "' ("
					+ "_id integer unique primary key autoincrement,"
					+ "original_network_id integer,"
					+ "canonical_genre text,"
					+ "description text,"
					+ "display_name text,"
					+ "display_number text,"
					+ "input_id text,"
					+ "internal_provider_data text,"
					+ "browsable integer,"
					+ "is_favorite integer,"
					+ "locked integer"
					+ ");");

			// Program
			db.execSQL("create table if not exists '" + PROGRAMS_TABLE_NAME + "' ("
					+ "_id integer unique primary key autoincrement,"
					+ "canonical_genre text,"
					+ "channel_id integer,"
					+ "content_rating text,"
					+ "end_time_utc_millis text,"
					+ "episode_display_number text,"
					+ "episode_title text,"
					+ "internal_provider_data text,"
					+ "long_description text,"
					+ "poster_art_uri text,"
					+ "season_display_number text,"
					+ "season_title text,"
					+ "short_description text,"
					+ "start_time_utc_millis text,"
					+ "thumbnail_uri text,"
					+ "title text,"
					+ "suggest_content_type text DEFAULT (" + DEFAULT_MIME_TYPE + "),"
					+ "type text"
					+ ");");

			// Indexes the program columns that getUriQuery produces from the channel and
			// start_time parameters.
			db.execSQL("CREATE INDEX IF NOT EXISTS idx_program_channel_id ON "
					+ PROGRAMS_TABLE_NAME + " (channel_id)");
			db.execSQL("CREATE INDEX IF NOT EXISTS idx_program_start_time_utc_millis ON "
					+ PROGRAMS_TABLE_NAME + " (start_time_utc_millis)");

			// Recorded programs
			db.execSQL("create table if not exists '" + RECORD_PROGRAMS_TABLE_NAME + "' ("
					+ "_id integer unique primary key autoincrement,"
					+ "canonical_genre text,"
					+ "channel_id integer,"
					+ "content_rating text,"
					+ "end_time_utc_millis integer,"
					+ "episode_display_number text,"
					+ "episode_title text,"
					+ "internal_provider_data text,"
					+ "long_description text,"
					+ "poster_art_uri text,"
					+ "recording_data_uri text,"
					+ "recording_data_bytes integer,"
					+ "recording_duration_millis integer,"
					+ "recording_expire_time_utc_millis integer,"
					+ "searchable integer,"
					+ "season_display_number text,"
					+ "season_title text,"
					+ "short_description text,"
					+ "start_time_utc_millis integer,"
					+ "thumbnail_uri text,"
					+ "playback_time integer,"
					+ "title text"
					+ ");");

			// Scheduled dvr programs
			db.execSQL("create table if not exists '" + SCHEDULED_PROGRAM_TABLE_NAME + "' ("
					+ "_id integer unique primary key autoincrement,"
					+ "channel_id integer,"
					+ "program_id integer,"
					+ "title text,"
					+ "season_number text,"
					+ "season_title text,"
					+ "episode_number text,"
					+ "episode_title text,"
					+ "is_series integer,"
					+ "series_id integer,"
					+ "art_uri text,"
					+ "identifier text,"
					+ "state integer,"
					+ "removed_episode integer,"
					+ "start_record_time integer,"
					+ "end_record_time integer"
					+ ");");

			// Scheduled dvr series
			db.execSQL("create table if not exists '" + SCHEDULED_SERIES_TABLE_NAME + "' ("
					+ "_id integer unique primary key autoincrement,"
					+ "channel_id integer,"
					+ "title text,"
					+ "record_all integer"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Registers each table both bare and with one extra path segment; that segment is what parseId
	 * reads as a row id, so channel and channel/7 both map to CHANNELS. The database itself is not
	 * opened here, only on the first getReadableDatabase or getWritableDatabase call.
	 */
	@Override
	public boolean onCreate() {
		final Context context = getContext();
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		// Add uris to match for channels
		uriMatcher.addURI(TvContract.getAuthority(context), CHANNELS_TABLE_NAME, CHANNELS);
		uriMatcher.addURI(TvContract.getAuthority(context), CHANNELS_TABLE_NAME + "/*", CHANNELS);

		// Add uris to match for programs
		uriMatcher.addURI(TvContract.getAuthority(context), PROGRAMS_TABLE_NAME, PROGRAMS);
		uriMatcher.addURI(TvContract.getAuthority(context), PROGRAMS_TABLE_NAME + "/*", PROGRAMS);

		// Add uris to match for record programs
		uriMatcher.addURI(TvContract.getAuthority(context), RECORD_PROGRAMS_TABLE_NAME, RECORDS);
		uriMatcher.addURI(
				TvContract.getAuthority(context), RECORD_PROGRAMS_TABLE_NAME + "/*", RECORDS);

		// Add uris to match for scheduling programs
		uriMatcher.addURI(
				TvContract.getAuthority(context), SCHEDULED_PROGRAM_TABLE_NAME, SCHEDULED);
		uriMatcher.addURI(
				TvContract.getAuthority(context), SCHEDULED_PROGRAM_TABLE_NAME + "/*", SCHEDULED);

		// Add uris to match for scheduling series
		uriMatcher.addURI(
				TvContract.getAuthority(context), SCHEDULED_SERIES_TABLE_NAME, SCHEDULED_SERIES);
		uriMatcher.addURI(
				TvContract.getAuthority(context), SCHEDULED_SERIES_TABLE_NAME + "/*",
				SCHEDULED_SERIES);

		// Add uris to match for search suggestions
		uriMatcher.addURI(
				TvContract.getAuthority(context), "search/search_suggest_query",
				SEARCH_SUGGEST);
		uriMatcher.addURI(
				TvContract.getAuthority(context), "search/search_suggest_query/*",
				SEARCH_SUGGEST);

		// Because a projection map is set and getSuggestions passes a null projection, the builder
		// selects every mapped expression, giving suggestion cursors the aliased columns from
		// buildColumnMap.
		sVideosContainingQueryBuilder = new SQLiteQueryBuilder();
		sVideosContainingQueryBuilder.setTables(PROGRAMS_TABLE_NAME);
		sVideosContainingQueryBuilder.setProjectionMap(sColumnMap);
		dbHelper = new DBHelper(context);
		return true;
	}

	/**
	 * Returns null for an unmatched URI. Search URIs take the term from the first selection
	 * argument, else from the last path segment. A bare search/search_suggest_query URI with no
	 * arguments therefore searches for the text search_suggest_query.
	 */
	@Override
	public Cursor query(
			Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final String tableName = getTableName(uri);
		if (tableName == null) {
			return null;
		}
		if (getUriType(uri) == SEARCH_SUGGEST) {
			return getSuggestions(selectionArgs != null && selectionArgs.length > 0
					? selectionArgs[0] : uri.getLastPathSegment());
		}

		// The uri's query (and row id) narrows the given selection, as in delete.
		final String uriQuery = getUriQuery(uri);
		// Example: program?channel=5 with selection title=? becomes channel_id=5 AND (title=?). An
		// empty result is passed as null, so the query has no WHERE clause.
		if (!TextUtils.isEmpty(selection)) {
			if (!TextUtils.isEmpty(uriQuery)) {
				selection = uriQuery + " AND (" + selection + ")";
			}
		} else {
			selection = uriQuery;
		}
		return dbHelper.getReadableDatabase().query(tableName, projection,
				TextUtils.isEmpty(selection) ? null : selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * Throws NumberFormatException when there is no last segment or it is not a long; getUriQuery
	 * takes that to mean the URI carries no row id.
	 */
	private long parseId(Uri uri) {
		final String lastPathSegment = uri.getLastPathSegment();
		if (lastPathSegment == null) {
			throw new NumberFormatException();
		}
		return Long.parseLong(lastPathSegment);
	}

	/**
	 * Builds the WHERE fragment by plain text replacement, so values are inlined rather than
	 * bound, and the order of the replacements matters. Renaming channel to channel_id also turns
	 * an existing channel_id into channel_id_id until a later step collapses it. favorites_only is
	 * dropped only when preceded by &. browsable=false becomes a clause matching 0 or 1.
	 * custom_query= is stripped, so its value passes through as raw SQL.
	 */
	private String getUriQuery(Uri uri) {
		String query = uri.getQuery();
		if (query == null) { query = ""; }

		// Add row id into query
		try {
			// A numeric last path segment is appended as _id=N, joined with & so the later & to
			// AND rewrite covers it; a non-numeric segment such as a table name adds nothing.
			String column = "_id";
			long rowId = parseId(uri);
			String values = column + "=" + rowId;
			if (!query.isEmpty()) {
				query += "&" + values;
			} else {
				query = values;
			}

		} catch (NumberFormatException ignored) {}

		// replace ex. canonical_genre=SPORTS = canonical_genre LIKE '%SPORTS%'
		if (query.contains("canonical_genre")) {
			// Replaces every =value occurrence of the canonical_genre value, which also rewrites
			// any other parameter that has the same value.
			query = query.replace("=" + uri.getQueryParameter("canonical_genre"),
					" LIKE '%" + uri.getQueryParameter("canonical_genre") + "%'");
		}
		// TV app hacks
		query = query.replace("&favorites_only=true", "")
				.replace("&favorites_only=false", "")
				.replace("channel", "channel_id")
				.replace("input=", "input_id=")
				.replace("&", " AND ")
				.replace("%2F", "/")
				.replace("browsable_only", "browsable")
				.replace("browsable=false", "(browsable=1 OR browsable=0)")
				.replace("browsable=true", "browsable=1")
				.replace("canonical_genre", "canonical_genre")
				.replace("end_time", "end_time_utc_millis")
				.replace("start_time", "start_time_utc_millis")
				.replace("channel_id_id", "channel_id")
				.replace("title_group_by=", "title LIKE ")
				.replace("custom_query=", "");

		// Runs after input= was renamed to input_id=, so it checks the new name but looks up the
		// original input parameter; input=abc ends as input_id LIKE '%abc%'.
		if (query.contains("input_id")) {
			query = query.replace("=" + uri.getQueryParameter("input"),
					" LIKE '%" + uri.getQueryParameter("input") + "%'");
		}

		// Example: channel/7?browsable_only=true first gains &_id=7. Then & becomes AND,
		// browsable_only becomes browsable and browsable=true becomes browsable=1, giving
		// browsable=1 AND _id=7.
		return query;
	}

	/**
	 * Returns -1 instead of throwing when parsing the last segment raises NumberFormatException.
	 */
	public static long parseUriId(Uri uri) {
		long id = -1;
		try { id = ContentUris.parseId(uri); }
		catch (NumberFormatException ignored) {}
		return id;
	}

	/**
	 * Wraps the id as a one-element selection-args array, or returns null when the id is -1,
	 * including a URI whose id really is -1.
	 */
	public static String[] parseUriIdArgs(Uri uri) {
		long id = -1;
		try { id = ContentUris.parseId(uri); }
		catch (Exception e) { e.printStackTrace(); }
		return id == -1 ? null : new String[] {String.valueOf(id)};
	}

	/**
	 * Returns null for an unmatched URI or when SQLite reports failure with -1. Otherwise the row
	 * id is appended to the given URI, so channel becomes channel/12, and scheduled-program
	 * inserts notify the scheduler with that id URI.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final String tableName = getTableName(uri);
		if (tableName == null) {
			return null;
		}
		final long rowId = dbHelper.getWritableDatabase().insert(tableName, null, values);
		if (rowId == -1) {
			return null;
		}
		Uri uriId = ContentUris.withAppendedId(uri, rowId);
		// Notify scheduler
		if (getUriType(uri) == SCHEDULED) {
			notifyScheduler(uriId, T_INSERT);
		}
		return uriId;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		final String tableName = getTableName(uri);
		if (tableName == null) {
			return 0;
		}

		final String uriQuery = getUriQuery(uri);

		int count;
		final int uriType = getUriType(uri);
		// Joins as in query. When both the selection and the uri query are empty, the delete runs
		// without a WHERE clause and removes every row of the table.
		if (!TextUtils.isEmpty(selection)) {
			// concat uri query with given selection
			if (!TextUtils.isEmpty(uriQuery)) {
				selection = uriQuery + " AND (" + selection + ")";
			}
		} else  {
			// if no selection support only uri query
			selection = uriQuery;
		}
		count = db.delete(tableName, selection, selectionArgs);
		// Notify scheduler
		if (count > 0) {
			if (uriType == SCHEDULED) {
				notifyScheduler(uri, T_DELETE);
			}
		}
		return count;
	}

	@Override
	public int update(
			Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		final String tableName = getTableName(uri);
		final String uriQuery = getUriQuery(uri);

		// concat uri query with passed selection predicate
		final int uriType = getUriType(uri);
		// For recorded, scheduled and series URIs, the caller's selection is appended without
		// parentheses. It is left untouched when Utils.isNullOrEmpty treats the uri query as
		// empty. Other URIs join as in query.
		if (uriType == RECORDS || uriType == SCHEDULED || uriType == SCHEDULED_SERIES) {
			if (!Utils.isNullOrEmpty(uriQuery)) {
				selection = uriQuery + (selection == null ? "" : (" AND " + selection));
			}
		} else if (TextUtils.isEmpty(selection)) {
			// if no selection use only the uri query
			selection = uriQuery;
		} else if (!TextUtils.isEmpty(uriQuery)) {
			selection = uriQuery + " AND (" + selection + ")";
		}
		int count =  db.update(tableName, values, selection, selectionArgs);
		// Notify scheduler
		if (count > 0) {
			if (uriType == SCHEDULED) {
				notifyScheduler(uri, T_UPDATE);
			}
		}

		return count;
	}

	// Perform all or none insert/remove operations
	@Override
	public synchronized ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// super.applyBatch runs each operation through this provider's insert, update and delete
		// on the calling thread, so notifyScheduler sees mBatchThread and queues instead of
		// notifying. synchronized keeps two batches from sharing the batch fields at once.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentProviderResult[] results = null;
		startBatch();
		try {
			db.beginTransaction();
			results = super.applyBatch(operations);
			// If any operation throws, this is skipped and endTransaction rolls the whole batch
			// back; stopBatch still runs in the finally block.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			stopBatch();
		}
		// Notifications go out only after endTransaction, so the scheduler reads committed rows;
		// this loop is skipped when the batch threw.
		for (Pair<Uri, Integer> change : mBatchScheduledChanges) {
			DvrScheduler.getInstance().notifyItemChanged(change.first, change.second);
		}
		mBatchScheduledChanges.clear();
		return results;
	}

	// Start batch operation
	private void startBatch() {
		mBatchThread = Thread.currentThread();
		mBatchScheduledChanges.clear();
		mBatchAddedChannels.clear();
		mBatchUpdatedChannels.clear();
		mBatchDeletedChannels.clear();
	}

	// Complete batch operation
	private void stopBatch() {
		// Leaves mBatchScheduledChanges intact because applyBatch flushes it after this call.
		mBatchThread = null;
		mBatchAddedChannels.clear();
		mBatchUpdatedChannels.clear();
		mBatchDeletedChannels.clear();
	}

	private void notifyScheduler(Uri uri, int type) {
		// Calls from any thread other than the batch thread notify at once, even while a batch is
		// running.
		if (mBatchThread == Thread.currentThread()) {
			mBatchScheduledChanges.add(new Pair<>(uri, type));
		} else {
			DvrScheduler.getInstance().notifyItemChanged(uri, type);
		}
	}

	private String getTableName(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case CHANNELS:
				return CHANNELS_TABLE_NAME;
			case PROGRAMS:
				return PROGRAMS_TABLE_NAME;
			case RECORDS:
				return RECORD_PROGRAMS_TABLE_NAME;
			case SCHEDULED:
				return SCHEDULED_PROGRAM_TABLE_NAME;
			case SCHEDULED_SERIES:
				return SCHEDULED_SERIES_TABLE_NAME;
			// Search URIs map to the program table so that query's null check lets them through
			// before it branches to getSuggestions.
			case SEARCH_SUGGEST:
				return PROGRAMS_TABLE_NAME;
			default:
				return null;
		}
	}

	/**
	 * Returns the match code, or UriMatcher.NO_MATCH (-1) for an unregistered URI.
	 */
	private int getUriType(Uri uri) {
		return uriMatcher.match(uri);
	}

	/**
	 * Reports no MIME type for any URI.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Keys are the column names a suggestion cursor exposes, and values are the SQL expressions
	 * behind them. For example, suggest_duration is end minus start time, so 5000 and 8000 give
	 * 3000.
	 */
	private static HashMap<String, String> buildColumnMap() {
		HashMap<String, String> map = new HashMap<>();
		map.put("suggest_text_1", "title AS suggest_text_1");
		map.put("suggest_text_2", "short_description AS suggest_text_2");
		map.put("bg_image_url", "poster_art_uri AS bg_image_url");
		map.put("suggest_result_card_image",
				"poster_art_uri AS suggest_result_card_image");
		map.put("suggest_content_type",
				"suggest_content_type AS suggest_content_type");
		map.put("suggest_rating_score", "content_rating AS suggest_rating_score");
		map.put("suggest_production_year",
				"start_time_utc_millis AS suggest_production_year");
		map.put("suggest_duration",
				"end_time_utc_millis - start_time_utc_millis AS suggest_duration");
		map.put("suggest_intent_data_id", "channel_id AS suggest_intent_data_id");
		map.put("suggest_shortcut_id", "_id AS suggest_shortcut_id");
		return map;
	}

	/**
	 * Lowercases the term and binds it five times as %term%, so News matches any program whose
	 * title, descriptions, genre or episode title contains news. A null term throws in
	 * toLowerCase.
	 */
	private Cursor getSuggestions(String query) {
		query = query.toLowerCase();
		return sVideosContainingQueryBuilder.query(
				dbHelper.getReadableDatabase(),
				null,
				"title LIKE ? " +
						"OR long_description LIKE ? " +
						"OR short_description LIKE ? " +
						"OR canonical_genre LIKE ? " +
						"OR episode_title LIKE ?",
				new String[]{"%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%"},
				null,
				null,
				null);
	}
	/**
	 * The single quotes make this a SQL string literal inside the program table's DEFAULT clause.
	 */
	private static final String DEFAULT_MIME_TYPE = "'video/mp4'";

	private static final String MIME_TYPE = "suggest_content_type";
}
