/*
 * Serializable snapshot of a playback session's transfer state: status, session id, progress
 * values, download and upload totals, peer count and speeds.
 */
package org.ixritra.tvprovider.datasource;

import java.io.Serializable;

public class CommandResponse implements Serializable {
    public String status;
    public String playback_session_id;
    public int total_progress;
    public int progress;
    public int downloaded;
    public int uploaded;
    public int peers;
    public int speed_down;
    public int speed_up;
}
