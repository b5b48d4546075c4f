/*
 * Tests the legacy channels content provider through a ContentResolver, the way other apps would
 * reach it. Each test registers the provider with Robolectric under TvContract's authority and
 * inserts two rows. It then checks reads and updates both by URI and by SQL selection.
 */
package org.ixritra.tvapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.ixritra.tvapp.model.TvContract;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LegacyChannelsContentProviderTest {
    @Test
    public void recordedProgramIsReadBackByItsUriAndBySelection() {
        // Registering under the authority routes the resolver's calls for TvContract URIs to this
        // provider; each test does it again because Robolectric resets the environment between
        // tests.
        Robolectric.setupContentProvider(LegacyChannelsContentProvider.class, TvContract.getAuthority());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", "Evening news");
        values.put("recording_data_uri", "file:///rec-1");
        // The returned URI names the new row and is kept to query that row alone.
        Uri uri = resolver.insert(TvContract.RecordedPrograms.CONTENT_URI, values);
        values.put("title", "Late film");
        // The same ContentValues is reused with only the title changed, so both rows share the
        // recording URI.
        resolver.insert(TvContract.RecordedPrograms.CONTENT_URI, values);

        // Querying by the row URI must give exactly one row, not both inserted ones.
        try(Cursor byId = resolver.query(uri, null, null, null, null)) {
            assertTrue(byId.moveToFirst());
            assertEquals(1, byId.getCount());
            assertEquals("Evening news", byId.getString(byId.getColumnIndex("title")));
        }
        // The pattern '%film' matches 'Late film' but not 'Evening news', so the count is 1.
        try(Cursor all = resolver.query(TvContract.RecordedPrograms.CONTENT_URI, null, "title LIKE ?", new String[] {"%film"}, null)) {
            assertEquals(1, all.getCount());
        }
    }

    @Test
    public void anUpdateOfTheProgramsChangesOnlyTheSelectedRows() {
        Robolectric.setupContentProvider(LegacyChannelsContentProvider.class, TvContract.getAuthority());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The programs table is reached by a URI built from the authority and the
        // PROGRAMS_TABLE_NAME constant rather than a contract CONTENT_URI.
        Uri programs = Uri.parse("content://" + TvContract.getAuthority() + "/" + LegacyChannelsContentProvider.PROGRAMS_TABLE_NAME);
        ContentValues values = new ContentValues();
        values.put("title", "Evening news");
        resolver.insert(programs, values);
        values.put("title", "Late film");
        resolver.insert(programs, values);

        values.put("title", "Night film");
        // Only 'Late film' matches the selection, so one row changes; the query after it shows
        // that 'Evening news' still has its old title.
        assertEquals(1, resolver.update(programs, values, "title = ?", new String[] {"Late film"}));
        try(Cursor news = resolver.query(programs, null, "title = ?", new String[] {"Evening news"}, null)) {
            assertEquals(1, news.getCount());
        }
    }
}
