/*
 * Maps Open Graph properties, whose keys carry the og: prefix, onto plain fields through Gson
 * names.
 */
package org.ixritra.sdk.controller.api.response;

import com.google.gson.annotations.SerializedName;

public class OpenGraphMetadata {
    @SerializedName("og:title")
    public String title;

    @SerializedName("og:image")
    public String image;

    /**
     * Width and height are primitive ints, so a missing key leaves 0 rather than null.
     */
    @SerializedName("og:image:width")
    public int imageWidth;

    @SerializedName("og:image:height")
    public int imageHeight;

    @SerializedName("og:site_name")
    public String siteName;

    @SerializedName("og:type")
    public String type;

    @SerializedName("og:url")
    public String url;
}
