package org.ixritra.sdk;

/**
 * One stream (quality) of the content the engine plays; streamType 2 is HLS.
 */
public class ContentStream {
    public int index;
    public String name;
    public int streamType;
    public int bitrate;

    public String getName() {
        return name != null ? name : String.valueOf(index);
    }
}
