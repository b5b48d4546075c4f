package org.ixritra.engine.player;

import android.content.Context;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * The local player's volume (0-100) and mute. The player takes the volume it hears: 0 while muted.
 * Each new playback gets them again.
 */
public class AudioController {
    private final LocalPlayer mPlayer;
    private final BehaviorSubject<Integer> mState = BehaviorSubject.createDefault(100);
    private int mVolume = 100;
    private boolean mMuted;

    public AudioController(Context context, LocalPlayer player) {
        mPlayer = player;
    }

    public Observable<Integer> observeState() {
        return mState;
    }

    public int getVolume() {
        return mVolume;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public void setVolume(int volume) {
        mVolume = volume;
        reset();
    }

    public void mute(boolean muted) {
        mMuted = muted;
        reset();
    }

    public void reset() {
        int volume = mMuted ? 0 : mVolume;
        mPlayer.setVolume(volume);
        mState.onNext(volume);
    }
}
