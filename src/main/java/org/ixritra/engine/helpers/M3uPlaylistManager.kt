package org.ixritra.engine.helpers

import org.ixritra.engine.model.M3uPlaylistItem

/**
 * The playlist opened in the app: its URI, its items and where it stands.
 */
object M3uPlaylistManager {
    var playlistUri: String? = null
        private set
    var itemsState = M3uPlaylistItemsState(emptyList())
        private set
    var state = M3uPlaylistState(false, false, -1, PlaylistItemState.IDLE)
        private set

    fun setCurrentPlaylist(uri: String, items: List<M3uPlaylistItem>, position: Int?) {
        playlistUri = uri
        itemsState = M3uPlaylistItemsState(items)
        state = M3uPlaylistState(items.isNotEmpty(), position != null, position ?: -1, PlaylistItemState.IDLE)
    }
}
