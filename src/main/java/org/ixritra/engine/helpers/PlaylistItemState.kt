package org.ixritra.engine.helpers

/**
 * Where the current item of the in-app playlist stands.
 */
enum class PlaylistItemState {
    IDLE,
    PLAYING,
    PAUSED,
    ERROR,
}
