/*
 * Wraps a Channel together with the playback state gathered for it: transport descriptor, engine
 * session, user agent and chosen media file. For direct channels the playback URI comes from the
 * channel itself; otherwise it comes from the engine session's playback URL, so other items need
 * setEngineSession before playback. Methods that ask the channel whether it is direct rethrow
 * ChannelNotParsedException as IllegalStateException, so callers should check isParsed first.
 */
package org.ixritra.tvprovider.model;

import android.net.Uri;

import java.io.Serializable;
import java.util.Locale;

import org.ixritra.sdk.EngineSession;
import org.ixritra.sdk.controller.api.TransportFileDescriptor;
import org.ixritra.sdk.controller.api.response.MediaFilesResponse;
import org.ixritra.tvapp.exceptions.ChannelNotParsedException;
import org.ixritra.tvapp.model.Channel;

public class MediaItem implements Serializable
{
    private Channel mChannel;
    private TransportFileDescriptor mDescriptor = null;
    private EngineSession mSession = null;
    private String mUserAgent = null;
    private MediaFilesResponse.MediaFile mMediaFile = null;

    public MediaItem(Channel channel)
    {
        mChannel = channel;
    }

    public Channel getChannel() {
        return mChannel;
    }

    public TransportFileDescriptor getDescriptor() {
        return mDescriptor;
    }

    public void setDescriptor(TransportFileDescriptor descriptor) {
        mDescriptor = descriptor;
    }

    public MediaFilesResponse.MediaFile getMediaFile() {
        return mMediaFile;
    }

    public void setMediaFile(MediaFilesResponse.MediaFile mediaFile) {
        mMediaFile = mediaFile;
    }

    public boolean isStarted() {
        return mSession != null;
    }

    public boolean isLive() {
        // Before an engine session is attached the item counts as live; after that, the session's
        // isLive flag decides, with any nonzero value meaning live.
        return mSession == null ? true : mSession.isLive != 0;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    public EngineSession getEngineSession() {
        return mSession;
    }

    public void setEngineSession(EngineSession session) {
        mSession = session;
    }

    public boolean isParsed() {
        return mChannel.isParsed();
    }

    public boolean isP2PItem() {
        try {
            return !mChannel.isDirect();
        }
        catch (ChannelNotParsedException e) {
            throw new IllegalStateException(e);
        }
    }

    public Uri getPlaybackUri() { return getPlaybackUri(false); }

    /**
     * With silent set, a non-direct item that lacks a session returns null instead of throwing
     * IllegalStateException; direct channels never need a session.
     */
    public Uri getPlaybackUri(boolean silent) {
        try {
            if(mChannel.isDirect()) {
                return Uri.parse(mChannel.getDirectMediaUrl());
            }
            else if(mSession != null) {
                return Uri.parse(mSession.playbackUrl);
            }
            else if(!silent) {
                throw new IllegalStateException("missing engine session");
            } else {
                return null;
            }
        }
        catch (ChannelNotParsedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        return String.format(
                Locale.getDefault(),
                "<Session: mDescriptor=%s id=%d>",
                mDescriptor,
                mChannel.getId()
        );
    }
}
