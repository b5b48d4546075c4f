/*
 * Callbacks that receive sign-in AuthData and whether Google sign-in is available.
 */
package org.ixritra.sdk.controller;

import org.ixritra.sdk.controller.api.response.AuthData;

public interface EventListener {
    public void onSignIn(AuthData data);
    public void onGoogleSignInAvailable(boolean available);
}
