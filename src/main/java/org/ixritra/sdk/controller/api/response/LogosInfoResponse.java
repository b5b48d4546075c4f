/*
 * Reply carrying only a count of available logos.
 */
package org.ixritra.sdk.controller.api.response;

public class LogosInfoResponse {
    public int count_logos;
}
