package org.ixritra.sdk;

/**
 * A place the engine's disk cache can go: the label shown and the path stored.
 */
public class CacheDirLocation {
    public final String type;
    public final String path;

    public CacheDirLocation(String type, String path) {
        this.type = type;
        this.path = path;
    }
}
