/*
 * Gson target for Android configuration; both flags start false and notifications stays null when
 * absent.
 */
package org.ixritra.sdk.controller.api.response;

public class AndroidConfig {
    public boolean send_debug_reports;
    public boolean use_acknowledged_purchase_cache;
    public AndroidNotification[] notifications;

    public AndroidConfig() {
        send_debug_reports = false;
        use_acknowledged_purchase_cache = false;
    }
}
