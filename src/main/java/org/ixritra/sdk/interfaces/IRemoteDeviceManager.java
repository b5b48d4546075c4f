/*
 * Manages a set of remote devices through start, stop, restart and shutdown calls, tells
 * registered listeners when devices are added, removed or updated, and lists them.
 */
package org.ixritra.sdk.interfaces;

import java.util.List;

public interface IRemoteDeviceManager {
    interface Listener {
        void onDeviceAdded(IRemoteDeviceManager manager, IRemoteDevice device);
        void onDeviceRemoved(IRemoteDeviceManager manager, IRemoteDevice device);
        void onDeviceUpdated(IRemoteDeviceManager manager, IRemoteDevice device);
    }

    void start();
    void shutdown();
    void stop();
    void restart();
    void addListener(Listener listener);
    void removeListener(Listener listener);
    List<IRemoteDevice> getDevices();
}
