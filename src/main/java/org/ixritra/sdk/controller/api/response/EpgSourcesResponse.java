/*
 * Wraps an array of EpgSourceResponse, which stays null until assigned.
 */
package org.ixritra.sdk.controller.api.response;

public class EpgSourcesResponse {
    public EpgSourceResponse[] sources;
}
