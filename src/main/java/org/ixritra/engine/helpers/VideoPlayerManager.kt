package org.ixritra.engine.helpers

import org.ixritra.engine.player.VideoPlayerActivity

/**
 * The video screen that is open, if one is.
 */
object VideoPlayerManager {
    var playerInstance: VideoPlayerActivity? = null
}
