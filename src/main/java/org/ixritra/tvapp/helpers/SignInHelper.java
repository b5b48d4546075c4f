/*
 * Runs Google sign-in through the activity's engine. It tries a silent sign-in first, and if that
 * fails or errors it starts the interactive sign-in intent for a result. The activity must forward
 * its results to onActivityResult, which passes data with the matching request code back to the
 * engine.
 */
package org.ixritra.tvapp.helpers;

import android.content.Intent;
import android.util.Log;

import org.ixritra.sdk.controller.Callback;
import org.ixritra.tvapp.main.MainActivity;

public class SignInHelper {
    private final static String TAG = "AS/SignInHelper";
    private final int googleSignInRequestCode;
    private MainActivity activity;

    public SignInHelper(MainActivity activity, int googleSignInRequestCode) {
        this.activity = activity;
        this.googleSignInRequestCode = googleSignInRequestCode;
    }

    /**
     * Returns true only for the sign-in request code, so the caller can route other results
     * elsewhere; the result code is logged but never checked.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + " responseCode=" + resultCode);
        if(requestCode == googleSignInRequestCode) {
            activity.getEngine().signInGoogleFromIntent(data);
            return true;
        }
        else
            return false;
    }

    public void signInGoogle() {
        activity.getEngine().signInGoogleSilent(new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Log.d(TAG, "setup:sign_in_google: result=" + result);
                processResult(result);
            }

            @Override
            public void onError(String err) {
                Log.d(TAG, "setup:sign_in_google: err=" + err);
                processResult(false);
            }

            // After a successful silent sign-in nothing more happens. A false result or an error
            // starts the interactive intent under the stored request code, and a null intent is
            // only logged.
            private void processResult(boolean success) {
                if(!success) {
                    Intent intent = activity.getEngine().getGoogleSignInIntent(activity);
                    if(intent == null)
                        Log.e(TAG, "setup:sign_in_google: null intent");
                    else
                        activity.startActivityForResult(intent, googleSignInRequestCode);
                }
            }
        });
    }
}
