/*
 * Holds a single public url string and has no behavior.
 */
package org.ixritra.sdk.controller.api.response;

public class CheckSearchProviderResponse {
    public String url;
}
