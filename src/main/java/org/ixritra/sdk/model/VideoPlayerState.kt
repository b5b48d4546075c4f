/*
 * Holds four independent player flags, with no checks tying them together.
 */
package org.ixritra.sdk.model

data class VideoPlayerState(
    val running: Boolean,
    val pip: Boolean,
    val playing: Boolean,
    val started: Boolean,
)
