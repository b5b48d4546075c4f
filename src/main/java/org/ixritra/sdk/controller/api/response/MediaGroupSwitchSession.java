/*
 * Holds the session id returned when a media group switch begins.
 */
package org.ixritra.sdk.controller.api.response;

public class MediaGroupSwitchSession {
    public String session_id;
}
