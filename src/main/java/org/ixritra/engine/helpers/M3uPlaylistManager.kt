/*
 * A single shared holder of the open playlist. setCurrentPlaylist replaces the URI and the items
 * and publishes a fresh state to observers.
 */
package org.ixritra.engine.helpers

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import org.ixritra.engine.model.M3uPlaylistItem

/**
 * The playlist opened in the app: its URI, its items and where it stands.
 */
object M3uPlaylistManager {
    var playlistUri: String? = null
        private set
    var itemsState = M3uPlaylistItemsState(emptyList())
        private set
    private val stateSubject = BehaviorSubject.createDefault(M3uPlaylistState(false, false, -1, PlaylistItemState.IDLE))
    /**
     * Never null, because the subject starts with a default state.
     */
    val state: M3uPlaylistState
        get() = stateSubject.value!!

    fun observeState(): Observable<M3uPlaylistState> = stateSubject

    fun setCurrentPlaylist(uri: String, items: List<M3uPlaylistItem>, position: Int?) {
        playlistUri = uri
        itemsState = M3uPlaylistItemsState(items)
        // With no position given, the position is -1 and the second flag is false; the item state
        // restarts at IDLE.
        stateSubject.onNext(M3uPlaylistState(items.isNotEmpty(), position != null, position ?: -1, PlaylistItemState.IDLE))
    }
}
