package org.ixritra.engine.ui.auth;

import android.os.Bundle;

import org.ixritra.engine.MainActivity;

/**
 * The account sign-in screen: the engine app's main screen with its sign-in form on top. A
 * sign-in that the engine accepts closes it.
 */
public class LoginActivityPrivate extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState == null) {
            engineSignIn();
        }
    }
}
