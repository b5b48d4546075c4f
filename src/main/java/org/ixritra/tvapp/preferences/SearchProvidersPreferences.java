/*
 * Persists one timestamp for search providers in the default preferences inherited from
 * TvPreferences; reading it returns -1 until setLastUpdatedAt has stored a value.
 */
package org.ixritra.tvapp.preferences;

import android.content.Context;

public class SearchProvidersPreferences extends TvPreferences {

    private final static String PREF_KEY_LAST_UPDATED_AT = "pref.sps_last_updated_at";

    public static synchronized long getLastUpdatedAt(Context context) {
        return getSharedPreferences(context).getLong(PREF_KEY_LAST_UPDATED_AT, -1);
    }

    public static synchronized void setLastUpdatedAt(Context context, long value) {
        getSharedPreferences(context).edit()
                .putLong(PREF_KEY_LAST_UPDATED_AT, value)
                .apply();
    }
}
