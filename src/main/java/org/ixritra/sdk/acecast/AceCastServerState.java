package org.ixritra.sdk.acecast;

/**
 * Whether this device's Ace Cast server runs, as the web UI shows it.
 */
public class AceCastServerState {
    public boolean running;
}
