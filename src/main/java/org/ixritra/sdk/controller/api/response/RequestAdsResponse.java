/*
 * Ad request reply holding the VAST tags read from the vast_tags key.
 */
package org.ixritra.sdk.controller.api.response;

import com.google.gson.annotations.SerializedName;

public class RequestAdsResponse {
    @SerializedName("vast_tags")
    public VastTag[] vastTags;
}
