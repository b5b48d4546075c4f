/*
 * Status reply telling whether a playlist is loaded, plus nested version details.
 */
package org.ixritra.sdk.controller.api.response;

public class StatusResponse {
    public boolean playlist_loaded;
    public VersionResponse version;
}
