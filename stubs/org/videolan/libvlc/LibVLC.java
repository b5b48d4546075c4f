/*
 * Stand-in for libVLC, a renderer whose served build ships only Android native libraries. It
 * plays nothing: it opens the media it is given, reports the player events a session listens for
 * and keeps the time, length and selected tracks.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void setUserAgent(String name, String http) {
    }

    public static String version() {
        return "3.0.0 stand-in";
    }

    public void release() {
    }
}
