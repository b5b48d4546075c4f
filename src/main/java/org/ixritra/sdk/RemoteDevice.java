package org.ixritra.sdk;

/**
 * A device found on the network that content can be played on.
 */
public class RemoteDevice {
    public String id;
    public String name;
    public String ipAddress;
}
