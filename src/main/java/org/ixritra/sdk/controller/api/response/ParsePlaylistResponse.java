/*
 * Holds the epg_sources array of strings.
 */
package org.ixritra.sdk.controller.api.response;

public class ParsePlaylistResponse {
    public String[] epg_sources;
}
