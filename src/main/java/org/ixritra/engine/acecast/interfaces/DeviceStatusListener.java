/*
 * Connect and disconnect callbacks for a remote device; disconnect also passes an error flag.
 */
package org.ixritra.engine.acecast.interfaces;

import org.ixritra.sdk.interfaces.IRemoteDevice;

public interface DeviceStatusListener {
    void onDeviceConnected(IRemoteDevice device);
    void onDeviceDisconnected(IRemoteDevice device, boolean error);
}
