package org.ixritra.sdk.controller.api;

/**
 * The settings the app hands to the engine.
 */
public interface IxriTraPreferences {
    void putString(String key, String value);
}
