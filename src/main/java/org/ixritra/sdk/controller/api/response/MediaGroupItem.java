/*
 * Playlist item extended with a media key and last playback status.
 */
package org.ixritra.sdk.controller.api.response;

public class MediaGroupItem extends PlaylistItem {
    public String media_key;
    public int last_playback_status;

    public MediaGroupItem() {
        // -1 means no playback status recorded yet.
        last_playback_status = -1;
    }
}
