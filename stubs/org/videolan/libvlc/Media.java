/*
 * Stand-in for libVLC, a renderer whose served build ships only Android native libraries. It
 * plays nothing: it opens the media it is given, reports the player events a session listens for
 * and keeps the time, length and selected tracks.
 */
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

import java.util.ArrayList;
import java.util.List;

public class Media implements IMedia {
    private final Uri mUri;
    private final List<String> mOptions = new ArrayList<>();
    private EventListener mListener;

    public Media(LibVLC libVLC, Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        mOptions.add(enabled ? ":codec=mediacodec" : ":codec=avcodec");
    }

    public void addOption(String option) {
        mOptions.add(option);
    }

    public void release() {
    }
}
