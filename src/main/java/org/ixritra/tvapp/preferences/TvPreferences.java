/*
 * Static, class-synchronized accessors over the app's default SharedPreferences for TV settings:
 * voice recognition language, parental controls and PIN, favorites filter, D-pad and channel
 * editor options, search provider choice, playlist hash, the promo channel cache and the
 * recommendations channel. Each setter writes with apply(), so the value is visible to the next
 * read at once and is saved to disk asynchronously. The setters for parental controls, the search
 * lock and the PIN take a fromUser flag. Only when that flag is true do they also publish an
 * EngineEvent through IxriTra, so programmatic updates stay local. The promo channel is kept as
 * Gson JSON and read back into a PromoChannelResponse.
 */
package org.ixritra.tvapp.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Locale;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.api.event.EngineEvent;
import org.ixritra.sdk.preferences.CommonPreferences;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.main.PromoChannelResponse;

public class TvPreferences extends CommonPreferences {
    private static final String TAG = "AS/TvPreferences";

    private static final String PREF_KEY_PROMO_CHANNEL = "pref.promo_channel";
    private static final String PREF_KEY_PROMO_CHANNEL_LAST_UPDATED_AT = "pref.promo_channel_last_updated_at";
    private static final String PREF_KEY_VOICE_RECOGNITION_LANGUAGE = "pref.voice_recognition_language";
    private static final String PREF_KEY_PARENTAL_CONTROLS_ENABLED = "pref.parental_controls_enabled";
    private static final String PREF_KEY_FAVORITES_FILTER_ENABLED = "pref.favorites_filter_enabled";
    private static final String PREF_KEY_PIN = "pin";
    private static final String PREF_KEY_CURRENT_SEARCH_PROVIDER = "pref.current_search_provider";
    private static final String PREF_KEY_DPAD_NOTIFICATION_READ = "pref.dpad_notification_read";
    private static final String PREF_KEY_DISABLE_PIN_UNTIL = "pref.disable_pin_until";
    private static final String PREF_KEY_PLAYLIST_HASH = "pref.playlist_hash";

    /**
     * Public so that other code can use the same keys that getReverseDpadNavigation and
     * getChannelEditorAutoplay read.
     */
    public final static String PREF_KEY_REVERSE_DPAD_NAVIGATION = "reverse_dpad_navigation";
    public final static String PREF_KEY_CHANNEL_EDITOR_AUTOPLAY = "tv_channel_editor_autoplay";

    private static final String PREF_KEY_RECOMMENDATIONS_CHANNEL_ID = "tv_recommended_channel_id";
    private static final String PREF_KEY_LOCK_SEARCH_WHEN_PARENTAL_CONTROLS_ENABLED = "tv_lock_search_when_parental_controls_enabled";

    /**
     * Subclasses may declare their own static getSharedPreferences, but static calls bind at
     * compile time. Every accessor declared in this class therefore uses the default preferences
     * file, even when it is called through a subclass.
     */
    protected static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized String getVoiceRecognitionLanguage(Context context) {
        String lang = getSharedPreferences(context).getString(PREF_KEY_VOICE_RECOGNITION_LANGUAGE, null);
        // An unset or empty value falls back to the language code of the current default locale,
        // for example "en", so callers never get null.
        if(TextUtils.isEmpty(lang))
            lang = Locale.getDefault().getLanguage();
        return lang;
    }

    public static synchronized void setVoiceRecognitionLanguage(Context context, String lang) {
        getSharedPreferences(context).edit()
                .putString(PREF_KEY_VOICE_RECOGNITION_LANGUAGE, lang)
                .apply();
    }

    public static synchronized boolean getParentalControlsEnabled(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_KEY_PARENTAL_CONTROLS_ENABLED, false);
    }

    public static synchronized void setParentalControlsEnabled(Context context, boolean enabled, boolean fromUser) {
        getSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_PARENTAL_CONTROLS_ENABLED, enabled)
                .apply();
        // The local write happens first, and the event carries the new value as the string "true"
        // or "false".
        if(fromUser) {
            IxriTra.publishEngineEvent(EngineEvent.updateUserPreference("parental_controls_enabled", String.valueOf(enabled)));
        }
    }

    public static synchronized boolean getLockSearchWhenParentalControlsEnabled(Context context) {
        // Unlike the other flags here, this one defaults to true, so search counts as locked when
        // the key was never written.
        return getSharedPreferences(context).getBoolean(PREF_KEY_LOCK_SEARCH_WHEN_PARENTAL_CONTROLS_ENABLED, true);
    }

    public static synchronized void setLockSearchWhenParentalControlsEnabled(Context context, boolean enabled, boolean fromUser) {
        getSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_LOCK_SEARCH_WHEN_PARENTAL_CONTROLS_ENABLED, enabled)
                .apply();
        if(fromUser) {
            IxriTra.publishEngineEvent(EngineEvent.updateUserPreference("parental_controls_lock_search", String.valueOf(enabled)));
        }
    }

    public static synchronized boolean getFavoritesFilterEnabled(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_KEY_FAVORITES_FILTER_ENABLED, false);
    }

    public static synchronized void setFavoritesFilterEnabled(Context context, boolean enabled) {
        getSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_FAVORITES_FILTER_ENABLED, enabled)
                .apply();
    }

    public static synchronized boolean getDpadNotificationRead(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_KEY_DPAD_NOTIFICATION_READ, false);
    }

    public static synchronized void setDpadNotificationRead(Context context, boolean value) {
        getSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_DPAD_NOTIFICATION_READ, value)
                .apply();
    }

    public static synchronized long getDisablePinUntil(Context context) {
        // Returns 0 when nothing was stored; otherwise it returns the milliseconds value passed to
        // setDisablePinUntil.
        return getSharedPreferences(context).getLong(PREF_KEY_DISABLE_PIN_UNTIL, 0);
    }

    public static synchronized void setDisablePinUntil(Context context, long timeMillis) {
        getSharedPreferences(context).edit()
                .putLong(PREF_KEY_DISABLE_PIN_UNTIL, timeMillis)
                .apply();
    }

    public static long getValidPinTimeout() {
        // 60 * 1000 = 60,000 milliseconds, one minute; the long literal keeps the product in long
        // arithmetic.
        return 60 * 1000L;
    }

    public static synchronized String getPlaylistHash(Context context) {
        // Returns null until setPlaylistHash has stored a value.
        return getSharedPreferences(context).getString(PREF_KEY_PLAYLIST_HASH, null);
    }

    public static synchronized void setPlaylistHash(Context context, String hash) {
        getSharedPreferences(context).edit()
                .putString(PREF_KEY_PLAYLIST_HASH, hash)
                .apply();
    }

    /**
     * The stored value is the int passed as providerIndex; getCurrentSearchProviderId returns -1
     * when none has been chosen.
     */
    public static synchronized void setCurrentSearchProviderId(Context context, int providerIndex) {
        getSharedPreferences(context).edit()
                .putInt(PREF_KEY_CURRENT_SEARCH_PROVIDER, providerIndex)
                .apply();
    }

    public static synchronized int getCurrentSearchProviderId(Context context) {
        return getSharedPreferences(context).getInt(PREF_KEY_CURRENT_SEARCH_PROVIDER, -1);
    }

    public static synchronized void setPin(Context context, String pin, boolean fromUser) {
        getSharedPreferences(context).edit()
                .putString(PREF_KEY_PIN, pin)
                .apply();
        // Only user-made changes are published, and the PIN string itself is the event's value.
        if(fromUser)
            IxriTra.publishEngineEvent(EngineEvent.updateUserPreference("parental_controls_pin", pin));
    }

    public static synchronized String getPin(Context context) {
        // An empty string, not null, means no PIN has been set.
        return getSharedPreferences(context).getString(PREF_KEY_PIN, "");
    }

    public static synchronized PromoChannelResponse getPromoChannel(Context context) {
        String json = getSharedPreferences(context).getString(PREF_KEY_PROMO_CHANNEL, null);
        // A missing or empty entry yields null without invoking Gson.
        if(TextUtils.isEmpty(json))
            return null;
        try {
            Gson gson = new Gson();
            return gson.fromJson(json, PromoChannelResponse.class);
        }
        catch(Throwable e) {
            Logger.e(TAG, "failed to read promo channel from prefs", e);
            return null;
        }
    }

    public static synchronized void setPromoChannel(Context context, PromoChannelResponse promoChannel) {
        Gson gson = new Gson();
        // Gson writes a null promoChannel as the text "null", and getPromoChannel parses that back
        // to null.
        String json = gson.toJson(promoChannel);
        getSharedPreferences(context).edit()
                .putString(PREF_KEY_PROMO_CHANNEL, json)
                .apply();
    }

    public static synchronized long getPromoChannelLastUpdatedAt(Context context) {
        // -1 means the promo channel timestamp was never saved.
        return getSharedPreferences(context).getLong(PREF_KEY_PROMO_CHANNEL_LAST_UPDATED_AT, -1);
    }

    public static synchronized void setPromoChannelLastUpdatedAt(Context context, long value) {
        getSharedPreferences(context).edit()
                .putLong(PREF_KEY_PROMO_CHANNEL_LAST_UPDATED_AT, value)
                .apply();
    }

    public static synchronized boolean getReverseDpadNavigation(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_KEY_REVERSE_DPAD_NAVIGATION, false);
    }

    public static synchronized long getRecommendationsChannelId(Context context) {
        // -1 is returned when no recommendations channel ID has been stored.
        return getSharedPreferences(context).getLong(PREF_KEY_RECOMMENDATIONS_CHANNEL_ID, -1);
    }

    public static synchronized void setRecommendationsChannelId(Context context, long value) {
        getSharedPreferences(context).edit()
                .putLong(PREF_KEY_RECOMMENDATIONS_CHANNEL_ID, value)
                .apply();
    }

    public static synchronized boolean getChannelEditorAutoplay(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_KEY_CHANNEL_EDITOR_AUTOPLAY, false);
    }

    /**
     * Writes the same key that getReverseDpadNavigation reads; unlike the parental control
     * setters, it publishes no EngineEvent.
     */
    public static synchronized void setReverseDpadNavigation(Context context, boolean enabled, boolean fromUser) {
        getSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_REVERSE_DPAD_NAVIGATION, enabled)
                .apply();
    }

    public static synchronized void setChannelEditorAutoplay(Context context, boolean enabled, boolean fromUser) {
        getSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_CHANNEL_EDITOR_AUTOPLAY, enabled)
                .apply();
    }
}
