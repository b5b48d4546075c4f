package org.ixritra.engine.notification;

import android.content.Context;

import org.ixritra.utils.android.SnoozeManager;

/**
 * Snoozes pending notifications: one that is snoozed is kept back for a day.
 */
public class PendingNotificationManager {
    private final Context mContext;

    public static PendingNotificationManager from(Context context) {
        return new PendingNotificationManager(context);
    }

    private PendingNotificationManager(Context context) {
        mContext = context;
    }

    public void snooze(PendingNotification notification) {
        SnoozeManager.from(mContext).snooze(notification.id);
    }
}
