package org.ixritra.engine.notification;

import com.google.gson.Gson;

/**
 * A notification that informs of something and offers to show it: its id, texts and the page that
 * shows it.
 */
public class InfoNotification {
    public int id;
    public String title;
    public String text;
    public String url;

    public static InfoNotification fromJson(String json) {
        return new Gson().fromJson(json, InfoNotification.class);
    }
}
