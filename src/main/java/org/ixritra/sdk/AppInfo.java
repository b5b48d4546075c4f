package org.ixritra.sdk;

/**
 * An app installed on this device.
 */
public class AppInfo {
    private final String mApplicationId;

    public AppInfo(String applicationId) {
        mApplicationId = applicationId;
    }

    public String getApplicationId() {
        return mApplicationId;
    }
}
