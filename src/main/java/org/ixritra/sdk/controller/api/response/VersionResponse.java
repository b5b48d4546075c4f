/*
 * Version reply with build code, version name, platform and the WebSocket port read from
 * websocket_port.
 */
package org.ixritra.sdk.controller.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class VersionResponse {
    public int code;
    public String version;
    public String platform;

    @SerializedName("websocket_port")
    public int websocketPort;

    /**
     * Numbers are formatted with the device's default locale, so the digits can vary with that
     * locale.
     */
    @Override
    public String toString() {
        return String.format(
            Locale.getDefault(),
            "Version(code=%d name=%s platform=%s ws=%d)",
            this.code,
            this.version,
            this.platform,
            this.websocketPort
        );
    }
}
