/*
 * Defines the playback service the TV app drives: it hands out a TvContractUtils, creates a
 * playback Session bound to an Activity and a RecordingSession for recording, and receives raw key
 * presses. Session is the abstract base for players. Subclasses implement tuning, stream and track
 * selection, and the lifecycle. The base class forwards tune and playback events to the host only
 * when it is a MainActivity, and relays header, menu and dialog requests to the MainPresenter and
 * MenuPresenter singletons. Focus requests depend on overlay visibility, read through a
 * TvOverlayManager that is set after construction.
 */
package org.ixritra.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.ixritra.sdk.TrackDescription;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.tvapp.main.MainActivity;
import org.ixritra.tvapp.main.MainPresenter;
import org.ixritra.tvapp.main.MenuPresenter;
import org.ixritra.tvapp.main.TvOverlayManager;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.model.MenuItem;

public interface TvInputService {
    void shutdown();

    void resume();

    TvContractUtils getTvContractUtils();

    Session onCreateSession(Activity activity);

    RecordingSession onCreateRecordingSession();

    void onKeyPressed(KeyEvent event);

    /**
     * Result codes for key handling, grouped by the KeyEventHandlerResult annotation below.
     */
    int KEY_EVENT_HANDLER_RESULT_PASSTHROUGH = 0;
    int KEY_EVENT_HANDLER_RESULT_NOT_HANDLED = 1;
    int KEY_EVENT_HANDLER_RESULT_HANDLED = 2;
    int KEY_EVENT_HANDLER_RESULT_DISPATCH_TO_OVERLAY = 3;

    /**
     * A source-only IntDef with flag = false, so lint expects an annotated int to be exactly one
     * of these four codes rather than a bitwise mix; it has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = false,
            value = {
                    KEY_EVENT_HANDLER_RESULT_PASSTHROUGH,
                    KEY_EVENT_HANDLER_RESULT_NOT_HANDLED,
                    KEY_EVENT_HANDLER_RESULT_HANDLED,
                    KEY_EVENT_HANDLER_RESULT_DISPATCH_TO_OVERLAY,
            })
    @interface KeyEventHandlerResult{}

    /**
     * Base for recording sessions. Subclasses implement tune, start, stop and release; the notify
     * methods are empty hooks that do nothing unless overridden.
     */
    abstract class RecordingSession {
        private Context mContext;

        protected RecordingSession(Context context) {
            mContext = context;
        }

        /**
         * Always returns the concrete class from the dvr.items package, which has the same simple
         * name as this nested type; the fully qualified name is what keeps the two apart.
         */
        public static RecordingSession newInstance(Context context) {
            return new org.ixritra.tvapp.dvr.items.RecordingSession(context);
        }

        public abstract void onTune(Uri channelUri);
        public abstract void onStartRecording(Uri programUri);
        public abstract void onStopRecording();
        public abstract void onRelease();

        public void notifyError() {}

        public void notifyTuned(Uri channelUri) {}

        public void notifyRecordingStopped(Uri recordedProgramUri) {}
    }

    abstract class Session {

        private final static String TAG = "AS/TV/Session";

        /**
         * Package-private host Activity. The forwarding methods below check whether it is a
         * MainActivity before casting.
         */
        Activity mActivity;
        /**
         * Stays null until setTvOverlayManager is called; isTvOverlayVisible treats null as "not
         * visible".
         */
        private TvOverlayManager mTvOverlayManager;
        private boolean isOverlayViewEnabled;
        private boolean isControlsViewEnabled;
        private OnPlaybackFinishedListener playbackFinishedListener;

        public Session(Activity activity) {
            mActivity = activity;
        }

        public abstract View onCreateOverlayView();
        public abstract View onCreateControlsView();
        public abstract boolean onSetSurface(SurfaceView surface, FrameLayout videoFillLayout);
        public abstract void setPlayerSize(int xOffset, int windowWidth);
        public abstract boolean onTune(Channel channel);
        public abstract void resizeVideo();

        public abstract Channel getCurrentChannel();
        public abstract boolean canSwitchMediaGroup();
        public abstract void showMediaGroupSelector();
        public abstract boolean canSwitchPlayer();
        public abstract void showResolver();

        public abstract boolean hasStreams();
        public abstract void setCurrentStream(int index);
        public abstract String getCurrentStreamName();
        public abstract SparseArray<String> getStreams();
        public abstract int getCurrentStreamIndex();
        public abstract boolean isChannelFromSearchFailed();

        public abstract void onTimeShiftPlay(Uri uri);
        public abstract void onTimeShiftPlay(Uri uri, long positionMs);

        public abstract int onKeyEvent(int keyCode, KeyEvent event);
        public abstract boolean captureKeyEvents();

        /**
         * By default key events are not locked; a subclass changes that only by overriding.
         */
        public boolean lockKeyEvents() {
            return false;
        }

        public abstract String getAudioOutput();
        public abstract void setAudioOutput(String deviceId);

        public abstract void stopPlayback();
        public abstract void stopPlayback(boolean p0, boolean p1, boolean p2);
        public abstract long getPlaybackTime();
        public abstract void pausePlayback();
        public abstract void toggleDebugLevel();

        public abstract void onResume();
        public abstract void onPause();
        public abstract void onRelease(boolean surfaceReleased);

        public abstract int getAudioTracksCount();
        public abstract boolean isPlaying();
        public abstract TrackDescription[] getAudioTracks();
        public abstract int getAudioTrack();
        public abstract void setAudioTrack(int trackId);

        public abstract int getSubtitleTracksCount();
        public abstract TrackDescription[] getSubtitleTracks();
        public abstract int getSubtitleTrack();
        public abstract void setSubtitleTrack(int trackId);
        public abstract void sendBugReport();

        public abstract String getVideoSize();
        public abstract void blockPlayback(boolean blockPlayback);

        /**
         * Each MainActivity hook below forwards only when the host is a MainActivity; with any
         * other Activity the event is dropped without notice.
         */
        protected void onPreTune(Channel channel) {
            if(mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).onPreTune(channel);
            }
        }

        protected void onTuneDone(Channel channel) {
            if(mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).onTuneDone(channel);
            }
        }

        protected void onPlaybackStarted(Channel channel) {
            if(mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).onPlaybackStarted(channel);
            }
        }

        /**
         * If the host is not a MainActivity, the callback is never handed on, so a caller waiting
         * on it would not be called back from here.
         */
        public void ensureChannelsParsed(Callback<Void> callback, Channel... channels) {
            if(mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).ensureChannelsParsed(callback, channels);
            }
        }

        /**
         * Goes to the MainPresenter singleton whatever the host Activity is, unlike the
         * MainActivity-only hooks.
         */
        public void showChannelHeader(boolean withNavHint, boolean showFullSizeHint) {
            MainPresenter.getInstance().showChannelHeader(withNavHint, showFullSizeHint);
        }

        public void setTvOverlayManager(TvOverlayManager overlayManager) {
            mTvOverlayManager = overlayManager;
        }

        /**
         * Focus is refused while the TV overlay is visible, so requestFocus does nothing in that
         * state.
         */
        public boolean canRequestFocus() {
            return !isTvOverlayVisible();
        }

        public void requestFocus(View view) {
            if (canRequestFocus()) {
                view.requestFocus();
            }
        }

        /**
         * A missing overlay manager counts as no overlay, which lets canRequestFocus return true
         * before one is set.
         */
        public boolean isTvOverlayVisible() {
            return mTvOverlayManager != null && mTvOverlayManager.isTvOverlayVisible();
        }

        public abstract void disableAutoSwitch();

        public void showPlaybackSettings() {
            if(mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).showPlaybackSettings();
            }
        }

        /**
         * Enters picture-in-picture only through MainActivity; other hosts ignore the request.
         */
        public void showPiP() {
            if(mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).enterPictureInPictureMode();
            }
        }

        public abstract void showControls();

        /**
         * These enabled flags are only stored here; the base class never reads them itself and
         * leaves that to subclasses and callers.
         */
        public void setOverlayViewEnabled(boolean isEnabled) {
            isOverlayViewEnabled = isEnabled;
        }

        public boolean isOverlayViewEnabled() {
            return isOverlayViewEnabled;
        }

        public void setControlsViewEnabled(boolean isEnabled) {
            isControlsViewEnabled = isEnabled;
        }

        public boolean isControlsViewEnabled() {
            return isControlsViewEnabled;
        }

        /**
         * The MainActivity flag is set before the launch call, so it is already in place when the
         * new activity starts; other hosts launch the intent without any flag.
         */
        public void startActivityForResult(Intent intent, int requestCode) {
            if(mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).setStartingActivityForResult(true);
            }
            mActivity.startActivityForResult(intent, requestCode);
        }

        public interface OnPlaybackFinishedListener {
            void onPlaybackFinished();
        }

        public void hideControls(boolean activityFinished) {
            MenuPresenter.getInstance().hideControls(activityFinished);
        }

        public void onDialogShown(boolean isDialogShown) {
            MainPresenter.getInstance().showOrHideSessionOverlayDialog(isDialogShown);
        }

        /**
         * Returns early for an id that already exists, so repeated calls don't add duplicate menu
         * entries. Otherwise it builds a MenuItem from the id, title and icon and appends it
         * through MenuPresenter.
         */
        public void addCustomOptionButton(int id, String title, int iconId) {

            if (MenuPresenter.getInstance().checkIfOptionExists(id)) {
                return;
            }

            MenuItem menuItem = new MenuItem.Builder(id, title)
                    .setIconId(iconId)
                    .build();
            MenuPresenter.getInstance().addOptionsItem(menuItem);
        }

        /**
         * The listener is optional; with none set, the notification is ignored.
         */
        public void onPlaybackFinished() {
            if (playbackFinishedListener != null) {
                playbackFinishedListener.onPlaybackFinished();
            }
        }

        public void setPlaybackFinishedListener(OnPlaybackFinishedListener listener) {
            playbackFinishedListener = listener;
        }

        /**
         * Picture-in-picture exists only from API 24, so older devices get false without calling
         * an Activity method they don't have.
         */
        public boolean isInPictureInPictureMode() {
            if (Build.VERSION.SDK_INT < 24) {
                return false;
            }

            return mActivity.isInPictureInPictureMode();
        }

        public boolean isFinishing() {
            return mActivity.isFinishing();
        }
    }
}
