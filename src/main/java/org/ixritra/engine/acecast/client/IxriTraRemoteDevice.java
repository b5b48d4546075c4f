package org.ixritra.engine.acecast.client;

import org.ixritra.sdk.interfaces.IRemoteDevice;

/**
 * An Ace Cast receiver on the network, as the discovery client reports it: its engine version and
 * port, and a ping that keeps it listed.
 */
public abstract class IxriTraRemoteDevice implements IRemoteDevice {
    public abstract int getVersion();

    public abstract int getEnginePort();

    public abstract void startPing();

    @Override
    public boolean isAceCast() {
        return true;
    }
}
