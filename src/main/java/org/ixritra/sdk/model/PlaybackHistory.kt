/*
 * Wraps a list of PlaybackHistoryItem entries in a single items property.
 */
package org.ixritra.sdk.model

data class PlaybackHistory(
    val items: List<PlaybackHistoryItem>,
)
