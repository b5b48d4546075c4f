/*
 * Describes one playlist entry with identifiers, display data, tags and state flags, and orders
 * entries alphabetically by title. Several fields start with defaults: display_number is "?",
 * external_playlist_id is -1, enabled is true, and the other flags are false.
 */
package org.ixritra.sdk.controller.api.response;

public class PlaylistItem implements Comparable<PlaylistItem> {
    public int id;
    public String url;
    public String title;
    public String display_title;
    public String infohash;
    public String hash;
    public String poster;
    public String content_id;
    public String display_number = "?";
    public String[] countries;
    public String[] languages;
    public String[] tags;
    public int epg_id;

    public String content_type;
    public String transport_type;
    public org.ixritra.sdk.controller.api.response.ChannelIcons icons;
    public int external_playlist_id = -1;
    public boolean auto_search = false;
    public boolean is_favorite = false;
    public boolean enabled = true;
    public boolean locked = false;
    public String media_group_current_media_key;
    public boolean media_group_auto_switch = false;

    @Override
    public int compareTo(PlaylistItem item) {
        // Compares titles ignoring case, placing null titles before any non-null title and
        // treating two null titles as equal; a null title sorts ahead of "abc", and "Abc" equals
        // "abc". The argument itself must not be null.
        if(title == null) {
            return item.title == null ? 0 : -1;
        }
        if(item.title == null) {
            return 1;
        }
        return title.compareToIgnoreCase(item.title);
    }
}
