/*
 * Serializable status snapshot for a playback session, with the same fields as CommandResponse in
 * a different order.
 */
package org.ixritra.tvprovider.datasource;

import java.io.Serializable;

public class StatusResponse implements Serializable {
    public String status;
    public String playback_session_id;
    public int downloaded;
    public int uploaded;
    public int peers;
    public int speed_down;
    public int speed_up;
    public int total_progress;
    public int progress;
}
