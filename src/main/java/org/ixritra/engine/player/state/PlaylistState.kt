package org.ixritra.engine.player.state

/**
 * The local playlist: its current item and position, its length, its repeat and shuffle modes, and
 * whether it is moving to another item.
 */
data class PlaylistState(
    val mediaItem: MediaItemState?,
    val position: Int,
    val size: Int,
    val repeatType: Int,
    val isShuffling: Boolean,
    val isSkipping: Boolean,
) {
    fun hasNext() = position + 1 < size

    fun hasPrev() = position > 0

    companion object {
        @JvmStatic
        fun empty() = PlaylistState(null, -1, 0, 0, false, false)
    }
}
