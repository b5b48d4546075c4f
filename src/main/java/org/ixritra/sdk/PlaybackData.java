/*
 * Holds what a playback session is started with, as public mutable fields. The constructor fills
 * only the descriptor and media file, so the rest keep Java defaults (null, false, 0) until
 * callers set them.
 */
package org.ixritra.sdk;

import org.ixritra.sdk.controller.api.TransportFileDescriptor;
import org.ixritra.sdk.controller.api.response.MediaFilesResponse;

/**
 * What a playback session is started with.
 */
public class PlaybackData {
    public TransportFileDescriptor descriptor;
    public MediaFilesResponse.MediaFile mediaFile;
    public String outputFormat;
    public boolean useFixedSid;
    public int stopPrevReadThread;
    public boolean useTimeshift;
    public int streamIndex;
    public SelectedPlayer selectedPlayer;

    public PlaybackData(TransportFileDescriptor descriptor, MediaFilesResponse.MediaFile mediaFile) {
        this.descriptor = descriptor;
        this.mediaFile = mediaFile;
    }

    public void setSelectedPlayer(SelectedPlayer player) {
        selectedPlayer = player;
    }
}
