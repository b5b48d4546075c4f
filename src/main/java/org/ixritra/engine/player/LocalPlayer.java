/*
 * Wraps one libVLC MediaPlayer that lives from construction until release. Each libVLC event first
 * updates the cached playback state and the seekable and pausable flags. It then publishes a full
 * LocalPlayerState snapshot to the BehaviorSubject and finally reaches the listener. The rate,
 * delay and track setters also publish a snapshot. open resets the flags and emits START_PLAYBACK
 * on the controller subject before playing. After release the media player field is null, so
 * methods that touch it must not be called; isReleased reports this.
 */
package org.ixritra.engine.player;

import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.SurfaceView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.ixritra.engine.MediaItem;
import org.ixritra.engine.player.state.LocalPlayerState;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * The engine app's own player: plays one MediaItem at a time on libVLC, keeps its state and hands
 * each player event on to its listener. Each new item starts with a START_PLAYBACK event.
 */
public class LocalPlayer implements MediaPlayer.EventListener {
    private final LibVLC mLibVLC;
    private final MediaPlayer.EventListener mListener;
    /**
     * Created without a default; the constructor's publishState gives subscribers the first
     * snapshot.
     */
    private final BehaviorSubject<LocalPlayerState> mState = BehaviorSubject.create();
    /**
     * A publish subject: only subscribers present when open runs see START_PLAYBACK, and nothing
     * is replayed.
     */
    private final PublishSubject<MediaSessionEvent> mControllerEvents = PublishSubject.create();
    private MediaPlayer mMediaPlayer;
    private MediaItem mItem;
    /**
     * Set only by onEvent; open does not reset it, so the previous item's state stands until
     * libVLC reports Opening.
     */
    private int mPlaybackState = PlaybackStateCompat.STATE_NONE;
    private boolean mPausable;
    private boolean mSeekable;

    public LocalPlayer(Context context, MediaPlayer.EventListener listener) {
        // The empty option list runs libVLC with its default options.
        mLibVLC = new LibVLC(context, Collections.emptyList());
        mListener = listener;
        mMediaPlayer = new MediaPlayer(mLibVLC);
        mMediaPlayer.setEventListener(this);
        publishState();
    }

    public void open(MediaItem item, long startFrom) {
        mItem = item;
        // Until libVLC reports SeekableChanged and PausableChanged for the new media, the media
        // counts as neither seekable nor pausable.
        mPausable = mSeekable = false;
        Media media = new Media(mLibVLC, item.getPlaybackUri());
        mMediaPlayer.setMedia(media);
        // The player keeps the media after setMedia, so this local reference is released at once.
        media.release();
        // Sent on every open, including when the same item is reopened, for example by repeat-one.
        mControllerEvents.onNext(new MediaSessionEvent("START_PLAYBACK"));
        mMediaPlayer.play();
        // A start time of 0 or below plays from the beginning.
        if(startFrom > 0) {
            seek(startFrom);
        }
    }

    public void play() {
        mMediaPlayer.play();
    }

    public void pause() {
        mMediaPlayer.pause();
    }

    public void stop() {
        mMediaPlayer.stop();
    }

    public void release() {
        mMediaPlayer.release();
        mLibVLC.release();
        mMediaPlayer = null;
    }

    public boolean isReleased() {
        return mMediaPlayer == null;
    }

    public void attachViews(SurfaceView view) {
        // A second attach is skipped, so the first view stays in use until detachViews.
        if(!mMediaPlayer.getVLCVout().areViewsAttached()) {
            mMediaPlayer.getVLCVout().setVideoView(view);
            // No new-video-layout listener is given.
            mMediaPlayer.getVLCVout().attachViews(null);
        }
    }

    public void detachViews() {
        mMediaPlayer.getVLCVout().detachViews();
    }

    public void seek(long time) {
        mMediaPlayer.setTime(time);
    }

    public float getRate() {
        return mMediaPlayer.getRate();
    }

    public void setRate(float rate) {
        mMediaPlayer.setRate(rate);
        publishState();
    }

    public void setVolume(int volume) {
        mMediaPlayer.setVolume(volume);
    }

    public void setAudioDelay(int delay) {
        mMediaPlayer.setAudioDelay(delay);
        publishState();
    }

    public void setSpuDelay(int delay) {
        mMediaPlayer.setSpuDelay(delay);
        publishState();
    }

    public void setVideoTrack(int trackId) {
        mMediaPlayer.setVideoTrack(trackId);
        publishState();
    }

    public void setAudioTrack(int trackId) {
        mMediaPlayer.setAudioTrack(trackId);
        publishState();
    }

    public void setSpuTrack(int trackId) {
        mMediaPlayer.setSpuTrack(trackId);
        publishState();
    }

    public boolean isSeekable() {
        return mSeekable;
    }

    public boolean isPausable() {
        return mPausable;
    }

    public boolean isPlaying() {
        // Follows the last libVLC event rather than querying the player, so it reads false until
        // libVLC reports Playing.
        return mPlaybackState == PlaybackStateCompat.STATE_PLAYING;
    }

    public boolean isPaused() {
        return mPlaybackState == PlaybackStateCompat.STATE_PAUSED;
    }

    public boolean isVideoPlaying() {
        // Audio-only playback after detachViews counts as playing but not as video playing.
        return isPlaying() && mMediaPlayer.getVLCVout().areViewsAttached();
    }

    public long getTime() {
        // Milliseconds, the same unit that seek takes.
        return mMediaPlayer.getTime();
    }

    public long getDuration() {
        return mMediaPlayer.getLength();
    }

    public Observable<LocalPlayerState> observeState() {
        return mState;
    }

    public Observable<MediaSessionEvent> observePlayerControllerEvents() {
        return mControllerEvents;
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        // Events not listed, such as TimeChanged, still publish a snapshot below, so time updates
        // reach subscribers.
        switch(event.type) {
            case MediaPlayer.Event.Opening:
                mPlaybackState = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case MediaPlayer.Event.Playing:
                mPlaybackState = PlaybackStateCompat.STATE_PLAYING;
                break;
            case MediaPlayer.Event.Paused:
                mPlaybackState = PlaybackStateCompat.STATE_PAUSED;
                break;
            case MediaPlayer.Event.Stopped:
            // Stop and end of media both map to STOPPED; the listener can tell them apart by
            // event.type.
            case MediaPlayer.Event.EndReached:
                mPlaybackState = PlaybackStateCompat.STATE_STOPPED;
                break;
            case MediaPlayer.Event.EncounteredError:
                mPlaybackState = PlaybackStateCompat.STATE_ERROR;
                break;
            case MediaPlayer.Event.SeekableChanged:
                mSeekable = event.getSeekable();
                break;
            case MediaPlayer.Event.PausableChanged:
                mPausable = event.getPausable();
                break;
        }
        publishState();
        // The listener runs after the snapshot is published, so it sees the updated flags.
        mListener.onEvent(event);
    }

    private void publishState() {
        // Every field is read from libVLC at publish time. Live is coded as -1 with no item, 1 for
        // a live item and 0 otherwise.
        mState.onNext(new LocalPlayerState(
                mPausable,
                mSeekable,
                mPlaybackState,
                mItem == null ? -1 : mItem.isLive() ? 1 : 0,
                tracks(mMediaPlayer.getVideoTracks()),
                tracks(mMediaPlayer.getAudioTracks()),
                tracks(mMediaPlayer.getSpuTracks()),
                mMediaPlayer.getVideoTrack(),
                mMediaPlayer.getAudioTrack(),
                mMediaPlayer.getSpuTrack(),
                mMediaPlayer.getTime(),
                mMediaPlayer.getLength(),
                mMediaPlayer.getRate(),
                mMediaPlayer.getAudioDelay(),
                mMediaPlayer.getSpuDelay()
        ));
    }

    private static List<MediaPlayer.TrackDescription> tracks(MediaPlayer.TrackDescription[] tracks) {
        // libVLC gives null when there are no tracks; an empty list keeps the snapshot free of
        // nulls.
        return tracks != null ? Arrays.asList(tracks) : Collections.emptyList();
    }
}
