/*
 * @JvmOverloads lets Java callers leave out any trailing run of the last three defaulted
 * parameters.
 */
package org.ixritra.sdk.model

data class FavoriteItem @JvmOverloads constructor(
    val title: String,
    val uri: String,
    val timestamp: Long,
    val aliases: List<String>? = null,
    val infohash: String? = null,
    val removed: Boolean = false,
)
