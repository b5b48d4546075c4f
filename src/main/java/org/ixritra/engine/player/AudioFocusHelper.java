/*
 * Requests and gives up media audio focus for movie content, and turns focus changes into the
 * service's pause and play broadcasts, sent only to this app's package. changeAudioFocus is the
 * only way in. mHasFocus keeps repeated requests or abandons from reaching the AudioManager.
 * mLossTransient remembers that a pause came from a short loss, so that only that kind of pause is
 * undone when focus returns.
 */
package org.ixritra.engine.player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import androidx.media.AudioAttributesCompat;
import androidx.media.AudioFocusRequestCompat;
import androidx.media.AudioManagerCompat;

/**
 * Holds the audio focus while the local player plays. Losing it pauses playback; after a transient
 * loss playback resumes when the focus comes back.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final Context mContext;
    private final AudioManager mAudioManager;
    private final AudioFocusRequestCompat mRequest;
    private boolean mHasFocus;
    private boolean mLossTransient;

    public AudioFocusHelper(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mRequest = new AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributesCompat.Builder()
                        .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MOVIE)
                        .build())
                .setOnAudioFocusChangeListener(this)
                .build();
    }

    public void changeAudioFocus(boolean acquire) {
        if(acquire && !mHasFocus) {
            // Stays false when the request is refused, so the next acquire call asks again.
            mHasFocus = AudioManagerCompat.requestAudioFocus(mAudioManager, mRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        else if(!acquire && mHasFocus) {
            // Giving up focus also forgets a transient loss, so a later gain sends no play
            // broadcast.
            AudioManagerCompat.abandonAudioFocusRequest(mAudioManager, mRequest);
            mHasFocus = false;
            mLossTransient = false;
        }
    }

    public boolean getLossTransient() {
        return mLossTransient;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch(focusChange) {
            // A permanent loss clears mHasFocus, so the next acquire requests focus again. It
            // leaves mLossTransient alone, so no play follows a later gain unless a transient loss
            // came before.
            case AudioManager.AUDIOFOCUS_LOSS:
                mHasFocus = false;
                send(MediaSessionService.BROADCAST_PAUSE);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // Ducking is treated like a transient loss: playback pauses instead of lowering its
            // volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mLossTransient = true;
                send(MediaSessionService.BROADCAST_PAUSE);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Play is sent only after a transient loss; a gain after a permanent loss leaves
                // playback paused.
                if(mLossTransient) {
                    mLossTransient = false;
                    send(MediaSessionService.BROADCAST_PLAY);
                }
                break;
        }
    }

    private void send(String action) {
        mContext.sendBroadcast(new Intent(action).setPackage(mContext.getPackageName()));
    }
}
