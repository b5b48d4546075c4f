package org.ixritra.tvapp.model;

/**
 * A search provider: the name shown and the URL searched.
 */
public class SearchProvider {
    private final String mName;
    private final String mUrl;

    public SearchProvider(String name, String url) {
        mName = name;
        mUrl = url;
    }

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }
}
