/*
 * Wraps the parsed playlist items as a single immutable value.
 */
package org.ixritra.engine.helpers

import org.ixritra.engine.model.M3uPlaylistItem

data class M3uPlaylistItemsState(
    val items: List<M3uPlaylistItem>
)
