/*
 * Wraps a media item: its title, provider, main and download URLs, and the streams with the chosen
 * stream's id.
 */
package org.ixritra.sdk.controller.api.response;

import com.google.gson.annotations.SerializedName;

public class WrapperData {
    @SerializedName("available_streams")
    public MediaStream[] availableStreams;

    /**
     * A missing key leaves 0, which cannot be told apart from an explicit id of 0.
     */
    @SerializedName("selected_stream_id")
    public int selectedStreamId;

    @SerializedName("title")
    public String title;

    @SerializedName("provider_name")
    public String providerName;

    @SerializedName("download_url")
    public String downloadUrl;

    @SerializedName("main_url")
    public String mainUrl;
}
