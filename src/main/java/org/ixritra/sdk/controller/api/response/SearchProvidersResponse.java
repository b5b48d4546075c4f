/*
 * Holds the providers array as SearchProviderResponse entries.
 */
package org.ixritra.sdk.controller.api.response;

public class SearchProvidersResponse {
    public SearchProviderResponse[] providers;
}
