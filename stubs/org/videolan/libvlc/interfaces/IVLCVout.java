/*
 * Stand-in for libVLC, a renderer whose served build ships only Android native libraries. It
 * plays nothing: it opens the media it is given, reports the player events a session listens for
 * and keeps the time, length and selected tracks.
 */
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    interface Callback {
        void onSurfacesCreated(IVLCVout vout);
        void onSurfacesDestroyed(IVLCVout vout);
    }

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoView(SurfaceView view);
    void setWindowSize(int width, int height);
    void attachViews(OnNewVideoLayoutListener listener);
    void detachViews();
    boolean areViewsAttached();
    void addCallback(Callback callback);
    void removeCallback(Callback callback);
}
