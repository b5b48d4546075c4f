/*
 * Stand-in for the account sign-in screen: the sign-in service can't be reached from here, so
 * the screen says so and closes.
 */
package org.ixritra.engine.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class LoginActivityPrivate extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "Sign-in is not available", Toast.LENGTH_LONG).show();
        finish();
    }
}
