package org.ixritra.engine.service.v0;

/**
 * The engine's states, as its service reports them.
 */
public interface IIxriTraEngineCallback {
    void onStarting();

    void onUnpacking();

    /**
     * @param httpPort the port of the engine's HTTP API on 127.0.0.1
     * @param accessToken the token its API calls carry
     */
    void onConnected(int httpPort, String accessToken);

    void onFailed();

    void onStopped();
}
