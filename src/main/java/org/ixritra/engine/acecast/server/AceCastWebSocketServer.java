/*
 * Accepts WebSocket connections on a given port and wraps each one in an
 * IxriTraDiscoveryServerWebSocketClient keyed by its socket. Incoming text goes to the matching
 * wrapper, a close shuts that wrapper down and drops it from the map, and startup reports the port
 * to the owning IxriTraDiscoveryServer.
 */
package org.ixritra.engine.acecast.server;

import android.content.Context;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import org.ixritra.sdk.utils.Logger;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class AceCastWebSocketServer extends WebSocketServer {
    private static final String TAG = "AS/ACWSS";

    /**
     * Holds a wrapper for each connection from onOpen until onClose; a concurrent map lets the
     * callbacks share it without locks.
     */
    private final Map<WebSocket,IxriTraDiscoveryServerWebSocketClient> clients;
    private final IxriTraDiscoveryServer server;
    private final Context context;

    public AceCastWebSocketServer(Context context, int port, IxriTraDiscoveryServer server) {
        super(new InetSocketAddress(port));
        this.context = context;
        this.server = server;
        this.clients = new ConcurrentHashMap<>();
    }

    /**
     * Builds the id as remote host and port, e.g. a peer on port 51234 gives "host:51234";
     * getHostName may do a reverse lookup.
     */
    private String makeClientId(WebSocket conn) {
        InetSocketAddress address = conn.getRemoteSocketAddress();
        return address.getHostName() + ":" + address.getPort();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Logger.v(TAG, "onOpen");
        String clientId = makeClientId(conn);
        IxriTraDiscoveryServerWebSocketClient client = new IxriTraDiscoveryServerWebSocketClient(context, server, clientId, conn);
        clients.put(conn, client);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Logger.v(TAG, "onClose");
        IxriTraDiscoveryServerWebSocketClient client = clients.get(conn);
        // A socket with no wrapper in the map is skipped, and the remove below is then harmless.
        if(client != null) {
            client.shutdown();
        }
        clients.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        IxriTraDiscoveryServerWebSocketClient client = clients.get(conn);
        if(client != null) {
            client.onMessage(message);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        Logger.v(TAG, "onError", ex);
    }

    @Override
    public void onStart() {
        Logger.v(TAG, "onStart: port=" + getPort());
        // Tells the owning server the listening port once the socket is up.
        server.onWebsocketServerStarted(getPort());
    }
}
