/*
 * Tracks the account state and writes settings for the TV app. Sign-in goes through EngineApi
 * asynchronously: each call raises mAuthInProgress, and the callbacks lower it and, on success,
 * store the auth data through setAuthData, which tells every registered listener. The login name
 * is kept only from signInIxriTra and is reported only while the stored data says signed in.
 * Settings go to the default shared preferences, except the selected player, which goes to the
 * resolver's preferences.
 */
package org.ixritra.engine.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import org.ixritra.engine.IxriTraEngineBaseApplication;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.SelectedPlayer;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.Engine;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EventListener;
import org.ixritra.sdk.controller.api.response.AuthData;
import org.ixritra.sdk.events.AppEvent;
import org.ixritra.sdk.preferences.ResolverPreferences;
import org.ixritra.sdk.utils.Logger;

import org.json.JSONException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine as the TV app sees it, over EngineApi: the account and the settings. Google sign-in
 * is a service this app can't reach, so it is never available.
 */
public class EngineImpl implements Engine {
    private static final String TAG = "AS/EngineImpl";

    private final Context mContext;
    /**
     * Copy-on-write, so listeners can be added or removed while setAuthData iterates over them.
     */
    private final List<EventListener> mListeners = new CopyOnWriteArrayList<>();
    private AuthData mAuthData;
    private String mLogin;
    private boolean mAuthInProgress;

    public EngineImpl(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Each listener hears the new auth data and, each time, that Google sign-in is unavailable.
     */
    private void setAuthData(AuthData authData) {
        mAuthData = authData;
        for(EventListener listener: mListeners) {
            listener.onSignIn(authData);
            listener.onGoogleSignInAvailable(false);
        }
    }

    @Override
    public void signIn() {
        mAuthInProgress = true;
        EngineApi.getInstance().getAuthData(new Callback<AuthData>() {
            @Override
            public void onSuccess(AuthData result) {
                mAuthInProgress = false;
                setAuthData(result);
            }

            @Override
            public void onError(String err) {
                // A failed sign-in is only logged, and the stored auth data and the listeners stay
                // as they were.
                mAuthInProgress = false;
                Logger.e(TAG, "signIn: " + err);
            }
        });
    }

    @Override
    public void signOut() {
        // No callback is passed, so the API sign-out is not waited for, and local state is cleared
        // at once with an empty AuthData.
        EngineApi.getInstance().signOut(null);
        mLogin = null;
        setAuthData(new AuthData());
    }

    @Override
    public void signInIxriTra(final String login, String password, final Callback<Boolean> callback) {
        mAuthInProgress = true;
        EngineApi.getInstance().signIn(login, password, new Callback<AuthData>() {
            @Override
            public void onSuccess(AuthData result) {
                mAuthInProgress = false;
                // The login is stored before listeners are told, so getAuthLogin already returns
                // it inside onSignIn.
                mLogin = login;
                setAuthData(result);
                // The callback gets whether the returned data is signed in, so a sign-in that
                // comes back not signed in still arrives through onSuccess, as false.
                callback.onSuccess(result.isSignedIn());
            }

            @Override
            public void onError(String err) {
                mAuthInProgress = false;
                callback.onError(err);
            }
        });
    }

    @Override
    public void signInGoogleSilent(Callback<Boolean> callback) {
        callback.onSuccess(false);
    }

    @Override
    public void signInGoogleFromIntent(Intent data) {
        Logger.v(TAG, "signInGoogleFromIntent: Google sign-in is not available");
    }

    @Override
    public Intent getGoogleSignInIntent(Activity activity) {
        return null;
    }

    @Override
    public boolean isAuthInProgress() {
        return mAuthInProgress;
    }

    @Override
    public int getAuthLevel() {
        // Returns 0 before any auth data has arrived.
        return mAuthData != null ? mAuthData.auth_level : 0;
    }

    @Override
    public String getAuthLogin() {
        // After a plain signIn, the login stays whatever signInIxriTra stored earlier, or null.
        return mAuthData != null && mAuthData.isSignedIn() ? mLogin : null;
    }

    /**
     * Opens the account screen, where premium is bought.
     */
    @Override
    public void requestPremium(Activity activity) {
        IxriTraEngineBaseApplication app = IxriTraEngineBaseApplication.getInstance();
        // Nothing opens when the application or its login screen class is missing.
        if(app != null && app.getLoginActivityClass() != null) {
            activity.startActivity(new Intent(activity, app.getLoginActivityClass()));
        }
    }

    /**
     * Keeps the setting in the app's preferences, where CommonPreferences reads it; the selected
     * player (as JSON, empty for manual selection) goes to the resolver's, where it is read.
     */
    @Override
    public void setPreference(String name, Object value) {
        if(ResolverPreferences.PREF_KEY_SELECTED_PLAYER.equals(name)) {
            try {
                ResolverPreferences.saveSelectedPlayer(mContext,
                        TextUtils.isEmpty((String) value) ? null : SelectedPlayer.fromJson((String) value), true);
            }
            catch(JSONException e) {
                Logger.e(TAG, "setPreference: bad player: " + value, e);
            }
            return;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        if(value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        }
        else if(value == null) {
            // A null value removes the key; any other non-boolean is stored as text, for example
            // Integer 5 as "5".
            editor.remove(name);
        }
        else {
            editor.putString(name, String.valueOf(value));
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    @Override
    public void clearCache() {
        IxriTra.publishAppEvent(AppEvent.create(AppEvent.CACHE_CLEARED));
    }

    @Override
    public void destroy() {
        mListeners.clear();
    }
}
