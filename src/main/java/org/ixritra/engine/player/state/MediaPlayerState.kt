package org.ixritra.engine.player.state

/**
 * The media session service's whole state: the local player, its volume, the local playlist and
 * the in-app playlist played here and on a remote device. Equal states compare equal, so
 * unchanged states are not rendered again.
 */
data class MediaPlayerState(
    val isPausable: Boolean,
    val isSeekable: Boolean,
    val playbackState: Int,
    val isLive: Int,
    val videoTracks: List<*>,
    val audioTracks: List<*>,
    val spuTracks: List<*>,
    val videoTrack: Int,
    val audioTrack: Int,
    val spuTrack: Int,
    val time: Long,
    val duration: Long,
    val volume: Int,
    val isMuted: Boolean,
    val canChangeVolume: Boolean,
    val rate: Float,
    val audioDelay: Long,
    val spuDelay: Long,
    val playlist: PlaylistState,
    val localPlaylist: Any?,
    val remotePlaylist: Any?,
    val isRemote: Boolean,
    val isSkipping: Boolean,
) {
    val mediaItem: MediaItemState?
        get() = playlist.mediaItem

    fun hasNext() = playlist.hasNext()

    fun hasPrev() = playlist.hasPrev()
}
