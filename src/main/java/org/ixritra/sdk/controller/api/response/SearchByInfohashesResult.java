/*
 * Pairs an infohash with a numeric status from a search result.
 */
package org.ixritra.sdk.controller.api.response;

public class SearchByInfohashesResult {
    public String infohash;
    public int status;
}
