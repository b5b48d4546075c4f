/*
 * Stores the player choice as JSON text in the app-private "resolver" SharedPreferences file,
 * under three keys: the current selection, the last player picked by the user, and a separate
 * premium selection. Saves serialize with SelectedPlayer.toJson and loads parse with
 * SelectedPlayer.fromJson. A value that is missing or fails to parse is logged and read back as
 * null. Every public method is static and synchronized on the class, so callers on different
 * threads run one at a time. Writes use apply, so they show in memory at once and reach disk
 * later.
 */
package org.ixritra.sdk.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.ixritra.sdk.SelectedPlayer;
import org.ixritra.sdk.controller.api.IxriTraPreferences;
import org.ixritra.sdk.utils.Logger;
import org.json.JSONException;

public class ResolverPreferences extends CommonPreferences {
    private static final String TAG = "As/ResolverPreferences";

    /*
     * Shared preferences file name
     */
    private static final String PREFS_NAME = "resolver";

    public final static String PREF_KEY_SELECTED_PLAYER = "selected_player";
    public final static String PREF_KEY_LAST_SELECTED_PLAYER = "last_selected_player";
    public final static String PREF_KEY_PREMIUM_SELECTED_PLAYER = "premium_selected_player";

    /**
     * Mode 0 is Context.MODE_PRIVATE, so only this app can read the file; every read and write in
     * this class goes through it.
     */
    protected static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, 0);
    }

    public static synchronized void updateAppSettings(Context context, IxriTraPreferences prefs) {
        // Copies the stored JSON text without parsing it, so null is passed on when no player is
        // saved.
        prefs.putString(PREF_KEY_SELECTED_PLAYER, getSelectedPlayerRaw(context));
    }

    protected static String getSelectedPlayerRaw(Context context) {
        return getSharedPreferences(context).getString(PREF_KEY_SELECTED_PLAYER, null);
    }

    public static synchronized SelectedPlayer getSelectedPlayer(Context context) {
        String selectedPlayerValue = getSelectedPlayerRaw(context);

        // Null means no player was saved or it was forgotten; a parse failure also ends in null,
        // so callers cannot tell the two cases apart.
        if(selectedPlayerValue != null) {
            try {
                return SelectedPlayer.fromJson(selectedPlayerValue);
            }
            catch(JSONException e) {
                Log.e(TAG, "failed to deserialize player", e);
            }
        }
        return null;
    }

    public static synchronized SelectedPlayer getLastSelectedPlayerFromPrefs(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // This key is written only when saveSelectedPlayer gets fromUser true, and
        // forgetSelectedPlayer never removes it, so it can outlive the current selection.
        String playerValue = preferences.getString(PREF_KEY_LAST_SELECTED_PLAYER, null);
        if(playerValue == null) {
            return null;
        }

        SelectedPlayer player = null;

        try {
            player = SelectedPlayer.fromJson(playerValue);
        }
        catch(JSONException e) {
            Log.e(TAG, "failed to deserialize player", e);
        }
        return player;
    }

    /**
     * Save selected player.
     */
    public static synchronized void saveSelectedPlayer(
            Context context,
            SelectedPlayer player,
            boolean fromUser)
    {
        Logger.v(TAG, "saveSelectedPlayer: player=" + player + " fromUser=" + fromUser);

        // A null player clears only the current selection; the last user-selected player is kept.
        if(player == null) {
            forgetSelectedPlayer(context);
            return;
        }

        // Serialized once, so both keys hold the same text when fromUser is true.
        String playerValue = player.toJson();

        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        // Always save the selected player.
        editor.putString(PREF_KEY_SELECTED_PLAYER, playerValue);

        // If the player was selected by user, then save it as LAST player.
        if(fromUser) {
            editor.putString(PREF_KEY_LAST_SELECTED_PLAYER, playerValue);
        }

        // Both puts go through one editor, so the current and last keys change together in a
        // single apply.
        editor.apply();
    }

    public static synchronized SelectedPlayer getPremiumSelectedPlayer(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);

        String playerValue = preferences.getString(PREF_KEY_PREMIUM_SELECTED_PLAYER, null);

        SelectedPlayer player = null;
        if(playerValue != null) {
            try {
                player = SelectedPlayer.fromJson(playerValue);
            }
            catch(JSONException e) {
                Log.e(TAG, "getPremiumSelectedPlayer: failed to deserialize player", e);
            }
        }
        return player;
    }

    /**
     * Save premium selected player.
     */
    public static synchronized void savePremiumSelectedPlayer(Context context, SelectedPlayer player)
    {
        Logger.v(TAG, "savePremiumSelectedPlayer: player=" + player);
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Removing the key makes getPremiumSelectedPlayer return null afterwards.
        if(player == null) {
            // forget player
            editor.remove(PREF_KEY_PREMIUM_SELECTED_PLAYER);
        }
        else {
            editor.putString(PREF_KEY_PREMIUM_SELECTED_PLAYER, player.toJson());
        }
        editor.apply();
    }

    public static synchronized void forgetSelectedPlayer(Context context) {
        Logger.v(TAG, "forgetSelectedPlayer");

        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Removes only the current selection; the last and premium keys stay.
        editor.remove(PREF_KEY_SELECTED_PLAYER);
        editor.apply();
    }
}
