package org.ixritra.sdk;

import androidx.annotation.NonNull;

import org.ixritra.sdk.controller.api.response.VastTag;

/**
 * A playback session that the engine started: the URL to play and its ids.
 */
public class EngineSession {
    public int clientSessionId;
    public String playbackSessionId;
    public String session_id;
    public String playbackUrl;
    public int isLive;
    public int manifestAccessMode;
    public VastTag[] vastTags;

    @NonNull
    @Override
    public String toString() {
        return "EngineSession(client=" + clientSessionId + " playback=" + playbackSessionId + " url=" + playbackUrl + ")";
    }
}
