/*
 * Groups the playlist's presence, active flag, position and playback state.
 */
package org.ixritra.engine.helpers

data class M3uPlaylistState(
    val hasPlaylist: Boolean,
    val hasActivePlaylist: Boolean,
    val position: Int,
    val playbackState: PlaylistItemState,
)
