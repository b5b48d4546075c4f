/*
 * Holds one row of the source selector: a media key (which may be AUTO_KEY or SEARCH_KEY rather
 * than a real key), a display label, and a status that the adapter changes in place when updates
 * arrive.
 */
package org.ixritra.tvprovider.model;

import org.ixritra.sdk.utils.Preconditions;

public class MediaGroupSelectorItem  {
    public static final String AUTO_KEY = "auto";
    public static final String SEARCH_KEY = "search";

    private String mMediaKey;
    private String mName;
    private int mStatus;

    MediaGroupSelectorItem(String mediaKey, int status, String name) {
        Preconditions.checkNotNull(mediaKey);
        mMediaKey = mediaKey;
        mName = name;
        mStatus = status;
    }

    public String getName() {
        return mName;
    }

    public String getMediaKey() { return mMediaKey; }

    public int getStatus() { return mStatus; }
    public void setStatus(int status) {
        mStatus = status;
    }
}
