package org.ixritra.engine.helpers;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class IntentHelper {
    /**
     * Tells the main activity, while it runs, of an action (a local broadcast of it).
     */
    public static void notifyMainActivity(Context context, String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }
}
