package org.ixritra.engine.privatemodules;

import org.ixritra.engine.PlaybackManager;

/**
 * The purchase-checking part of the playback manager; this build adds nothing to it.
 */
public class PlaybackManagerPrivate {
    public PlaybackManagerPrivate(PlaybackManager playbackManager) {
    }
}
