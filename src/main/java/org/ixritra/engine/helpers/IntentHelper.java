package org.ixritra.engine.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.ixritra.sdk.notification.BrowserIntentData;

public class IntentHelper {
    /**
     * Tells the main activity, while it runs, of an action (a local broadcast of it).
     */
    public static void notifyMainActivity(Context context, String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    /**
     * The engine app's main screen, asked to do an action (with its data and extras, if any).
     */
    public static Intent getMainActivityIntent(Context context, String action, Uri data, Bundle extras) {
        Intent intent = new Intent(action).setClassName(context, "org.ixritra.engine.MainActivityPrivate");
        intent.setData(data);
        if(extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    /**
     * From an activity in picture-in-picture, the new screen opens in its own task, not in the
     * small window.
     */
    public static void startActivityPipSafe(Context context, Intent intent) {
        if(!(context instanceof Activity) || ((Activity) context).isInPictureInPictureMode()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The main screen shows the playlist that M3uPlaylistManager holds.
     */
    public static void showPlaylist(Context context) {
        startActivityPipSafe(context, getMainActivityIntent(context, "org.ixritra.action.SHOW_PLAYLIST", null, null));
    }

    /**
     * Opens the data in the named app (its activity, when one is named).
     */
    public static void startActivity(Activity activity, String packageName, String component, Uri data, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(data, type);
        if(component != null) {
            intent.setClassName(packageName, component);
        }
        else {
            intent.setPackage(packageName);
        }
        activity.startActivity(intent);
    }

    /**
     * Opens the link in the device's default browser, or in the browser app it names.
     */
    public static void sendBrowserIntent(Activity activity, BrowserIntentData data) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.url));
        if(!"default".equals(data.browser)) {
            intent.setPackage(data.browser);
        }
        activity.startActivity(intent);
    }
}
