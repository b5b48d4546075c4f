/*
 * Gson target for the config reply consumed by SearchProviderManager.setSources.
 */
package org.ixritra.tvapp.main;

public class SearchProviderSourcesResponse {
    boolean delete_old_providers = false;
    SearchProviderItemResponse[] providers;
    String[] sources;
}
