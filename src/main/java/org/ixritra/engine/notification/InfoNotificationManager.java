package org.ixritra.engine.notification;

import android.content.Context;

import org.ixritra.sdk.IxriTra;
import org.ixritra.utils.android.SnoozeManager;

/**
 * Runs the actions of info notifications: showing one opens its page, snoozing one keeps it back
 * for a day.
 */
public class InfoNotificationManager {
    private final Context mContext;

    public static InfoNotificationManager from(Context context) {
        return new InfoNotificationManager(context);
    }

    private InfoNotificationManager(Context context) {
        mContext = context;
    }

    public void run(InfoNotification notification) {
        if(notification.url != null) {
            IxriTra.openWebViewActivity(mContext, notification.url);
        }
    }

    public void snooze(InfoNotification notification) {
        SnoozeManager.from(mContext).snooze(notification.id);
    }
}
