/*
 * Discovery callbacks for added, removed and current devices, plus a yes-or-no query on stopping
 * discovery.
 */
package org.ixritra.sdk.interfaces;

import org.ixritra.sdk.RemoteDevice;

public interface DeviceDiscoveryListener {
    void onDeviceAdded(RemoteDevice device);
    void onDeviceRemoved(RemoteDevice devicePlaybackState);
    void onCurrentDeviceChanged(RemoteDevice device);
    boolean canStopDiscovery();
}
