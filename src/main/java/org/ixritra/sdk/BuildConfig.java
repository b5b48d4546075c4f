package org.ixritra.sdk;

/**
 * The SDK's build settings.
 */
public final class BuildConfig {
    /**
     * Mirrors of the app-config service, tried in order; the resolver adds the dynamic ones.
     */
    public static final String[] APP_CONFIG_ENDPOINTS = new String[0];
}
