/*
 * A group of media items plus search-found items keyed by string; -1 defaults mark no id and no
 * selected index.
 */
package org.ixritra.sdk.controller.api.response;

import java.util.Map;

public class MediaGroup {
    public int id;
    public String name;
    public MediaGroupItem[] media_list;
    public Map<String, MediaGroupItemFromSearch> media_from_search_map;
    public int current_user_media_index;
    public String current_media_key;
    public boolean auto_switch;

    public MediaGroup() {
        id = -1;
        current_user_media_index = -1;
    }
}
