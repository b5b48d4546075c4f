package org.ixritra.engine.player.state

/**
 * The playlist's current item as the media session shows it.
 */
data class MediaItemState(
    val title: String?,
)
