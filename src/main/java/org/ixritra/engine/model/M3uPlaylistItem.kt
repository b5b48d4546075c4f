package org.ixritra.engine.model

import org.ixritra.engine.helpers.PlaylistItemState

/**
 * One entry of an M3U playlist: its #EXTINF title, duration and tags, its URL, and its playback
 * state once the in-app playlist plays it (null until then).
 */
data class M3uPlaylistItem(
    val title: String,
    val url: String,
    val duration: Int,
    val tags: List<M3uPlaylistTag>,
    val state: PlaylistItemState?,
)
