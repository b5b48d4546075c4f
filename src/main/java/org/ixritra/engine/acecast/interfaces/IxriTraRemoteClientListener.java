/*
 * Callbacks from a discovery server client on disconnect and on a received JsonRpcMessage, each
 * passing the client.
 */
package org.ixritra.engine.acecast.interfaces;

import org.ixritra.engine.acecast.server.IxriTraDiscoveryServerClient;
import org.ixritra.sdk.acecast.JsonRpcMessage;

public interface IxriTraRemoteClientListener {
    void onDisconnected(IxriTraDiscoveryServerClient client);
    void onMessage(IxriTraDiscoveryServerClient client, JsonRpcMessage message);
}
