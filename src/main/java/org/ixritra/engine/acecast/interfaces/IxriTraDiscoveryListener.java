/*
 * Callbacks for an IxriTraRemoteDevice being added or removed, using that concrete device type.
 */
package org.ixritra.engine.acecast.interfaces;

import org.ixritra.engine.acecast.client.IxriTraRemoteDevice;

public interface IxriTraDiscoveryListener {
    void onDeviceAdded(IxriTraRemoteDevice device);
    void onDeviceRemoved(IxriTraRemoteDevice device);
}
