/*
 * Callbacks for a discovery server client connecting and disconnecting.
 */
package org.ixritra.engine.acecast.server;

public interface IxriTraDiscoveryServerListener {
    void onConnected(IxriTraDiscoveryServerClient client);
    void onDisconnected(IxriTraDiscoveryServerClient client);
}
