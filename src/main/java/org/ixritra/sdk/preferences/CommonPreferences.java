/*
 * Reads and writes typed settings in the Context's default SharedPreferences, reaching them
 * through getCommonPreferences. The key constants name the stored values, and each getter supplies
 * its own fallback, such as "auto" for both output formats and false for debug info. The remote
 * engine list is stored as one JSON string and rebuilt item by item into RemoteEngineState
 * objects. An integer counter records AceCast use, and updateAceCastUsage and isFirstAceCastUsage
 * share it.
 */
package org.ixritra.sdk.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import org.ixritra.sdk.state.RemoteEngineState;
import org.ixritra.sdk.utils.Logger;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The settings shared by the app's parts (the names of IxriTraSettings), kept in the app's
 * default preferences file.
 */
public class CommonPreferences {
    private static final String TAG = "AS/CommonPreferences";

    public final static String PREF_KEY_LANGUAGE = "language";
    public final static String PREF_KEY_SHOW_DEBUG_INFO = "enable_verbose_mode";
    public final static String PREF_KEY_OUTPUT_FORMAT_LIVE = "output_format_live";
    public final static String PREF_KEY_OUTPUT_FORMAT_VOD = "output_format_vod";
    public final static String PREF_KEY_VOD_ENGINE = "vod_engine";
    /**
     * A JSON array of RemoteEngineState objects.
     */
    public final static String PREF_KEY_REMOTE_ENGINE_LIST = "remote_engine_list";
    private final static String PREF_KEY_ACECAST_USAGE_COUNT = "acecast_usage_count";

    /**
     * Every accessor in this class goes through here, so changing the file returned moves all of
     * these settings together.
     */
    static SharedPreferences getCommonPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String name, String defaultValue) {
        return getCommonPreferences(context).getString(name, defaultValue);
    }

    public static boolean getBoolean(Context context, String name, boolean defaultValue) {
        return getCommonPreferences(context).getBoolean(name, defaultValue);
    }

    public static boolean showDebugInfo(Context context) {
        return getBoolean(context, PREF_KEY_SHOW_DEBUG_INFO, false);
    }

    /**
     * The UI language chosen in the settings, else the device's.
     */
    public static String getCurrentLanguage(Context context) {
        String lang = getString(context, PREF_KEY_LANGUAGE, null);
        // An empty stored value counts as unset as well, so clearing the setting to "" also yields
        // the device language code, for example "en".
        return TextUtils.isEmpty(lang) ? Locale.getDefault().getLanguage() : lang;
    }

    public static String getLiveOutputFormat(Context context) {
        // Unset live and VOD formats both fall back to "auto".
        return getString(context, PREF_KEY_OUTPUT_FORMAT_LIVE, "auto");
    }

    public static String getVodOutputFormat(Context context) {
        return getString(context, PREF_KEY_OUTPUT_FORMAT_VOD, "auto");
    }

    /**
     * "ixritra" or "torrserver", the default of the vod_engine setting.
     */
    public static String getVodEngine(Context context) {
        return getString(context, PREF_KEY_VOD_ENGINE, "torrserver");
    }

    /**
     * An unreadable list is logged and counts as empty.
     */
    public static List<RemoteEngineState> getRemoteEngineList(Context context) {
        List<RemoteEngineState> list = new ArrayList<>();
        String json = getString(context, PREF_KEY_REMOTE_ENGINE_LIST, null);
        // With no stored value the result is an empty, modifiable list, not null.
        if(json == null) {
            return list;
        }
        // Entries parsed before a JSONException stay in the list, so a non-object at index 2 still
        // returns items 0 and 1.
        try {
            JSONArray items = new JSONArray(json);
            for(int i = 0; i < items.length(); i++) {
                // Each element is turned back into JSON text and handed to the Kotlin companion's
                // fromJson.
                list.add(RemoteEngineState.Companion.fromJson(items.getJSONObject(i).toString()));
            }
        }
        catch(JSONException e) {
            Logger.e(TAG, "failed to parse remote engine list", e);
        }
        return list;
    }

    public static boolean isFirstAceCastUsage(Context context) {
        // A missing counter reads as 0, so this stays true until updateAceCastUsage has run once.
        return getCommonPreferences(context).getInt(PREF_KEY_ACECAST_USAGE_COUNT, 0) == 0;
    }

    public static void updateAceCastUsage(Context context) {
        SharedPreferences prefs = getCommonPreferences(context);
        // Adds one to the stored count, starting from 0 when unset. apply() updates the in-memory
        // copy at once and writes to disk later, so an isFirstAceCastUsage call right after
        // already returns false.
        prefs.edit().putInt(PREF_KEY_ACECAST_USAGE_COUNT, prefs.getInt(PREF_KEY_ACECAST_USAGE_COUNT, 0) + 1).apply();
    }
}
