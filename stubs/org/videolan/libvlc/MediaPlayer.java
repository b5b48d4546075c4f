/*
 * Stand-in for libVLC, a renderer whose served build ships only Android native libraries. It
 * plays nothing: it opens the media it is given, reports the player events a session listens for
 * and keeps the time, length and selected tracks.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {
    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int SeekableChanged = 0x10e;
        public static final int PausableChanged = 0x10f;
        public static final int ESAdded = 0x114;
        public static final int ESDeleted = 0x115;
        public static final int ESSelected = 0x116;
        public static final int Vout = 0x112;

        public final int type;
        private final long mArg1;
        private final float mArgF;

        Event(int type, long arg1, float argF) {
            this.type = type;
            mArg1 = arg1;
            mArgF = argF;
        }

        public float getBuffering() { return mArgF; }
        public int getEsChangedType() { return (int) mArg1; }
        public boolean getPausable() { return mArg1 != 0; }
        public boolean getSeekable() { return mArg1 != 0; }
        public long getTimeChanged() { return mArg1; }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final int IDLE = 0, OPENING = 1, PLAYING = 3, PAUSED = 4, STOPPING = 5, ENDED = 6;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Vout mVout = new Vout();
    private EventListener mListener;
    private Media mMedia;
    private int mState = IDLE;
    private long mTimeBase;
    private long mStartedAt = -1;
    private float mRate = 1f;
    private int mVolume = 100;
    private int mVideoTrack = -1;
    private int mAudioTrack = -1;
    private int mSpuTrack = -1;
    private long mAudioDelay;
    private long mSpuDelay;
    private String mAspectRatio;
    private float mScale;
    private String mAudioOutput;

    /**
     * The libVLC instance is ignored in this stub and no native player is created, so the player
     * only keeps its state in these fields.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    private void post(int type, long arg1, float argF) {
        final Event event = new Event(type, arg1, argF);
        mHandler.post(() -> {
            if(mListener != null) {
                mListener.onEvent(event);
            }
        });
    }

    public void setMedia(Media media) {
        mMedia = media;
        mState = IDLE;
        mTimeBase = 0;
        mStartedAt = -1;
        post(Event.MediaChanged, 0, 0);
    }

    public Media getMedia() {
        return mMedia;
    }

    /**
     * Opens the media and plays it: Opening, Buffering 100, Playing, Vout, and the stream's one
     * video track. A local file that is not there fails to open: Opening, an error, Stopped.
     */
    public void play() {
        if(mMedia == null || mState == PLAYING) {
            return;
        }
        boolean opening = mState != PAUSED;
        Uri uri = mMedia.getUri();
        if(opening && "file".equals(uri.getScheme()) && !new File(uri.getPath()).exists()) {
            mState = ENDED;
            post(Event.Opening, 0, 0);
            post(Event.EncounteredError, 0, 0);
            post(Event.Stopped, 0, 0);
            return;
        }
        mState = PLAYING;
        mStartedAt = SystemClock.elapsedRealtime();
        if(opening) {
            post(Event.Opening, 0, 0);
            post(Event.Buffering, 0, 100f);
            post(Event.SeekableChanged, 1, 0);
            post(Event.PausableChanged, 1, 0);
            post(Event.ESAdded, IMedia.Track.Type.Video, 0);
            post(Event.ESSelected, IMedia.Track.Type.Video, 0);
            post(Event.Vout, 1, 0);
            // the first frame, decoded a frame time (40 ms) later, is laid out on the attached views
            mHandler.postDelayed(mVout::layout, 40);
        }
        post(Event.Playing, 0, 0);
    }

    public void pause() {
        if(mState == PLAYING) {
            mTimeBase = getTime();
            mStartedAt = -1;
            mState = PAUSED;
            post(Event.Paused, 0, 0);
        }
    }

    public void stop() {
        if(mState != IDLE && mState != ENDED) {
            mState = STOPPING;
            mTimeBase = 0;
            mStartedAt = -1;
            mState = ENDED;
            post(Event.Stopped, 0, 0);
        }
    }

    public void release() {
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
        mState = IDLE;
    }

    public boolean isPlaying() {
        return mState == PLAYING;
    }

    public int getPlayerState() {
        return mState;
    }

    /**
     * This stub reports seekable whenever a media is set, whatever the stream, while libVLC
     * reports what the opened media actually allows.
     */
    public boolean isSeekable() {
        return mMedia != null;
    }

    public long getTime() {
        if(mStartedAt < 0) {
            return mTimeBase;
        }
        return mTimeBase + (long) ((SystemClock.elapsedRealtime() - mStartedAt) * mRate);
    }

    /**
     * This stub posts TimeChanged only here, once per call, with the requested time; libVLC
     * reports TimeChanged repeatedly while it plays.
     */
    public void setTime(long time) {
        mTimeBase = time;
        if(mStartedAt >= 0) {
            mStartedAt = SystemClock.elapsedRealtime();
        }
        post(Event.TimeChanged, time, 0);
    }

    /**
     * A stream's length is not known: it grows as it plays.
     */
    public long getLength() {
        return getTime();
    }

    public void setPosition(float position) {
        setTime((long) (getLength() * position));
    }

    public float getRate() { return mRate; }
    public void setRate(float rate) { mTimeBase = getTime(); if(mStartedAt >= 0) mStartedAt = SystemClock.elapsedRealtime(); mRate = rate; }
    public int getVolume() { return mVolume; }
    public int setVolume(int volume) { mVolume = volume; return 0; }
    public void setAspectRatio(String aspect) { mAspectRatio = aspect; }
    public void setScale(float scale) { mScale = scale; }
    public boolean setAudioOutput(String aout) { mAudioOutput = aout; return true; }
    /**
     * The device id is ignored in this stub, and success is always returned.
     */
    public boolean setAudioOutputDevice(String id) { return true; }

    /**
     * This stub always reports no audio or subtitle tracks (count 0, list null), whatever the
     * media holds; the track selections and delays below are only stored and change no output.
     */
    public int getAudioTracksCount() { return 0; }
    public TrackDescription[] getAudioTracks() { return null; }
    public int getAudioTrack() { return mAudioTrack; }
    public boolean setAudioTrack(int index) { mAudioTrack = index; return true; }
    public long getAudioDelay() { return mAudioDelay; }
    public boolean setAudioDelay(long delay) { mAudioDelay = delay; return true; }

    public int getSpuTracksCount() { return 0; }
    public TrackDescription[] getSpuTracks() { return null; }
    public int getSpuTrack() { return mSpuTrack; }
    public boolean setSpuTrack(int index) { mSpuTrack = index; return true; }
    public long getSpuDelay() { return mSpuDelay; }
    public boolean setSpuDelay(long delay) { mSpuDelay = delay; return true; }

    public int getVideoTrack() { return mVideoTrack; }
    public boolean setVideoTrack(int index) { mVideoTrack = index; return true; }

    public int getVideoTracksCount() { return mMedia != null ? 1 : 0; }

    public TrackDescription[] getVideoTracks() {
        return mMedia != null ? new TrackDescription[] { new TrackDescription(0, "Video") } : null;
    }

    /**
     * This stub returns a fixed 1280 by 720 video track, unlike libVLC, which reports the size of
     * the decoded stream.
     */
    public IMedia.VideoTrack getCurrentVideoTrack() {
        if(mMedia == null) {
            return null;
        }
        IMedia.VideoTrack track = new IMedia.VideoTrack();
        track.type = IMedia.Track.Type.Video;
        track.width = 1280;
        track.height = 720;
        return track;
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    private static class Vout implements IVLCVout {
        private final List<Callback> mCallbacks = new ArrayList<>();
        private SurfaceView mView;
        private OnNewVideoLayoutListener mListener;
        private boolean mAttached;
        private int mWidth;
        private int mHeight;

        @Override public void setVideoView(SurfaceView view) { mView = view; }
        @Override public void setWindowSize(int width, int height) { mWidth = width; mHeight = height; }

        @Override
        public void attachViews(OnNewVideoLayoutListener listener) {
            mAttached = true;
            mListener = listener;
            for(Callback callback: new ArrayList<>(mCallbacks)) callback.onSurfacesCreated(this);
        }

        void layout() {
            if(mAttached && mListener != null) {
                // This stub always lays out a fixed 1280 by 720 frame, while libVLC passes the
                // decoded video's own size.
                mListener.onNewVideoLayout(this, 1280, 720, 1280, 720, 1, 1);
            }
        }

        @Override
        public void detachViews() {
            mAttached = false;
            for(Callback callback: new ArrayList<>(mCallbacks)) callback.onSurfacesDestroyed(this);
        }

        @Override public boolean areViewsAttached() { return mAttached; }
        @Override public void addCallback(Callback callback) { mCallbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { mCallbacks.remove(callback); }
    }
}
