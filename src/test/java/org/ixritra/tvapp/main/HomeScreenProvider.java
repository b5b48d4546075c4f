/*
 * Keeps the rows of every table in one list, each row tagged with the first path segment of the
 * URI it was inserted through and a numbered "_id". insert, query, update and delete all find rows
 * through rows(uri), so the same matching rules hold for every operation. Selections, their
 * arguments and sort orders are ignored, and getType gives null.
 */
package org.ixritra.tvapp.main;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The system's TV provider, where the home screen reads the app's channels and programs: rows of
 * each table kept in memory, found by id or by the channel query parameter.
 */
public class HomeScreenProvider extends ContentProvider {
    /**
     * One list shared by every table, package-private so tests in this package can look at it
     * directly.
     */
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // The id is the list size plus one, so the first row gets 1 and the second gets 2.
        row.put("_id", rows.size() + 1L);
        row.put("table", uri.getPathSegments().get(0));
        rows.add(row);
        // The returned URI ends in the same number that was put in the row's "_id".
        return ContentUris.withAppendedId(uri, rows.size());
    }

    List<ContentValues> rows(Uri uri) {
        List<ContentValues> found = new ArrayList<>();
        for(ContentValues row: rows) {
            // The table must equal the first path segment. A second segment is read as the id. A
            // "channel" parameter must equal the row's channel_id as a string, so
            // "programs?channel=3" returns every program row with channel_id 3.
            if(row.getAsString("table").equals(uri.getPathSegments().get(0))
                    && (uri.getPathSegments().size() < 2 || row.getAsLong("_id") == ContentUris.parseId(uri))
                    && (uri.getQueryParameter("channel") == null || uri.getQueryParameter("channel").equals(row.getAsString("channel_id")))) {
                found.add(row);
            }
        }
        return found;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Columns follow the projection, and a column a row lacks comes out as null.
        MatrixCursor cursor = new MatrixCursor(projection);
        for(ContentValues row: rows(uri)) {
            Object[] values = new Object[projection.length];
            for(int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> found = rows(uri);
        for(ContentValues row: found) {
            // The new values are merged into each matching row, replacing keys the row already
            // has.
            row.putAll(values);
        }
        return found.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The matching rows are collected first and then removed, and their count is returned.
        List<ContentValues> found = rows(uri);
        rows.removeAll(found);
        return found.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
