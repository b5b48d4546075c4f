/*
 * Receives engine status with its remote device and answers whether to update player activity.
 */
package org.ixritra.sdk.interfaces;

import org.ixritra.sdk.EngineStatus;

public interface EngineStatusListener {
    void onEngineStatus(EngineStatus status, IRemoteDevice remoteDevice);
    boolean updatePlayerActivity();
}
