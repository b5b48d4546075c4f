package org.ixritra.engine.model

/**
 * One key="value" attribute of an #EXTINF line, such as tvg-id or group-title.
 */
data class M3uPlaylistTag(
    val key: String,
    val value: String,
)
