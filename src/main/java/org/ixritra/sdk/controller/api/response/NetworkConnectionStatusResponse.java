/*
 * Response data with one flag telling whether a connection is up; it is false until set.
 */
package org.ixritra.sdk.controller.api.response;

public class NetworkConnectionStatusResponse {
    public boolean connected;
}
