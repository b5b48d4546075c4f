/*
 * Paired callbacks announcing that an engine session has started or stopped.
 */
package org.ixritra.sdk.interfaces;

public interface EngineSessionListener {
    void onEngineSessionStarted();
    void onEngineSessionStopped();
}
