package org.ixritra.sdk.notification;

/**
 * A notification the engine asks the app to show.
 */
public class NotificationData {
    public String title;
    public String text;
    public String url;
}
