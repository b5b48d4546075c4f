/*
 * Builds one display label per stream: the display name, or the plain name when the display name
 * is empty, followed by the stream's non-empty details in parentheses.
 */
package org.ixritra.engine.helpers;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.ixritra.sdk.controller.api.response.MediaStream;

/**
 * Labels of a content's streams for the user: its name, then quality, language, container and
 * codecs, and optionally its size and bitrate.
 */
public class StreamLabels {
    public static String buildFriendlyLabel(MediaStream stream, boolean withSize, boolean withBitrate) {
        List<String> parts = new ArrayList<>();
        // A video stream with quality 0 gets no quality part, and an audio-only stream gets
        // "audio".
        if(stream.hasVideo() && stream.quality > 0) {
            parts.add(stream.quality + "p");
        }
        else if(!stream.hasVideo() && stream.hasAudio()) {
            parts.add("audio");
        }
        addIfSet(parts, stream.getLanguageLabel());
        addIfSet(parts, stream.getContainerLabel());
        addIfSet(parts, MediaStream.humanizeVcodec(stream.getVcodec()));
        addIfSet(parts, MediaStream.humanizeAcodec(stream.getAcodec()));
        Long size = stream.getFilesizeBytes();
        if(withSize && size != null) {
            // Uses decimal megabytes, so 1,500,000 bytes become "1.5 MB".
            parts.add(String.format(Locale.US, "%.1f MB", size / 1e6));
        }
        Double kbps = stream.getBitrateKbps();
        if(withBitrate && kbps != null) {
            // Rounds to whole kbps, so 127.6 becomes "128 kbps".
            parts.add(Math.round(kbps) + " kbps");
        }

        String name = TextUtils.isEmpty(stream.displayName) ? stream.name : stream.displayName;
        // With no details the name stands alone; otherwise the label looks like "Movie (720p,
        // mp4)".
        return parts.isEmpty() ? name : name + " (" + TextUtils.join(", ", parts) + ")";
    }

    /**
     * Null and empty values are both skipped.
     */
    private static void addIfSet(List<String> parts, String value) {
        if(!TextUtils.isEmpty(value)) {
            parts.add(value);
        }
    }
}
