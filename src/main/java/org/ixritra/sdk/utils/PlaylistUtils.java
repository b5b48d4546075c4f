/*
 * Builds the URI of one playlist item by passing the index, engine HTTP port, original input and
 * parameter string straight to the descriptor's getMrl.
 */
package org.ixritra.sdk.utils;

import android.net.Uri;

import org.ixritra.sdk.controller.api.TransportFileDescriptor;

public class PlaylistUtils {
    public static Uri createPlaylistItemUri(
            TransportFileDescriptor descriptor,
            int playlistIndex,
            int engineHttpPort,
            String originalInput,
            String paramsStr)
    {
        return descriptor.getMrl(playlistIndex, engineHttpPort, originalInput, paramsStr);
    }
}
