/*
 * Server parameters: the current media owner, the external IP from external_ip, and local
 * addresses from ip_list.
 */
package org.ixritra.sdk.controller.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServerParamsResponse {
    public String current_media_owner;
    @SerializedName("external_ip")
    public String externalIpAddress;
    @SerializedName("ip_list")
    public List<String> localIpAddresses;
}
