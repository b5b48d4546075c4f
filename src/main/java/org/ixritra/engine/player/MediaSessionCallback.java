/*
 * Turns media session callbacks into calls on MediaSessionService, passing 1 as the first argument
 * of each. Play, pause, stop, skip, queue, seek and speed go straight to the service. Repeat and
 * shuffle go to the service's playlist manager and are dropped when there is none. Custom actions
 * carry their argument in the extras under "value": an int for every action except mute, which
 * reads a boolean.
 */
package org.ixritra.engine.player;

import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

/**
 * The media session's transport controls and media buttons, for the local player. Volume, mute,
 * tracks and delays come as custom actions with their "value".
 */
public class MediaSessionCallback extends MediaSessionCompat.Callback {
    /**
     * onCustomAction matches these strings exactly, and an unknown action is ignored.
     */
    public static final String ACTION_SET_VOLUME = "org.ixritra.action.set_volume";
    public static final String ACTION_MUTE = "org.ixritra.action.mute";
    public static final String ACTION_SET_VIDEO_TRACK = "org.ixritra.action.set_video_track";
    public static final String ACTION_SET_AUDIO_TRACK = "org.ixritra.action.set_audio_track";
    public static final String ACTION_SET_SPU_TRACK = "org.ixritra.action.set_spu_track";
    public static final String ACTION_SET_AUDIO_DELAY = "org.ixritra.action.set_audio_delay";
    public static final String ACTION_SET_SPU_DELAY = "org.ixritra.action.set_spu_delay";

    private final MediaSessionService mService;

    public MediaSessionCallback(MediaSessionService service) {
        mService = service;
    }

    @Override
    public void onPlay() {
        mService.play(1);
    }

    @Override
    public void onPause() {
        mService.pause(1);
    }

    @Override
    public void onStop() {
        mService.stop(false, true, false);
    }

    @Override
    public void onSkipToNext() {
        mService.next(1);
    }

    @Override
    public void onSkipToPrevious() {
        mService.previousOrRewind(1);
    }

    @Override
    public void onSkipToQueueItem(long id) {
        // Queue ids are taken as playlist positions; the cast to int truncates an id outside int
        // range.
        mService.playIndex(1, (int) id);
    }

    @Override
    public void onSeekTo(long pos) {
        mService.seekTo(1, pos);
    }

    @Override
    public void onSetPlaybackSpeed(float speed) {
        mService.setRate(1, speed);
    }

    @Override
    public void onSetRepeatMode(int repeatMode) {
        // The PlaybackStateCompat repeat mode is stored as given. The playlist treats ONE as
        // repeating the current item and any other mode except NONE as wrapping around the list.
        if(mService.getPlaylistManager() != null) {
            mService.getPlaylistManager().setRepeatType(repeatMode);
        }
    }

    @Override
    public void onSetShuffleMode(int shuffleMode) {
        if(mService.getPlaylistManager() != null) {
            // Any shuffle mode other than none, whether all or group, turns shuffling on.
            mService.getPlaylistManager().setShuffling(shuffleMode != 0);
        }
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        // Missing extras or a missing key give 0, so a set-volume action without a value sets the
        // volume to 0.
        int value = extras != null ? extras.getInt("value") : 0;
        switch(action) {
            case ACTION_SET_VOLUME:
                mService.setVolume(1, value);
                break;
            case ACTION_MUTE:
                // Mute reads a boolean, and missing extras mean unmute.
                mService.mute(1, extras != null && extras.getBoolean("value"));
                break;
            case ACTION_SET_VIDEO_TRACK:
                mService.setVideoTrack(1, value);
                break;
            case ACTION_SET_AUDIO_TRACK:
                mService.setAudioTrack(1, value);
                break;
            case ACTION_SET_SPU_TRACK:
                mService.setSpuTrack(1, value);
                break;
            case ACTION_SET_AUDIO_DELAY:
                mService.setAudioDelay(1, value);
                break;
            case ACTION_SET_SPU_DELAY:
                mService.setSpuDelay(1, value);
                break;
        }
    }
}
