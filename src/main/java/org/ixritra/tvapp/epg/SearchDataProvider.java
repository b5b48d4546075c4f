/*
 * Source of search state (local or not, current query and category) and paged loading of grouped
 * search results through a callback.
 */
package org.ixritra.tvapp.epg;

import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.api.response.GrouppedSearchResponse;

public interface SearchDataProvider {
    public boolean isLocalSearch();
    public String getCurrentQuery();
    public String getCurrentCategory();
    public boolean loadNextPage(Callback<GrouppedSearchResponse> callback);
}
