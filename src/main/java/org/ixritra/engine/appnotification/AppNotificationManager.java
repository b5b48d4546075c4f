/*
 * Keeps the notifications and specific players from the latest response and answers lookups over
 * them. update replaces both lists whole, and every reader takes the same lock, so a reader sees
 * either the old lists or the new ones. Impressions and clicks are only logged.
 */
package org.ixritra.engine.appnotification;

import android.text.TextUtils;

import org.ixritra.sdk.appnotifications.AppNotification;
import org.ixritra.sdk.appnotifications.AppNotificationManagerInterface;
import org.ixritra.sdk.appnotifications.AppNotificationResponse;
import org.ixritra.sdk.appnotifications.AppNotificationSpecificPlayer;
import org.ixritra.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the app notifications (promoted players and offers) of the last response from the
 * notification service, and records what the user saw and chose of them.
 */
public class AppNotificationManager implements AppNotificationManagerInterface {
    private static final String TAG = "AS/AppNotifications";

    /**
     * Empty until the first update, so lookups made before it find nothing.
     */
    private List<AppNotification> mNotifications = Collections.emptyList();
    private List<AppNotificationSpecificPlayer> mSpecificPlayers = Collections.emptyList();

    public synchronized void update(AppNotificationResponse response) {
        mNotifications = response.getNotifications();
        // A response without specific players leaves an empty list, not null.
        mSpecificPlayers = response.getSpecificPlayers() != null ? response.getSpecificPlayers() : Collections.emptyList();
    }

    @Override
    public synchronized List<AppNotificationSpecificPlayer> getSpecificPlayers() {
        // Returns the held list itself, not a copy.
        return mSpecificPlayers;
    }

    /**
     * The notifications that promote a player.
     */
    public synchronized List<AppNotification> getPlayerNotifications() {
        // Builds a fresh list on each call, in response order; for example, types [player, offer,
        // player] give the first and the third.
        List<AppNotification> result = new ArrayList<>();
        for(AppNotification notification: mNotifications) {
            if("player".equals(notification.getType())) {
                result.add(notification);
            }
        }
        return result;
    }

    public synchronized AppNotification getNotification(String id) {
        for(AppNotification notification: mNotifications) {
            // TextUtils.equals treats two nulls as equal, so a null id matches a notification that
            // has no id; the first match wins.
            if(TextUtils.equals(notification.getId(), id)) {
                return notification;
            }
        }
        return null;
    }

    public void registerNotificationImpression(String source, AppNotification notification) {
        Logger.v(TAG, "impression: source=" + source + " id=" + notification.getId());
    }

    public void notificationClicked(String source, AppNotification notification, String action) {
        Logger.v(TAG, "clicked: source=" + source + " id=" + notification.getId() + " action=" + action);
    }
}
