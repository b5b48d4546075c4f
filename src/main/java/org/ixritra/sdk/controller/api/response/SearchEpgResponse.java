/*
 * Holds one EPG entry: an id, a name, start and stop, a description and poster fields.
 */
package org.ixritra.sdk.controller.api.response;

public class SearchEpgResponse {
    public long id;
    public String name;
    public long start;
    public long stop;
    public String description;
    public String poster;
    public String poster_uri;
}
