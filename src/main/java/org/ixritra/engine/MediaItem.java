package org.ixritra.engine;

import android.net.Uri;

/**
 * An item that the engine side plays, by the URI it plays from.
 */
public class MediaItem {
    private final Uri mPlaybackUri;

    public MediaItem(Uri playbackUri) {
        mPlaybackUri = playbackUri;
    }

    public Uri getPlaybackUri() {
        return mPlaybackUri;
    }
}
