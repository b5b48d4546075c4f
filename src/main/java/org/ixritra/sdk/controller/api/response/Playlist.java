/*
 * Playlist reply: an identifying hash, an error flag defaulting to false, and the items.
 */
package org.ixritra.sdk.controller.api.response;

public class Playlist {
    public String playlist_hash;
    public boolean got_errors = false;
    public PlaylistItem[] playlist;
}
