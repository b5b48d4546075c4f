/*
 * Search-found group member; updated_at and last_playback_status default to -1 when unset.
 */
package org.ixritra.sdk.controller.api.response;

public class MediaGroupItemFromSearch {
    public String media_key;
    public String name;
    public String infohash;
    public int updated_at;
    public int status;
    public int last_playback_status;

    public MediaGroupItemFromSearch() {
        updated_at = -1;
        last_playback_status = -1;
    }
}
