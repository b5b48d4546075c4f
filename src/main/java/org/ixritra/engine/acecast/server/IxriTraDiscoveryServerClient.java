package org.ixritra.engine.acecast.server;

import org.ixritra.engine.acecast.interfaces.IxriTraRemoteClientListener;

/**
 * A device connected to this device's Ace Cast receiver: it sends JSON-RPC messages, which go to
 * its listener, and gets the answers.
 */
public abstract class IxriTraDiscoveryServerClient {
    private final String mId;
    private volatile IxriTraRemoteClientListener mListener;

    protected IxriTraDiscoveryServerClient(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setListener(IxriTraRemoteClientListener listener) {
        mListener = listener;
    }

    protected IxriTraRemoteClientListener getListener() {
        return mListener;
    }

    public abstract void send(String message);
}
