/*
 * Groups a stream index with nullable video and audio MediaStream values.
 */
package org.ixritra.sdk.model

import org.ixritra.sdk.controller.api.response.MediaStream

data class PlaybackStream(
    val streamIndex: Int,
    val videoStream: MediaStream?,
    val audioStream: MediaStream?,
)
