package org.ixritra.sdk.interfaces;

import org.ixritra.sdk.EngineSession;

/**
 * The playback manager's side that players listen to.
 */
public interface IIxriTraManager {
    interface PlaybackStateCallback {
        void onPlaylistUpdated();
        void onPrebuffering(EngineSession session, int progress);
        void onStart(EngineSession session);
        void onPlay(EngineSession session);
        void onStop(String error);
    }
}
