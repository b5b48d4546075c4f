/*
 * Pairs a required playback URL with a nullable secondary one.
 */
package org.ixritra.sdk.model

data class PlaybackInfo(
    val playbackUrl: String,
    val secondaryPlaybackUrl: String?
)
