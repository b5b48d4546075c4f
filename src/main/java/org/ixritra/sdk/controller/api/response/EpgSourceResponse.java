/*
 * Holds an id, a url and a long last_update for one source.
 */
package org.ixritra.sdk.controller.api.response;

public class EpgSourceResponse {
    public String id;
    public String url;
    public long last_update;
}
