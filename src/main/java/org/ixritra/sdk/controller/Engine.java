package org.ixritra.sdk.controller;

import android.app.Activity;
import android.content.Intent;

/**
 * The TV app's view of the engine: its account and settings.
 */
public interface Engine {
    interface Factory {
        Engine getInstance();
    }

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    /**
     * Reads the account's state; listeners hear it through onSignIn.
     */
    void signIn();

    void signOut();

    void signInIxriTra(String login, String password, Callback<Boolean> callback);

    void signInGoogleSilent(Callback<Boolean> callback);

    void signInGoogleFromIntent(Intent data);

    Intent getGoogleSignInIntent(Activity activity);

    boolean isAuthInProgress();

    int getAuthLevel();

    String getAuthLogin();

    void requestPremium(Activity activity);

    void setPreference(String name, Object value);

    void clearCache();

    void destroy();
}
