/*
 * Describes one content provider with its playlist URL and refresh interval.
 */
package org.ixritra.sdk.controller.api.response;

public class ContentProvider {
    public String name;
    public String description;
    public String playlist_url;
    public int update_interval_seconds;
}
