/*
 * Gson wrapper for a JSON object holding the providers array.
 */
package org.ixritra.sdk.controller.api.response;

public class ContentProvidersResponse {
    public ContentProvider[] providers;
}
