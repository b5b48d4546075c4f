/*
 * Holds one playlist's id, name, url, credentials, update interval and last update time.
 */
package org.ixritra.sdk.controller.api.response;

public class ExternalPlaylistResponse {
    public int id;
    public String name;
    public String url;
    public String login;
    public String password;
    public int update_interval;
    public long last_update;
}
