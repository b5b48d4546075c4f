/*
 * Defines integer codes 0 through 5 for torrent states as compile-time constants, compared by
 * plain equality.
 */
package org.ixritra.engine.torrserver.model

object SessionStatus {
    const val TorrentSTAdded = 0
    const val TorrentSTGettingInfo = 1
    const val TorrentSTPreload = 2
    const val TorrentSTWorking = 3
    const val TorrentSTClosed = 4
    const val TorrentInDB = 5
}
