/*
 * Holds the playlist array as ExternalPlaylistResponse entries.
 */
package org.ixritra.sdk.controller.api.response;

public class ExternalPlaylistsResponse {
    public ExternalPlaylistResponse[] playlist;
}
