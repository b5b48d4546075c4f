/*
 * Holds five string fields naming a content item and its transport.
 */
package org.ixritra.sdk.controller.api.response;

public class DeferredAnalyzeResponse {
    public String content_type;
    public String content_id;
    public String infohash;
    public String item_url;
    public String transport_type;
}
