package org.ixritra.sdk.controller.api.response;

public class EpgSourceResponse {
    public int id;
    public String url;
    public long last_update;
}
