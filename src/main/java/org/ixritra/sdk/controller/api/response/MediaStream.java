package org.ixritra.sdk.controller.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * Gson model of one stream entry. The getters treat absent, empty and "none" values alike as null,
 * so callers need only one check.
 */
public class MediaStream {
    /**
     * Boxed so that a missing key stays null and can be told apart from false. See hasVideo() and
     * hasVideoRaw().
     */
    @SerializedName("has_video")
    private Boolean hasVideo;

    @SerializedName("has_audio")
    private Boolean hasAudio;

    @SerializedName("is_best_video")
    private Boolean isBestVideo;

    @SerializedName("is_best_audio")
    private Boolean isBestAudio;

    @SerializedName("name")
    public String name;

    // MIME type
    @SerializedName("mime")
    public String mime;

    // Bitrate in kbit/s
    @SerializedName("bitrate")
    public int bitrate;

    @SerializedName("suggested_filename")
    public String suggestedFilename;

    // Playback URL
    @SerializedName("url")
    public String url;

    @SerializedName("display_name")
    public String displayName;

    @SerializedName("type")
    public String type;

    @SerializedName("plugin_name")
    public String pluginName;

    @SerializedName("quality")
    public int quality;

    @SerializedName("is_live")
    public int isLive;

    @SerializedName("synthesized")
    public String synthesized;

    @SerializedName("proxy_download")
    public boolean proxyDownload;

    @SerializedName("protocol")
    public String protocol;

    @SerializedName("metadata")
    public Metadata metadata;

    /**
     * Presence of synthesized field acts as flag.
     */
    public boolean isSynthesized() {
        // Any value counts as set, even an empty string.
        return synthesized != null;
    }

    public String getVcodec() {
        if (metadata == null) {
            return null;
        }
        String v = metadata.vcodec;
        // "none" is compared without regard to case, so "NONE" also yields null.
        return (v != null && !v.isEmpty() && !"none".equalsIgnoreCase(v)) ? v : null;
    }

    public String getAcodec() {
        if (metadata == null) {
            return null;
        }
        String a = metadata.acodec;
        return (a != null && !a.isEmpty() && !"none".equalsIgnoreCase(a)) ? a : null;
    }

    public String getDirectUrl() {
        return metadata != null ? metadata.url : null;
    }

    public String getContainer() {
        return metadata != null ? metadata.container : null;
    }

    public String getExt() {
        if (metadata == null) {
            return null;
        }
        String ext = metadata.ext;
        return (ext != null && !ext.isEmpty() && !"none".equalsIgnoreCase(ext)) ? ext : null;
    }

    public Double getFps() {
        return metadata != null ? metadata.fps : null;
    }

    public String getLanguageLabel() {
        if (metadata == null) {
            return null;
        }
        String lang = metadata.language;
        if (lang == null || lang.isEmpty()) {
            return null;
        }
        int dash = lang.indexOf('-');
        // Keeps only the part before the first dash, so "en-US" gives "EN". A leading dash (dash
        // == 0) leaves the whole string in place.
        String base = dash > 0 ? lang.substring(0, dash) : lang;
        return base.toUpperCase(Locale.US);
    }

    /**
     * Bitrate in kbit/s, preferring metadata.tbr over flat bitrate field.
     */
    public Double getBitrateKbps() {
        // A zero or negative tbr is ignored, and the flat bitrate field is used instead.
        if (metadata != null && metadata.tbr != null && metadata.tbr > 0) {
            return metadata.tbr;
        }
        // bitrate is a primitive, so an absent key reads as 0 and this returns null.
        return bitrate > 0 ? (double) bitrate : null;
    }

    /**
     * Filesize in bytes, preferring metadata.filesize, then filesize_approx.
     */
    public Long getFilesizeBytes() {
        if (metadata == null) {
            return null;
        }
        // A zero or negative size counts as unknown at both levels, so the next source is tried.
        if (metadata.filesize != null && metadata.filesize > 0) {
            return metadata.filesize;
        }
        if (metadata.filesizeApprox != null && metadata.filesizeApprox > 0) {
            return metadata.filesizeApprox;
        }
        return null;
    }

    /**
     * Returns true if the stream includes a video track.
     * Defaults to true for streams that do not include audio/video flags.
     */
    public boolean hasVideo() {
        // A missing flag means the track is assumed present, so older responses show both tracks.
        return hasVideo != null ? hasVideo : true;
    }

    /**
     * Returns true if the stream includes an audio track.
     * Defaults to true for streams that do not include audio/video flags.
     */
    public boolean hasAudio() {
        return hasAudio != null ? hasAudio : true;
    }

    /**
     * Returns true if this stream is marked as the best video stream.
     * Defaults to false when the flag is missing.
     */
    public boolean isBestVideo() {
        return isBestVideo != null ? isBestVideo : false;
    }

    /**
     * Returns true if this stream is marked as the best audio stream.
     * Defaults to false when the flag is missing.
     */
    public boolean isBestAudio() {
        return isBestAudio != null ? isBestAudio : false;
    }

    /**
     * Raw accessor for hasVideo, returns null if the field was absent in the response.
     */
    public Boolean hasVideoRaw() {
        return hasVideo;
    }

    /**
     * Raw accessor for hasAudio, returns null if the field was absent in the response.
     */
    public Boolean hasAudioRaw() {
        return hasAudio;
    }

    /**
     * Normalize raw video codec string into a human-readable label.
     */
    public static String humanizeVcodec(String vcodec) {
        if (vcodec == null || vcodec.isEmpty() || "none".equalsIgnoreCase(vcodec)) {
            return null;
        }
        // Prefix checks accept codec strings with suffixes, so "avc1.x" gives "H.264". Unmatched
        // input is returned unchanged, in its original case.
        String lower = vcodec.toLowerCase();
        if (lower.startsWith("avc1") || lower.startsWith("avc3") || lower.equals("h264")) {
            return "H.264";
        }
        if (lower.startsWith("hev1") || lower.startsWith("hvc1") || lower.equals("h265") || lower.equals("hevc")) {
            return "H.265";
        }
        if (lower.startsWith("av01") || lower.equals("av1")) {
            return "AV1";
        }
        if (lower.startsWith("vp09") || lower.equals("vp9")) {
            return "VP9";
        }
        if (lower.equals("vp8")) {
            return "VP8";
        }
        return vcodec;
    }

    /**
     * Normalize raw audio codec string into a human-readable label.
     */
    public static String humanizeAcodec(String acodec) {
        if (acodec == null || acodec.isEmpty() || "none".equalsIgnoreCase(acodec)) {
            return null;
        }
        String lower = acodec.toLowerCase();
        // This check must run before the generic mp4a check, which would otherwise label HE-AAC as
        // plain AAC.
        if (lower.startsWith("mp4a.40.5")) {
            return "HE-AAC";
        }
        if (lower.startsWith("mp4a") || lower.equals("aac")) {
            return "AAC";
        }
        if (lower.equals("opus")) {
            return "Opus";
        }
        if (lower.equals("mp3")) {
            return "MP3";
        }
        if (lower.equals("vorbis")) {
            return "Vorbis";
        }
        if (lower.equals("ac-3") || lower.equals("ac3")) {
            return "AC-3";
        }
        if (lower.equals("ec-3") || lower.equals("eac3")) {
            return "E-AC-3";
        }
        if (lower.equals("flac")) {
            return "FLAC";
        }
        return acodec;
    }

    /**
     * Normalize container/extension into a human-readable label.
     */
    public String getContainerLabel() {
        // The extension wins over the container. The container is used only when getExt() returns
        // null, which also covers "none".
        String ext = getExt();
        if (ext != null) {
            switch (ext.toLowerCase()) {
                case "mp4":  case "m4v":  return "MP4";
                case "webm":             return "WebM";
                case "m4a":              return "M4A";
                case "mkv":              return "MKV";
                case "flac":             return "FLAC";
                case "wav":              return "WAV";
                case "ogg": case "oga":  return "Ogg";
                case "mp3":              return "MP3";
                case "mov":              return "MOV";
                case "ts": case "mts":   return "TS";
                // Unlisted extensions are upper-cased, so "flv" gives "FLV".
                default:                 return ext.toUpperCase();
            }
        }
        String container = getContainer();
        if (container == null) {
            return null;
        }
        String lower = container.toLowerCase();
        // This is a prefix match, so any value starting with "mp4", "webm" or "m4a" gets the base
        // label. Anything else is returned as is.
        if (lower.startsWith("mp4")) {
            return "MP4";
        }
        if (lower.startsWith("webm")) {
            return "WebM";
        }
        if (lower.startsWith("m4a")) {
            return "M4A";
        }
        return container;
    }

    /**
     * Every field is boxed or a reference, so absent keys stay null rather than 0.
     */
    public static class Metadata {
        @SerializedName("vcodec")     public String vcodec;
        @SerializedName("acodec")     public String acodec;
        @SerializedName("url")        public String url;
        @SerializedName("container")  public String container;
        @SerializedName("ext")        public String ext;
        @SerializedName("fps")        public Double fps;
        @SerializedName("language")   public String language;
        @SerializedName("tbr")        public Double tbr;
        @SerializedName("filesize")   public Long filesize;
        @SerializedName("filesize_approx") public Long filesizeApprox;
    }
}
