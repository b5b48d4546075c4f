/*
 * Holds one search provider result as a URL and a name.
 */
package org.ixritra.tvapp.main;

public class SearchProviderItemResponse {
    String url;
    String name;
}
