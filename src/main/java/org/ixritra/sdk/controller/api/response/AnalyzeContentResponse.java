/*
 * Gson target for a content analysis reply: fields in snake_case match their JSON keys directly,
 * and the annotated fields map snake_case keys onto camelCase names.
 */
package org.ixritra.sdk.controller.api.response;

import com.google.gson.annotations.SerializedName;

public class AnalyzeContentResponse {
    public String content_type;
    public String infohash;
    public String transport_type;
    public String content_id;
    public String item_url;
    @SerializedName("is_live")
    public int isLive = -1;
    public String title;
    public String[] categories;

    @SerializedName("suggested_filename")
    public String suggestedFilename;

    @SerializedName("wrapper_data")
    public WrapperData wrapperData;
}
