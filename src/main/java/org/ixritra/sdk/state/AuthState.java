/*
 * Holds an immutable snapshot of sign-in state: the account data, Google sign-in status and login,
 * the engine login, an in-progress flag, and a web-view auth method and token. toJson hands the
 * whole object to a shared Gson instance. That output, equals and toString are the only places the
 * two web-view fields appear, since they have no getters. equals and hashCode cover all seven
 * fields.
 */
package org.ixritra.sdk.state;

import com.google.gson.Gson;

import java.util.Objects;

import org.ixritra.sdk.controller.api.response.AuthData;

public class AuthState {
    /**
     * Gson skips static fields by default, so this shared instance does not show up in the JSON;
     * Gson instances are thread-safe, so one static copy serves all calls.
     */
    private static final Gson gson = new Gson();

    private final AuthData authData;
    private final boolean googleSignedIn;
    private final String googleLogin;
    private final String engineLogin;
    private final boolean isAuthInProgress;
    private final String webViewAuthMethod;
    private final String webViewAuthToken;

    public AuthState(AuthData authData, boolean googleSignedIn, String googleLogin, String engineLogin, boolean isAuthInProgress, String webViewAuthMethod, String webViewAuthToken) {
        this.authData = authData;
        this.googleSignedIn = googleSignedIn;
        this.googleLogin = googleLogin;
        this.engineLogin = engineLogin;
        this.isAuthInProgress = isAuthInProgress;
        this.webViewAuthMethod = webViewAuthMethod;
        this.webViewAuthToken = webViewAuthToken;
    }

    public AuthData getAuthData() {
        return authData;
    }

    public String getGoogleLogin() {
        return googleLogin;
    }

    public boolean getGoogleSignedIn() {
        return googleSignedIn;
    }

    public String getEngineLogin() {
        return engineLogin;
    }

    public boolean isAuthInProgress() {
        return isAuthInProgress;
    }

    /**
     * Gson reads private fields by reflection, so the JSON includes both web-view fields; with the
     * default Gson settings, null fields are left out of the output.
     */
    public String toJson() {
        return gson.toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AuthState authState = (AuthState) o;
        // authData is compared with its own equals, so two states are equal only if AuthData
        // defines equality for its contents.
        return googleSignedIn == authState.googleSignedIn &&
                isAuthInProgress == authState.isAuthInProgress &&
                Objects.equals(authData, authState.authData) &&
                Objects.equals(googleLogin, authState.googleLogin) &&
                Objects.equals(engineLogin, authState.engineLogin) &&
                Objects.equals(webViewAuthMethod, authState.webViewAuthMethod) &&
                Objects.equals(webViewAuthToken, authState.webViewAuthToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(authData, googleSignedIn, googleLogin, engineLogin, isAuthInProgress, webViewAuthMethod, webViewAuthToken);
    }

    @Override
    public String toString() {
        // Prints every field, including the web-view token.
        return "AuthState{" +
                "authData=" + authData +
                ", googleSignedIn=" + googleSignedIn +
                ", googleLogin='" + googleLogin + '\'' +
                ", engineLogin='" + engineLogin + '\'' +
                ", isAuthInProgress=" + isAuthInProgress +
                ", webViewAuthMethod='" + webViewAuthMethod + '\'' +
                ", webViewAuthToken='" + webViewAuthToken + '\'' +
                '}';
    }
}
