/*
 * Stores a small set of app state (recent channel IDs as a JSON list, the last watched channel and
 * two flags) in a private preferences file named "SHARED_PREFS" instead of the default preferences
 * used by TvPreferences. Every accessor is static and synchronized on the class. Each writer uses
 * apply(), so the value is visible to the next read at once and is saved to disk asynchronously.
 * Readers fall back to fixed defaults when a key was never written.
 */
package org.ixritra.tvapp.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LegacyPreferences extends TvPreferences {
    private static final String PREF_KEY_INTRO_SHOWN = "intro_shown";
    private static final String PREF_KEY_SHOW_SEARCH_BADGE = "show_search_badge";

    /**
     * Hides TvPreferences.getSharedPreferences. Static calls bind at compile time, so only methods
     * declared in this class reach the "SHARED_PREFS" file; inherited TvPreferences accessors keep
     * using the default preferences.
     */
    protected static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);
    }

    private static final String PREFS_NAME = "SHARED_PREFS";
    private static final String PREF_KEY_LAST_WATCHED_CHANNEL_ID = "last_watched_channel_id";
    private static final String PREF_KEY_SHARED_CHANNELS_RECENTS = "channel_recents";

    public static synchronized void saveRecentChannels(Context context, List<Long> channelIds) {
        String s = null;
        // A null list leaves s null, and putString with null removes the key, so a later
        // getRecentChannels returns an empty list.
        if(channelIds != null) {
            Gson gson = new Gson();
            s = gson.toJson(channelIds);
        }
        getSharedPreferences(context).edit()
                .putString(PREF_KEY_SHARED_CHANNELS_RECENTS, s)
                .apply();
    }

    public static synchronized List<Long> getRecentChannels(Context context) {
        List<Long> channelIds = new ArrayList<Long>();

        SharedPreferences prefs = getSharedPreferences(context);
        String json = prefs.getString(PREF_KEY_SHARED_CHANNELS_RECENTS, null);

        if(json == null)
            return channelIds;

        // On malformed JSON the exception is swallowed, and the empty list created above is
        // returned.
        try {
            Gson gson = new Gson();
            // The TypeToken keeps the element type, so JSON numbers such as [12,7] come back as
            // Long values rather than Double.
            Type listType = new TypeToken<List<Long>>(){}.getType();
            channelIds = gson.fromJson(json, listType);
        } catch (Exception e) {
        }

        return channelIds;
    }

    public static synchronized void setLastWatchedChannelId(Context context, long channelId) {
        getSharedPreferences(context).edit()
                .putLong(PREF_KEY_LAST_WATCHED_CHANNEL_ID, channelId)
                .apply();
    }

    public static synchronized long getLastWatchedChannelId(Context context) {
        // -1 means no channel has been saved yet.
        return getSharedPreferences(context).getLong(PREF_KEY_LAST_WATCHED_CHANNEL_ID, -1);
    }

    public static synchronized void setIntroShown(Context context, boolean value) {
        getSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_INTRO_SHOWN, value)
                .apply();
    }

    public static synchronized boolean isIntroShown(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_KEY_INTRO_SHOWN, false);
    }

    public static synchronized void setShowSearchBadge(Context context, boolean value) {
        getSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_SHOW_SEARCH_BADGE, value)
                .apply();
    }

    public static synchronized boolean getShowSearchBadge(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_KEY_SHOW_SEARCH_BADGE, false);
    }
}
