/*
 * Response carrying a single PIN string, which stays null until assigned.
 */
package org.ixritra.sdk.controller.api.response;

public class PinResponse {
    public String pin;
}
