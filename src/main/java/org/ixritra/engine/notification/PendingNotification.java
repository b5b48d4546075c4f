package org.ixritra.engine.notification;

import com.google.gson.Gson;

/**
 * A notification of a pending maintenance step, which the user applies or snoozes.
 */
public class PendingNotification {
    public int id;
    public String title;
    public String text;

    public static PendingNotification fromJson(String json) {
        return new Gson().fromJson(json, PendingNotification.class);
    }
}
