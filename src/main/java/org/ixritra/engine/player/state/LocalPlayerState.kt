package org.ixritra.engine.player.state

/**
 * What the local player reports: its state (a PlaybackStateCompat state), tracks, position and
 * settings. isLive is -1 while nothing is loaded.
 */
data class LocalPlayerState(
    val isPausable: Boolean,
    val isSeekable: Boolean,
    @JvmField val playbackState: Int,
    @JvmField val isLive: Int,
    @JvmField val videoTracks: List<*>,
    @JvmField val audioTracks: List<*>,
    @JvmField val spuTracks: List<*>,
    @JvmField val videoTrack: Int,
    @JvmField val audioTrack: Int,
    @JvmField val spuTrack: Int,
    val time: Long,
    @JvmField val duration: Long,
    @JvmField val rate: Float,
    @JvmField val audioDelay: Long,
    @JvmField val spuDelay: Long,
)
