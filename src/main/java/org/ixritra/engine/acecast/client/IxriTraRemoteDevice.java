package org.ixritra.engine.acecast.client;

import org.ixritra.sdk.interfaces.IRemoteDevice;

/**
 * An Ace Cast receiver on the network, as the discovery client reports it: its engine version and
 * port, a ping that keeps it listed, and the playlist, rate, mute and live position it is told.
 */
public abstract class IxriTraRemoteDevice implements IRemoteDevice {
    public abstract int getVersion();

    public abstract int getEnginePort();

    public abstract void startPing();

    public abstract void next();

    public abstract void previous();

    public abstract void playIndex(int position);

    public abstract void setRate(float rate);

    public abstract void setMute(boolean mute);

    public abstract void liveSeek(int position);

    @Override
    public boolean isAceCast() {
        return true;
    }
}
