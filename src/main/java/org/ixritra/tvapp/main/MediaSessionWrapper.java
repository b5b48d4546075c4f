/*
 * Publishes the channel and program on screen to a MediaSessionCompat, together with whether
 * playback is on. The session is made active when the wrapper is built. update then sets the
 * metadata and the playback state together, and release deactivates and frees the session.
 */
package org.ixritra.tvapp.main;

import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.model.Program;

/**
 * The now-playing media session: the channel and program on screen, and whether it plays.
 */
class MediaSessionWrapper {
    private static final String TAG = "AS/TV/MediaSession";

    private final MediaSessionCompat mSession;

    MediaSessionWrapper(Context context, PendingIntent sessionActivity) {
        mSession = new MediaSessionCompat(context, TAG);
        mSession.setSessionActivity(sessionActivity);
        mSession.setActive(true);
    }

    /**
     * A blocked screen shows no channel or program.
     */
    void update(boolean screenBlocked, Channel channel, Program program) {
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
        // When the screen is blocked or there is no channel, the metadata goes out empty and the
        // state is set to stopped.
        if(!screenBlocked && channel != null) {
            metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, channel.getDisplayName());
            // When there is no program, the channel name is used as the title too.
            metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                    program != null ? program.getTitle() : channel.getDisplayName());
            if(program != null) {
                // The duration is the program's length: start 1,000,000 and end 4,600,000 give
                // 3,600,000 ms.
                metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                        program.getEndTimeUtcMillis() - program.getStartTimeUtcMillis());
            }
        }
        mSession.setMetadata(metadata.build());
        setPlaybackState(!screenBlocked && channel != null);
    }

    void setPlaybackState(boolean playing) {
        // No playback position is reported, and the speed is fixed at 1.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_STOPPED,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
    }

    void release() {
        mSession.setActive(false);
        mSession.release();
    }
}
