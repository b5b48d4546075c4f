/*
 * Describes one playable item by torrent infohash, content id or URL, and turns it into the
 * strings the engine is asked for. getQueryString picks the first non-empty of infohash, content
 * id and URL; getDescriptorString, getBaseMrl, getMrl and toString all build on it, so changing
 * that order changes every one of them. Builder sets only infohash, content id and URL, while
 * fromJson can also fill the transport type, local path, file data and streams. The instance a
 * Builder fills is mutable until build hands it out.
 */
package org.ixritra.sdk.controller.api;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import org.ixritra.sdk.controller.api.response.MediaStream;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the engine plays: a torrent infohash, a content id, or a URL (of a transport file, or of
 * the media itself for the direct transport types), with the streams it is known to hold.
 */
public class TransportFileDescriptor {
    private String infohash;
    private String contentId;
    private String url;
    private String transportType;
    private String localPath;
    private byte[] transportFileData;
    /**
     * Starts as an empty list, so a descriptor made by Builder still has streams to iterate.
     */
    private List<MediaStream> streams = new ArrayList<>();

    public static boolean isDirectTransportType(String transportType) {
        // Any type that starts with "direct" counts as direct, and a null type gives false instead
        // of throwing.
        return transportType != null && transportType.startsWith("direct");
    }

    public static TransportFileDescriptor fromJson(String json) {
        return new Gson().fromJson(json, TransportFileDescriptor.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public String getInfohash() {
        return infohash;
    }

    public String getContentId() {
        return contentId;
    }

    public String getUrl() {
        return url;
    }

    public String getTransportType() {
        return transportType;
    }

    public byte[] getTransportFileData() {
        return transportFileData;
    }

    public boolean isDirect() {
        return isDirectTransportType(transportType);
    }

    public boolean isTorrent() {
        // Either a set infohash or the type "torrent" is enough, so a torrent typed only by URL
        // still counts.
        return infohash != null || "torrent".equals(transportType);
    }

    public boolean isLocalFile() {
        return localPath != null;
    }

    public File getLocalFile() {
        return localPath == null ? null : new File(localPath);
    }

    public List<MediaStream> getStreams() {
        return streams;
    }

    /**
     * The streams that can be saved: those that are not live.
     */
    public List<MediaStream> getDownloadableStreams() {
        List<MediaStream> result = new ArrayList<>();
        for(MediaStream stream: streams) {
            // Only an isLive of exactly 0 counts as saveable; any other value is left out.
            if(stream.isLive == 0) {
                result.add(stream);
            }
        }
        return result;
    }

    public boolean canDownload() {
        // A direct item that is a local file fails the middle test, but it can still be
        // downloadable as a torrent or through a non-live stream.
        return isTorrent() || (isDirect() && !isLocalFile()) || !getDownloadableStreams().isEmpty();
    }

    public String getSuggestedFilename() {
        // The local path wins over the URL, so "/sdcard/a/b.mp4" yields "b.mp4"; with neither set
        // the result is null.
        String source = localPath != null ? localPath : url;
        return source == null ? null : Uri.parse(source).getLastPathSegment();
    }

    /**
     * The engine API's parameter that names this content, e.g. "infohash=...".
     */
    public String getQueryString() {
        // Only the first non-empty identifier is used. For example, content id "x/y" with no
        // infohash gives "content_id=x%2Fy", and with all three empty the result is "".
        if(!TextUtils.isEmpty(infohash)) {
            return "infohash=" + Uri.encode(infohash);
        }
        if(!TextUtils.isEmpty(contentId)) {
            return "content_id=" + Uri.encode(contentId);
        }
        if(!TextUtils.isEmpty(url)) {
            return (isDirect() ? "direct_url=" : "url=") + Uri.encode(url);
        }
        return "";
    }

    /**
     * The key the transport file's data is cached under.
     */
    public String getDescriptorString() {
        // Because this reuses the query string, two descriptors with the same chosen identifier
        // share a cache key even when their other fields differ.
        return getQueryString();
    }

    public Uri getBaseMrl() {
        // A fresh DescriptorOptions is used, so whether the local path is hidden follows that
        // class's defaults.
        return getBaseMrl(new DescriptorOptions());
    }

    /**
     * The content's ixritra: link, e.g. ixritra:?infohash=...; a local file's path is left out
     * when the options hide it.
     */
    public Uri getBaseMrl(DescriptorOptions options) {
        if(isLocalFile() && options.getHideLocalPath()) {
            // When the path is hidden, only the infohash is kept; without one the link is just
            // "ixritra:?".
            return Uri.parse("ixritra:?" + (infohash != null ? "infohash=" + infohash : ""));
        }
        return Uri.parse("ixritra:?" + getQueryString());
    }

    /**
     * The engine's stream URL for one item of a playlist.
     */
    public Uri getMrl(int playlistIndex, int engineHttpPort, String originalInput, String paramsStr) {
        StringBuilder sb = new StringBuilder("http://127.0.0.1:")
                .append(engineHttpPort)
                .append("/ace/getstream?")
                .append(getQueryString())
                .append("&_idx=").append(playlistIndex);
        if(!TextUtils.isEmpty(originalInput)) {
            sb.append("&original_input=").append(Uri.encode(originalInput));
        }
        if(!TextUtils.isEmpty(paramsStr)) {
            // paramsStr is added as given, without encoding, so the caller must pass ready
            // "key=value" pairs.
            sb.append('&').append(paramsStr);
        }
        return Uri.parse(sb.toString());
    }

    @NonNull
    @Override
    public String toString() {
        return "TransportFileDescriptor(" + getQueryString() + " type=" + transportType + ")";
    }

    public static class Builder {
        /**
         * build returns this same instance without copying it, so any setter called after build
         * still changes the descriptor that was handed out.
         */
        private final TransportFileDescriptor mDescriptor = new TransportFileDescriptor();

        public Builder setInfohash(String value) {
            mDescriptor.infohash = value;
            return this;
        }

        public Builder setContentId(String value) {
            mDescriptor.contentId = value;
            return this;
        }

        public Builder setUrl(String value) {
            mDescriptor.url = value;
            return this;
        }

        public TransportFileDescriptor build() {
            return mDescriptor;
        }
    }
}
