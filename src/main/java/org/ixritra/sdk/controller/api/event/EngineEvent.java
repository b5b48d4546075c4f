/*
 * Represents a named engine event with an optional string-to-string parameter map. Parameters come
 * either from a ready map or from a flat JSON object text that the constructor parses into the
 * map. Typed getters read those parameters back, and the whole event can be turned into JSON and
 * back with Gson, which uses the instance fields as keys. needBroadcast decides, by name alone,
 * whether an event should go beyond the engine's lifecycle handling.
 */
package org.ixritra.sdk.controller.api.event;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.ixritra.sdk.controller.api.response.UserPreferences;
import org.ixritra.sdk.utils.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class EngineEvent {
    private final static String TAG = "AS/EngineEvent";

    /**
     * Event name values; these are the strings stored in mName and compared in needBroadcast.
     */
    public final static String PLAYLIST_LOADED = "playlist-loaded";
    public final static String ENGINE_STARTED = "engine-started";
    public final static String ENGINE_STOPPED = "engine-stopped";
    public final static String ENGINE_STARTING = "engine-starting";
    public final static String ENGINE_UNPACKING = "engine-unpacking";
    public final static String ENGINE_FAILED = "engine-failed";
    public final static String USER_PREFERENCES_CHANGED = "user-preferences-changed";
    public final static String UPDATE_USER_PREFERENCE = "update-user-preference";
    public final static String START_STREAM = "start-stream";
    public final static String BACKGROUND_SEARCH_FINISHED = "background-search-finished";
    public final static String PLAYLIST_UPDATED = "playlist-updated";
    public final static String PLAYLIST_ITEM_UPDATED = "playlist-item-updated";
    public static final String SEARCH_BY_INFOHASHES_FINISHED = "search-by-infohashes-finished";
    public static final String GOT_MEDIA_GROUP_SEARCH_RESULTS = "got-media-group-search-results";
    public static final String RESTART_PLAYER = "restart-player";
    public static final String NO_MORE_STREAMS = "no-more-streams";
    public static final String EPG_UPDATED = "epg-updated";
    public static final String SHOW_EXTERNAL_PLAYER_DENIED_NOTIFICATION = "show-external-player-denied-notification";
    public final static String AUTH_UPDATED = "auth-updated";
    public final static String SETTINGS_UPDATED = "settings-updated";

    private final String mName;
    private final String mCaller;
    /**
     * Null when an event has no parameters; every getter checks for null before reading it.
     */
    private Map<String, String> mParams;

    public static EngineEvent playlistLoaded() {
        return new EngineEvent(PLAYLIST_LOADED, null, null);
    }

    public static EngineEvent engineUnpacking() {
        return new EngineEvent(ENGINE_UNPACKING, null, null);
    }

    public static EngineEvent engineStarting() {
        return new EngineEvent(ENGINE_STARTING, null, null);
    }

    public static EngineEvent engineStarted() {
        return new EngineEvent(ENGINE_STARTED, null, null);
    }

    public static EngineEvent engineStopped() {
        return new EngineEvent(ENGINE_STOPPED, null, null);
    }

    /**
     * prefs must be non-null; its JSON text becomes the parameter map through the constructor's
     * parsing path.
     */
    public static EngineEvent userPreferencesChanged(UserPreferences prefs) {
        return new EngineEvent(USER_PREFERENCES_CHANGED, null, prefs.toJsonObject());
    }

    /**
     * Passes the map directly with null JSON, so the parsing branch is skipped and the map is kept
     * as given.
     */
    public static EngineEvent updateUserPreference(String name, String value) {
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("value", value);
        return new EngineEvent(UPDATE_USER_PREFERENCE, null, null, params);
    }

    public EngineEvent(String name, String caller, String paramsJson) {
        this(name, caller, paramsJson, null);
    }

    /**
     * When paramsJson is non-null, the parsed result replaces any params map passed in.
     */
    public EngineEvent(String name, String caller, String paramsJson, Map<String, String> params) {
        mName = name;
        mCaller = caller;
        mParams = params;

        if(paramsJson != null) {
            // Parse PAYLOAD.
            try {
                // The map is created before parsing, so on a JSONException the event keeps
                // whatever keys were stored before the failure, or an empty map if the text was
                // not valid JSON.
                mParams = new HashMap<>();
                JSONObject obj = new JSONObject(paramsJson);
                Iterator<String> iter = obj.keys();
                String key;
                while (iter.hasNext()) {
                    key = iter.next();
                    mParams.put(key, obj.getString(key));
                }
            } catch (JSONException e) {
                Logger.e(TAG, "failed to parse event params", e);
            }
        }
    }

    public String getName() {
        return mName;
    }

    public String getString(String name) {
        if(mParams == null) {
            return null;
        }

        return mParams.get(name);
    }

    /**
     * Returns defaultValue when there are no params or the key is absent; for example "42" gives
     * 42, while a non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    public int getInteger(String name, int defaultValue) {
        if(mParams == null) {
            return defaultValue;
        }

        String value = mParams.get(name);
        if(value != null) {
            return Integer.parseInt(value);
        }
        else {
            return defaultValue;
        }
    }

    /**
     * The named parameter is itself JSON text decoded into type T; if the key is missing the
     * string is null and Gson returns null.
     */
    public <T> T getObject(String name, TypeToken<T> type) {
        String json = getString(name);
        Gson gson = new Gson();
        return gson.fromJson(json, type.getType());
    }

    /**
     * Gson skips static fields, so the output holds only mName, mCaller and mParams, with those
     * field names as keys; fromJson expects the same shape.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static EngineEvent fromJson(String s) {
        Gson gson = new Gson();
        return gson.fromJson(s, EngineEvent.class);
    }

    /**
     * False for a null name and for the starting, started and stopped lifecycle events; every
     * other name, including unpacking and failed, returns true.
     */
    public boolean needBroadcast() {
        return mName != null
                && !mName.equals(ENGINE_STARTING)
                && !mName.equals(ENGINE_STARTED)
                && !mName.equals(ENGINE_STOPPED);
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "EngineEvent<name=%s>", mName);
    }
}
