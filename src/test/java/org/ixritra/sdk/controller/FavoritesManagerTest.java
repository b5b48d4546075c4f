/*
 * Tests that favourites and playback history match content by its infohash whatever form the link
 * takes, and that favourites persist across manager instances. Each check uses a new manager built
 * on the same context, so what it sees is what was saved.
 */
package org.ixritra.sdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.ixritra.sdk.model.FavoriteItem;
import org.ixritra.sdk.model.PlaybackHistoryItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesManagerTest {
    private static final String HASH = "0123456789abcdef0123456789abcdef01234567";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void favouriteIsFoundUnderEveryFormOfItsLinkAndSurvivesARestart() {
        // Stored with the hash upper-cased in an ixritra: link, then found below through a
        // lower-cased getstream URL.
        new FavoritesManager(context).add(new FavoriteItem("News", "ixritra:?infohash=" + HASH.toUpperCase(), 1L));

        FavoritesManager reloaded = new FavoritesManager(context);
        assertTrue(reloaded.exists("http://127.0.0.1:6878/ace/getstream?infohash=" + HASH));
        assertEquals(1, reloaded.getAll().getItems().size());

        // Removing by yet another form of the link removes the same entry.
        reloaded.remove("ixritra:?infohash=" + HASH);
        assertFalse(new FavoritesManager(context).exists("ixritra:?infohash=" + HASH));
    }

    @Test
    public void historyKeysAContentIdGivenAsHostOrParameterAlike() {
        PlaybackHistoryManager history = new PlaybackHistoryManager(context);
        history.add(new PlaybackHistoryItem("Film", "ixritra://" + HASH, 1L));

        assertTrue(history.exists("ixritra:?content_id=" + HASH));
        // A hash with some of its characters changed is not matched.
        assertFalse(history.exists("ixritra:?content_id=" + HASH.replace('0', '9')));
    }
}
