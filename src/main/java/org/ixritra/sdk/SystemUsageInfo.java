package org.ixritra.sdk;

/**
 * Memory use in bytes, from the engine's status or from this device.
 */
public class SystemUsageInfo {
    public double memoryTotal;
    public double memoryAvailable;
}
