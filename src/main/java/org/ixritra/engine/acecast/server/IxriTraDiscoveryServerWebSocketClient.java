/*
 * Wraps one WebSocket connection as a server client. Creating it registers it with the server;
 * incoming text goes through onMessage to the listener the server set, and shutdown reports the
 * disconnect.
 */
package org.ixritra.engine.acecast.server;

import android.content.Context;

import org.ixritra.engine.acecast.interfaces.IxriTraRemoteClientListener;
import org.ixritra.sdk.acecast.JsonRpcMessage;
import org.ixritra.sdk.utils.Logger;
import org.java_websocket.WebSocket;
import org.json.JSONException;

/**
 * A client connected over the receiver's WebSocket: it joins the server's clients when created
 * and leaves them on shutdown.
 */
public class IxriTraDiscoveryServerWebSocketClient extends IxriTraDiscoveryServerClient {
    private static final String TAG = "AS/ACWSC";

    private final WebSocket mConnection;

    public IxriTraDiscoveryServerWebSocketClient(Context context, IxriTraDiscoveryServer server, String clientId, WebSocket connection) {
        super(clientId);
        mConnection = connection;
        // Registration comes last in the constructor, after the connection is stored, because
        // addClient passes this object to the listener at once.
        server.addClient(this);
    }

    /**
     * A message that is not JSON is ignored.
     */
    public void onMessage(String message) {
        JsonRpcMessage parsed;
        try {
            parsed = new JsonRpcMessage(message);
        }
        catch(JSONException e) {
            Logger.v(TAG, "onMessage: malformed message from " + getId());
            return;
        }
        IxriTraRemoteClientListener listener = getListener();
        if(listener != null) {
            listener.onMessage(this, parsed);
        }
    }

    public void shutdown() {
        IxriTraRemoteClientListener listener = getListener();
        if(listener != null) {
            // The server removes the client only if it is listed, so a repeated shutdown reaches
            // the listener once.
            listener.onDisconnected(this);
        }
    }

    @Override
    public void send(String message) {
        // A send on a closed connection is dropped without an error.
        if(mConnection.isOpen()) {
            mConnection.send(message);
        }
    }
}
