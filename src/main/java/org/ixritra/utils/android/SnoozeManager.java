/*
 * Keeps per-notification snooze deadlines in a private SharedPreferences file. snooze() stores the
 * current time plus one day as a string, and isSnoozed() parses it back and compares it with the
 * current time.
 */
package org.ixritra.utils.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SnoozeManager {
    private final Context context;

    public static SnoozeManager from(Context context) {
        return new SnoozeManager(context);
    }

    private SnoozeManager(Context context) {
        this.context = context;
    }

    public void snooze(int notificationId) {
        SharedPreferences prefs = getPrefs();
        // snooze for one day
        long until = System.currentTimeMillis() + 86400000L;
        // The deadline is stored as a string, and isSnoozed reads it back with getString.
        prefs.edit().putString(getSnoozeKey(notificationId), String.valueOf(until)).apply();
    }

    public boolean canShow(int notificationId) {
        return !isSnoozed(notificationId);
    }

    public boolean isSnoozed(int notificationId) {
        SharedPreferences prefs = getPrefs();
        String key = getSnoozeKey(notificationId);

        String timeString = null;
        try {
            timeString = prefs.getString(key, null);
        }
        catch(ClassCastException e) {
            prefs.edit().remove(key).commit();
        }

        long time = timeString != null
                ? Long.parseLong(timeString)
                : 0;

        // A stored deadline 1000 ms in the future gives a positive difference and so counts as
        // snoozed; a missing key gives 0, which counts as not snoozed.
        return (time - System.currentTimeMillis()) > 0;
    }

    private String getSnoozeKey(int notificationId) {
        return getNotificationKey("snooze", notificationId);
    }

    private String getNotificationKey(String type, int notificationId) {
        // Notification 7 gets the key "notification-7-snooze".
        return "notification-" + notificationId + "-" + type;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("update_notifications", Context.MODE_PRIVATE);
    }
}
