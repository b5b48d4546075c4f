/*
 * Holds an item's infohash, url, name, status, bitrate and in_playlist flag.
 */
package org.ixritra.sdk.controller.api.response;

public class SearchItemResponse {
    public String infohash;
    public String url;
    public String name;
    public int status;
    public int bitrate;
    public boolean in_playlist;
}
