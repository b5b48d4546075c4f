/*
 * Callbacks reporting devices added, removed or made current, plus a boolean query about stopping
 * discovery.
 */
package org.ixritra.engine.acecast.interfaces;

import org.ixritra.sdk.interfaces.IRemoteDevice;

public interface DeviceDiscoveryListener {
    void onDeviceAdded(IRemoteDevice device);
    void onDeviceRemoved(IRemoteDevice device);
    void onCurrentDeviceChanged(IRemoteDevice device);
    boolean canStopDiscovery();
}
