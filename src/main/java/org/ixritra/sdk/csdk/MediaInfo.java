/*
 * Immutable value holding a media item's mime type, primary and secondary URL and stream type,
 * with a check for local-file URLs and a readable toString for logging.
 */
package org.ixritra.sdk.csdk;

import org.ixritra.sdk.StreamType;

public class MediaInfo {
    private final String mime;
    private final String url;
    private final String secondaryUrl;
    private final StreamType streamType;

    public MediaInfo(String mime, String url, String secondaryUrl, StreamType streamType) {
        this.mime = mime;
        this.url = url;
        this.secondaryUrl = secondaryUrl;
        this.streamType = streamType;
    }

    public String getMime() {
        return mime;
    }

    public String getUrl() {
        return url;
    }

    public String getSecondaryUrl() {
        return secondaryUrl;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public boolean isLocalFile() {
        return url.startsWith("file:");
    }

    @Override
    public String toString() {
        return "<MediaInfo(" +
                "mime=" + mime +
                " url=" + url +
                " secondaryUrl=" + secondaryUrl +
                " streamType=" + streamType +
                ")>";
    }
}
