/*
 * Serializable result of starting playback, holding the session id, the playback, stat, command
 * and event URLs, the infohash and three flags.
 */
package org.ixritra.tvprovider.datasource;

import java.io.Serializable;

public class PlaybackResponse implements Serializable {
    public String playback_session_id;
    public String playback_url;
    public String stat_url;
    public String command_url;
    public String event_url;
    public String infohash;
    /**
     * is_live and is_encrypted start at -1, so a value that was never set can be told apart from
     * 0.
     */
    public int is_live = -1;
    public int is_encrypted = -1;
    public boolean is_direct;
}
