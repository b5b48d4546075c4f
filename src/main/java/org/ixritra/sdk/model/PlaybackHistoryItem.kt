/*
 * One history entry; @JvmOverloads lets Java callers omit the null-defaulted aliases and infohash.
 */
package org.ixritra.sdk.model

data class PlaybackHistoryItem @JvmOverloads constructor(
    val title: String,
    val uri: String,
    val timestamp: Long,
    val aliases: List<String>? = null,
    val infohash: String? = null,
)
