/*
 * Holds user preferences that Gson converts to and from JSON, keeping most values as strings.
 * Boolean-like settings are stored as text and parsed on read, with empty text meaning unset, and
 * set() assigns a public field by name.
 */
package org.ixritra.sdk.controller.api.response;

import android.text.TextUtils;

import com.google.gson.Gson;

import org.ixritra.sdk.utils.Logger;

public class UserPreferences {
    private static final String TAG = "AS/UserPreferences";

    // Preferred EPG languages
    public String[] preferred_epg_languages;

    // Preferred EPG countries
    public String[] preferred_epg_countries;

    // UI language
    public String ui_language;

    /**
     * These settings are kept as strings; the getters below treat null or empty text as unset and
     * otherwise parse it.
     */
    public String parental_controls_pin;
    public String parental_controls_enabled;
    public String parental_controls_lock_search;
    public String reverse_dpad_navigation;
    public String channel_editor_autoplay;

    public UserPreferences(){}

    /**
     * Builds a fresh Gson for each call and fills the public fields from their matching JSON keys.
     */
    public static UserPreferences fromJson(String json) {
        return new Gson().fromJson(json, UserPreferences.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return this.toJson();
    }

    /**
     * Wraps the serialized preferences under a top-level key, giving for example {"preferences":
     * {"ui_language":"en"}}.
     */
    public String toJsonObject() {
        return "{\"preferences\": " + this.toJson() + "}";
    }

    // Sets a public field by its name via reflection
    public void set(String name, String value) {
        try {
            // getField only finds public fields, and the value is always a String, so naming a
            // String[] field such as preferred_epg_languages fails and lands in the catch.
            getClass().getField(name).set(this, value);
        }
        catch(Exception e) {
            // Every failure, including a wrong field type, is logged and ignored, leaving the
            // object unchanged.
            Logger.e(TAG, "trying to set unknown field: name=" + name);
        }
    }

    public String[] getPreferredEpgLanguages() {
        return preferred_epg_languages;
    }

    public String[] getPreferredEpgCountries() {
        return preferred_epg_countries;
    }

    public String getUiLanguage() {
        return TextUtils.isEmpty(ui_language) ? null : ui_language;
    }

    public String getParentalControlsPin() {
        return TextUtils.isEmpty(parental_controls_pin) ? null : parental_controls_pin;
    }

    public Boolean getParentalControlsEnabled() {
        // Boolean.valueOf gives true for "TRUE" and false for "yes"; empty text gives null rather
        // than false.
        return TextUtils.isEmpty(parental_controls_enabled) ? null : Boolean.valueOf(parental_controls_enabled);
    }

    public Boolean getParentalControlsLockSearch() {
        return TextUtils.isEmpty(parental_controls_lock_search) ? null : Boolean.valueOf(parental_controls_lock_search);
    }

    public Boolean getReverseDpadNavigation() {
        return TextUtils.isEmpty(reverse_dpad_navigation) ? null : Boolean.valueOf(reverse_dpad_navigation);
    }

    public Boolean getChannelEditorAutoplay() {
        return TextUtils.isEmpty(channel_editor_autoplay) ? null : Boolean.valueOf(channel_editor_autoplay);
    }
}
