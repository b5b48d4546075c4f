/*
 * Holds a provider's id, name, url and an integer enabled flag.
 */
package org.ixritra.sdk.controller.api.response;

public class SearchProviderResponse {
    public int id;
    public String name;
    public String url;
    public int enabled;
}
