/*
 * Serializable description of one media file: its type, infohash, filename, transport type and
 * MIME type.
 */
package org.ixritra.tvprovider.datasource;

import java.io.Serializable;

public class MediaFile implements Serializable {
    public String type;
    public String infohash;
    public String filename;
    public String transport_type;
    public String mime;
}
