package org.ixritra.engine;

import android.net.Uri;

/**
 * An item that the engine side plays, by the URI it plays from, with what a player shows of it.
 * The engine's status tells whether it is live.
 */
public class MediaItem {
    private final Uri mPlaybackUri;
    private final String mTitle;
    private final String mArtist;
    private final String mAlbum;
    private boolean mLive;

    public MediaItem(Uri playbackUri) {
        this(playbackUri, null, null, null);
    }

    public MediaItem(Uri playbackUri, String title, String artist, String album) {
        mPlaybackUri = playbackUri;
        mTitle = title;
        mArtist = artist;
        mAlbum = album;
    }

    public Uri getPlaybackUri() {
        return mPlaybackUri;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public boolean isLive() {
        return mLive;
    }

    public void setLive(boolean live) {
        mLive = live;
    }
}
