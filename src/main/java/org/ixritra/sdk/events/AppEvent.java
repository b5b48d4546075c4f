/*
 * Named application event carrying a Bundle of parameters; the string constants are the event
 * names that publishers create events with and subscribers match against getName.
 */
package org.ixritra.sdk.events;

import android.os.Bundle;

public class AppEvent {
    /**
     * Subscribers compare these with equals, so the exact string values form the contract between
     * sender and receiver.
     */
    public static final String LANGUAGE_CHANGED = "language-changed";
    public static final String CACHE_CLEARED = "cache-cleared";
    public static final String TORR_SERVER_SETTINGS_UPDATED = "ts-settings-updated";

    public static final String UI_UPDATED = "ui-updated";

    public static final String REFRESH_AUTH = "refresh-auth";

    public static final String REFRESH_BILLING = "refresh-billing";

    public static final String NOTIFY_PURCHASE_SUCCESS = "notify-purchase-success";
    public static final String SHOW_M3U_PLAYLIST = "show-m3u-playlist";

    public static final String FILE_TRANSFER_STARTED = "file-transfer-started";

    public static final String SETTINGS_DIALOG_APPLY = "settings-dialog-apply";

    public static final String APP_INSTALLED_OR_REMOVED = "app-installed-or-removed";

    public static final String FCM_MESSAGE_RECEIVED = "fcm-message-received";

    private final String name;
    private final Bundle parameters;

    public static AppEvent create(String name) {
        // Supplies an empty Bundle, so events built this way never return null from getParameters.
        return new AppEvent(name, new Bundle());
    }

    public static AppEvent create(String name, Bundle parameters) {
        return new AppEvent(name, parameters);
    }

    public AppEvent(String name, Bundle parameters) {
        this.name = name;
        // The Bundle reference is kept, not copied, so later changes by the caller show through
        // getParameters.
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public Bundle getParameters() {
        return parameters;
    }
}
