/*
 * Runs one TV-input playback session: a tuned Channel is tuned after a one-second delay, the
 * engine is started through a PlaybackManager, the channel's descriptor is resolved into media
 * files and an engine session, and the resulting URI plays in a libVLC MediaPlayer on the host's
 * SurfaceView. Engine status, VLC events and delayed handler messages update shared fields such as
 * mLastEngineStatus, mIsPlaying and the freeze timestamps, from which updatePlaybackStatus redraws
 * the overlay. When a start times out or media ends, onMediaFailed checks the network and switches
 * to another source of the channel's media group. onRelease runs once and silences later handler
 * messages.
 */
package org.ixritra.tvprovider.tvinput;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ViewStubCompat;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;
import androidx.databinding.ObservableLong;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.ixritra.engine.IxriTraEngineBaseApplication;
import org.ixritra.engine.IxriTraManagerImpl;
import org.ixritra.engine.PlaybackManager;
import org.ixritra.engine.R;
import org.ixritra.engine.ReportProblemFragment;
import org.ixritra.engine.aliases.App;
import org.ixritra.engine.databinding.TvAppPlayerHudBinding;
import org.ixritra.engine.helpers.TransportDescriptorHandoff;
import org.ixritra.engine.player.PlayerSettingsHandler;
import org.ixritra.engine.player.Utils;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.ContentStream;
import org.ixritra.sdk.EngineSession;
import org.ixritra.sdk.EngineSessionStartListener;
import org.ixritra.sdk.EngineStatus;
import org.ixritra.sdk.PlaybackData;
import org.ixritra.sdk.SelectedPlayer;
import org.ixritra.sdk.SystemUsageInfo;
import org.ixritra.sdk.TrackDescription;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.TransportFileDescriptor;
import org.ixritra.sdk.controller.api.response.DeferredAnalyzeResponse;
import org.ixritra.sdk.controller.api.response.EngineApiResponse;
import org.ixritra.sdk.controller.api.response.MediaFilesResponse;
import org.ixritra.sdk.controller.api.response.MediaGroup;
import org.ixritra.sdk.controller.api.response.MediaGroupItem;
import org.ixritra.sdk.controller.api.response.MediaGroupItemFromSearch;
import org.ixritra.sdk.controller.api.response.MediaGroupItemWrapper;
import org.ixritra.sdk.controller.api.response.SearchByInfohashesResult;
import org.ixritra.sdk.controller.api.response.SearchGroupResponse;
import org.ixritra.sdk.controller.api.response.SearchItemResponse;
import org.ixritra.sdk.controller.api.response.VastTag;
import org.ixritra.sdk.interfaces.EngineCallbackListener;
import org.ixritra.sdk.interfaces.EngineStatusListener;
import org.ixritra.sdk.interfaces.IIxriTraManager;
import org.ixritra.sdk.interfaces.IRemoteDevice;
import org.ixritra.sdk.preferences.CommonPreferences;
import org.ixritra.sdk.utils.ConditionalMuter;
import org.ixritra.sdk.utils.DeviceFeatures;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.MiscUtils;
import org.ixritra.sdk.utils.ThreadManager;
import org.ixritra.tvapp.TvApplication;
import org.ixritra.tvapp.TvInputService;
import org.ixritra.tvapp.exceptions.ChannelNotParsedException;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.model.MediaDescriptor;
import org.ixritra.tvapp.model.Program;
import org.ixritra.tvapp.ui.RestrictedSizeRecyclerView;
import org.ixritra.tvprovider.model.MediaGroupAdapter;
import org.ixritra.tvprovider.model.MediaGroupSwitchSession;
import org.ixritra.tvprovider.model.MediaItem;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Besides being the TV-input session, it serves the player settings UI (tracks, delays, rate,
 * audio output), receives its own handler messages in handleMessage, and listens to VLC's video
 * output for surface events and new video layouts, which drive changeSurfaceLayout.
 */
public class VlcSession extends TvInputService.Session implements
        PlayerSettingsHandler,
        Handler.Callback,
        IVLCVout.Callback,
        IVLCVout.OnNewVideoLayoutListener {
    protected static final String TAG = "AS/TV/Session";
    /**
     * Shared by every session in the process; each constructor takes the next value as
     * mSessionNumber, which appears only in log lines to tell sessions apart.
     */
    protected static AtomicInteger sSessionCounter = new AtomicInteger();
    private static final boolean HIDE_VIDEO_WHILE_TUNING = false;

    /**
     * Message codes for mSessionHandler. FADE_OUT hides the HUD, FADE_OUT_INFO fades the info
     * text, MSG_TUNE carries a deferred tune, and MSG_CHECK_PEERS, MSG_CHECK_DL and
     * MSG_CHECK_PLAYBACK form the staged start-timeout chain run by handleMessage.
     */
    private static final int FADE_OUT = 1;
    private static final int FADE_OUT_INFO = 3;
    private static final int MSG_TUNE = 1003;
    private static final int MSG_CHECK_PEERS = 1004;
    private static final int MSG_CHECK_DL = 1005;
    private static final int MSG_CHECK_PLAYBACK = 1006;

    /**
     * Delay in milliseconds between onTune and the actual tune. Each onTune removes the queued
     * MSG_TUNE before posting its own, so zapping through five channels within one second tunes
     * only the last one.
     */
    private static final int TUNE_DELAY = 1000;

    /**
     * OVERLAY_INFINITE is a sentinel: showOverlayTimeout posts no FADE_OUT message when the
     * timeout equals it. OVERLAY_TIMEOUT is the default hide delay in milliseconds.
     */
    private static final int OVERLAY_INFINITE = -1;
    private static final int OVERLAY_TIMEOUT = 4000;
    private static final int AD_PLAYER_PLAYBACK_TIMEOUT = 8000;
    private static final boolean VERBOSE_OVERLAY = false;

    /**
     * Reported by getAudioOutput while mAout is empty and used by setAudioOutput for a null
     * argument; choosing this output also makes setAudioOutput select the encoded output device.
     */
    private static final String DEFAULT_AUDIO_OUTPUT = "android_audiotrack";

    /**
     * Built in the constructor with this session as callback, so tune, fade and start-timeout
     * messages are delivered to handleMessage on the looper of the thread that constructed the
     * session.
     */
    private final Handler mSessionHandler;
    /**
     * Handler supplied by the owner. It runs the repeating maintain task, the delayed
     * ensure-playing check and the full stopPlayback posted by onRelease.
     */
    protected final Handler mServiceHandler;
    private boolean mDragging;
    private ProgressBar mLoading;
    private boolean mIsLoading = false;
    /**
     * Written only from VLC Buffering events while mIsPlaying is set; mBufferingProgress is VLC's
     * percentage and anything below 100 counts as buffering. Stopped and EndReached reset both,
     * and updatePlaybackStatus shows the spinner from mIsBuffering when no status panel is shown.
     */
    private boolean mIsBuffering = false;
    private float mBufferingProgress = 1f;

    /**
     * Geometry from the last onNewVideoLayout: full and visible frame size and the sample aspect
     * ratio as numerator and denominator. changeSurfaceLayout reads them and, while width times
     * height is zero, falls back to match-parent sizing.
     */
    private int mVideoHeight;
    private int mVideoWidth;
    private int mVideoVisibleHeight;
    private int mVideoVisibleWidth;
    private int mSarNum;
    private int mSarDen;

    private View mVerticalBar;
    private View mVerticalBarProgress;
    private View mVerticalBarBoostProgress;
    private AudioManager mAudioManager;
    private int mAudioMax;

    private float mVol;

    private RelativeLayout mOverlayView;
    private RelativeLayout mEngineStatusContainer;
    private TextView mEngineStatusText;
    private ProgressBar mEngineStatusProgress;
    private ViewGroup mNetworkConnectionStatusContainer;
    private RelativeLayout mPlayerUiContainer;
    private RelativeLayout mControlsContainer;
    private SurfaceView mSurface;
    private FrameLayout mSurfaceFrame;

    private RelativeLayout mMediaGroupSelectorContainer;
    private RestrictedSizeRecyclerView mMediaGroupSelectorList;
    private Button mMediaGroupSelectorButtonShowSources;
    private MediaGroupAdapter mMediaGroupSelectorAdapter;
    /**
     * True from the moment the selector is asked to show until it is asked to hide, before the
     * fade-out ends. While true, onKeyEvent sends every key to the selector and captureKeyEvents
     * returns true.
     */
    private boolean mMediaGroupSelectorVisible;
    /**
     * Client-side state of a source-switching attempt: whether it is active, finished or failed,
     * its engine session id and the messages to show. onMediaFailed and the engine events advance
     * it and updatePlaybackStatus renders it.
     */
    private MediaGroupSwitchSession mMediaGroupSwitchSession;

    protected TvAppPlayerHudBinding mHudBinding;

    /**
     * Cached VLC track descriptions, filled lazily by setESTrackLists when empty and VLC reports
     * at least one track, and cleared by invalidateESTracks for audio and text when VLC adds or
     * deletes such a stream.
     */
    private MediaPlayer.TrackDescription[] mAudioTracksList;
    private MediaPlayer.TrackDescription[] mSubtitleTracksList;
    private MediaPlayer.TrackDescription[] mVideoTracksList;

    protected LibVLC mLibVlc;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Set when PlaybackManager.Client reports a connection and cleared in onDisconnected; most
     * callers here check it for null first.
     */
    protected PlaybackManager mPlaybackManager = null;
    private final PlaybackManager.Client mPlaybackManagerClient;

    private View mOverlayInfo;
    private TextView mInfo;
    private AlertDialog mAlertDialog;
    private SurfaceView mSubtitlesSurfaceView;
    /**
     * Set once by onRelease. Afterwards handleMessage drops every message and a repeated onRelease
     * returns at once.
     */
    private boolean mReleased = false;
    /**
     * Raised by restartPlayer just before it stops VLC; the Stopped event then clears it and calls
     * play() again instead of onPlaybackFinished.
     */
    private boolean mRestartingPlayer = false;
    private boolean mShowing = false;
    private long mForcedTime = -1;
    private long mLastTime = -1;
    /**
     * Set from MediaItem.isLive in startPlayer and cleared by onP2PStarting. Live media always
     * counts as seekable and seeks through the engine's live position with liveSeek rather than
     * VLC time; it also counts towards hiding the pause button for HLS output.
     */
    private boolean mIsLive = true;
    protected boolean mGoingToShowAds = false;
    private boolean mShowUnpauseAdsOnResume = false;
    /**
     * Kept by setPlaying: true on VLC's Playing event, false at the start of every stopPlayback.
     * Buffering events are ignored while it is false, and updatePlaybackStatus shows the status
     * panel for P2P media whenever it is false.
     */
    private boolean mIsPlaying = false;
    private boolean mPlaybackStarted = false;
    private long mPlaybackStartedAt = -1;
    private int mOverlayTimeout = 0;
    /**
     * Client session id returned by the latest initEngineSession. A start callback carrying a
     * different id belongs to an earlier request and is only logged, so a slow answer for a
     * previous source cannot attach itself to the current item.
     */
    private int mEngineSessionId = -1;
    /**
     * Most recent status, either from the engine or made here (starting, stopped, error and the
     * engine_* states). It drives the status text, pausability, the stream list and the peer and
     * download stages of the start timeout.
     */
    protected EngineStatus mLastEngineStatus = null;
    /**
     * Cleared by onP2PStarting and set by the first setPlaying(true) after it, so onMediaStarted
     * runs once per started source even when VLC reports Playing again after a pause.
     */
    private boolean mMediaStartedPlaying = false;
    private boolean mPlaybackBlocked;

    /**
     * Gate for muting with named reasons such as channel-not-available, playback-blocked and
     * ads-displayed: the player is muted or unmuted for a reason only when muter.mute or
     * muter.unmute for that reason returns true.
     */
    private ConditionalMuter muter = new ConditionalMuter();

    private final int mSessionNumber;
    protected final Activity mContext;
    /**
     * Pending track choices applied by setESTracks on the next Playing event; -2 means nothing
     * pending, and any value of -1 or above is applied once and then reset to -2.
     */
    private int mLastAudioTrack = -2;
    private int mLastSpuTrack = -2;
    /**
     * Player size from setPlayerSize; a zero in either dimension makes changeSurfaceLayout measure
     * the window's decor view for that dimension instead.
     */
    private int mPlayerWidth = 0;
    private int mPlayerHeight = 0;

    /**
     * mMute is the muted state kept by mute(). mVolSave is the volume to bring back: -1 until a
     * Playing event or the first mute captures it, and a captured value of zero or less is stored
     * as 100.
     */
    private boolean mMute = false;
    private int mVolSave = -1;
    /**
     * Debug level 0 to 2, advanced by toggleDebugLevel and overwritten by every processed engine
     * status; pushed to the engine service on connect when above zero and listed in the debug
     * overlay.
     */
    private int mDebugLevel = 0;
    private TextView mDebugView;

    /**
     * mIsStarted stays true until onRelease, after which the onP2P* callbacks return early.
     * mIsPaused starts true so the first onResume goes through; onResume clears it and onPause
     * sets it again outside picture-in-picture.
     */
    protected  boolean mIsStarted = true;
    private boolean mIsPaused = true;
    protected  boolean mIsInBackground = false;
    protected  boolean mIsAdDisplayed = false;

    /**
     * mSurfaceWidth and mSurfaceHeight are copied from the screen size in onSetSurface and handed
     * to VLC as its window size; the screen size comes from initScreenSize and stays zero if no
     * window manager was available.
     */
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;

    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    /**
     * Set by reloadStream and consumed by onEngineReady: an engine connection starts an engine
     * session for the current item only while this flag is set, and the flag is cleared
     * afterwards.
     */
    private boolean reloadingStream = false;
    private boolean aceEngineReady = false;
    /**
     * Set by the first onEngineConnected. From then on an engine failure or stop reloads the
     * stream instead of only showing the failure as status.
     */
    private boolean mEngineWasStarted = false;
    protected MediaItem mCurrentMediaItem = null;

    /**
     * Channel to tune after short delay
     */
    private Channel mChannelToTune = null;

    private Toast warningToast;

    /**
     * Observables bound into the HUD by initOverlay. mProgress and mMediaLength drive the seekbar,
     * mCurrentTime the time label (negative milliseconds behind live for live media), the others
     * the title lines and the engine info line.
     */
    protected ObservableInt mProgress = new ObservableInt(0);
    protected ObservableInt mCurrentTime = new ObservableInt(0);
    protected ObservableLong mMediaLength = new ObservableLong(0);
    protected ObservableField<String> mTitle = new ObservableField<>();
    protected ObservableField<String> mCurrentProgramTitle = new ObservableField<>();
    protected ObservableField<String> mEngineInfo = new ObservableField<>();
    private boolean mIsPausable = true;
    /**
     * Video sizing mode used by changeSurfaceLayout and changeMediaPlayerLayout: 0 best fit, 1 fit
     * screen, 2 fill, 3 16:9, 4 4:3 and 11 original, as labelled by getVideoSize; resizeVideo
     * steps it from 0 through 11 and wraps.
     */
    protected int mCurrentSize;
    /**
     * Audio output module chosen through setAudioOutput; null until then, and applied to every
     * MediaPlayer created afterwards.
     */
    private String mAout;
    /**
     * After a live seek or goLive, processEngineStatus leaves the seekbar and the live button
     * untouched for this many milliseconds, so an engine status still describing the old position
     * cannot move them back.
     */
    private static final int FREEZE_LIVE_POS_FOR = 5000;
    private static final int FREEZE_LIVE_STATUS_FOR = 5000;
    private int mCurrentAdTagIndex = -1;
    private int mCountAdsLoaded = 0;
    private TextView mStatusSecondaryText;
    private ImageView mStatusIcon;
    /**
     * freezeEngineStatusAt and freezeEngineStatusFor hold a window in which incoming and checked
     * statuses are dropped (see isEngineStatusFreezed); freezeLiveStatusAt and freezeLivePosAt
     * hold the epoch milliseconds of the last user live seek.
     */
    private long freezeEngineStatusAt = 0;
    private long freezeEngineStatusFor = 0;
    private long freezeLiveStatusAt = 0;
    private long freezeLivePosAt = 0;

    /**
     * Live position from the latest processed engine status, or null when the engine reported
     * none; goLive, doSeek and the seekbar label read its first, last and pos values.
     */
    private EngineStatus.LivePosition mLastLivePos = null;

    /**
     * Started by onResume and re-posted every 2.5 s on mServiceHandler: it refreshes the current
     * programme title and re-applies the saved volume. Because it reschedules itself, onPause
     * outside picture-in-picture and onRelease remove it to end the loop.
     */
    private Runnable mPlaybackMaintainTask = new Runnable() {

        @Override
        public void run() {
            updateCurrentProgram();
            restoreVolume();

            mServiceHandler.postDelayed(mPlaybackMaintainTask, 2500);
        }
    };

    /**
     * Posted 5 s after restartPlayer. If by then a player exists but is neither playing nor
     * paused, it calls play() once more.
     */
    private Runnable mEnsurePlayerIsPlayingTask = new Runnable() {
        @Override
        public void run() {
            if(mMediaPlayer == null) {
                Log.v(TAG, "ensure playing: no media player");
                return;
            }

            int state = mMediaPlayer.getPlayerState();
            Log.v(TAG, "ensure playing: state=" + state);

            if(state != VlcState.PLAYING && state != VlcState.PAUSED) {
                Log.d(TAG, "ensure playing: do play");
                mMediaPlayer.play();
            }
        }
    };

    /**
     * Registered while resumed; the engine uses it to ask for a player restart, handled by
     * restartPlayer.
     */
    private EngineCallbackListener mEngineCallbackListener = new EngineCallbackListener() {
        @Override
        public void onRestartPlayer() {
            Log.d(TAG, "onRestartPlayer");
            restartPlayer();
        }
    };

    /**
     * Plugin callbacks
     */
    private final IxriTraManagerImpl.Callback mPlaybackManagerCallback = new IxriTraManagerImpl.Callback() {
        // Only the first EngineApi is kept; later connections reuse it. The engine is then marked
        // as started, and onEngineReady starts an engine session only if a reload is pending.
        @Override
        public void onEngineConnected(EngineApi service) {
            App.v(TAG, "onEngineConnected: paused=" + mIsPaused + " service=" + mEngineService);
            if(mEngineService == null) {
                mEngineService = service;
                if(mDebugLevel > 0) {
                    mEngineService.setDebugLevel(mDebugLevel, null);
                }
            }
            aceEngineReady = true;
            mEngineWasStarted = true;
            onEngineReady();
        }

        @Override
        public void onEngineFailed() {
            App.v(TAG, "onEngineFailed");
            aceEngineReady = false;
            // Once the engine has run at least once, a failure is handled as a restart:
            // reloadStream(true) is posted to the session handler, stopping VLC and asking the
            // engine to start again. Before the first start the failure is only shown as status.
            if (mEngineWasStarted) {
                mSessionHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reloadStream(true);
                    }
                });
            }
            else {
                setEngineStatus(EngineStatus.fromString("engine_failed"));
            }
        }

        @Override
        public void onEngineUnpacking() {
            App.v(TAG, "onEngineUnpacking");
            aceEngineReady = false;
            setEngineStatus(EngineStatus.fromString("engine_unpacking"));
        }

        @Override
        public void onEngineStarting() {
            App.v(TAG, "onEngineStarting");
            aceEngineReady = false;
            setEngineStatus(EngineStatus.fromString("engine_starting"));
        }

        @Override
        public void onEngineStopped() {
            Logger.v(TAG, "session: engine stopped: wasStarted=" + mEngineWasStarted);
            aceEngineReady = false;
            // Same split as onEngineFailed, except that reloadStream is called directly on the
            // callback's thread instead of being posted.
            if(mEngineWasStarted) {
                reloadStream(true);
            }
            else {
                setEngineStatus(EngineStatus.fromString("engine_stopped"));
            }
        }
    };

    /**
     * Stops VLC with mRestartingPlayer set, so the Stopped event calls play() again, and the
     * ensure-playing task checks again 5 s later. Triggered by the engine's restart request and
     * the app's vlc-decoder-stuck event; does nothing without a player.
     */
    private void restartPlayer() {
        if(mMediaPlayer == null) {
            Log.d(TAG, "restartPlayer: no media player");
            return;
        }

        mRestartingPlayer = true;
        mMediaPlayer.stop();

        // Call "ensure playing" in 5s.
        mServiceHandler.postDelayed(mEnsurePlayerIsPlayingTask, 5000);
    }

    /**
     * Frozen while the time since freezeEngineStatusAt is below freezeEngineStatusFor. Example:
     * frozen at 10 000 for 2 000 ms stays frozen up to 11 999; both fields at zero, as after
     * unfreezeEngineStatus, mean not frozen.
     */
    private boolean isEngineStatusFreezed() {
        return freezeEngineStatusAt > 0
                && freezeEngineStatusFor > 0
                && System.currentTimeMillis() - freezeEngineStatusAt < freezeEngineStatusFor;
    }

    private EngineStatusListener mEngineStatusListener = new EngineStatusListener() {
        // The manager is told the player is active exactly while the session is not paused.
        @Override
        public boolean updatePlayerActivity() {
            return !mIsPaused;
        }

        @Override
        public void onEngineStatus(final EngineStatus status, IRemoteDevice selectedDevice) {
            // A status arriving during a freeze is dropped before it reaches the main thread, so
            // the synthetic starting status set at tune or session start stays on screen for its
            // full window.
            if (isEngineStatusFreezed()) {
                return;
            }

            // processEngineStatus touches views, so it runs on the main thread; an exception there
            // is logged and only that status is lost.
            ThreadManager.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        processEngineStatus(status);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to process engine status");
                    }
                }
            });
        }
    };

    private IIxriTraManager.PlaybackStateCallback mPlaybackStateCallback = new IIxriTraManager.PlaybackStateCallback() {
        @Override
        public void onPlaylistUpdated() {}

        @Override
        public void onPrebuffering(EngineSession session, int progress) {}

        @Override
        public void onStart(EngineSession session) {}

        // VLC is started only if the reported session's playbackSessionId equals the one stored on
        // the current item, so a play notice for an earlier channel or source is ignored.
        @Override
        public void onPlay(EngineSession session) {
            if(mCurrentMediaItem == null) {
                Logger.v(TAG, "pstate:play: no current media item");
                return;
            }

            if(mCurrentMediaItem.getEngineSession() == null) {
                Logger.v(TAG, "pstate:play: no current engine session");
                return;
            }

            if(session == null) {
                Logger.v(TAG, "pstate:play: null engine session");
                return;
            }

            if(!TextUtils.equals(mCurrentMediaItem.getEngineSession().playbackSessionId, session.playbackSessionId)) {
                Logger.v(TAG, "pstate:play: session id mismatch: this=" + mCurrentMediaItem.getEngineSession().playbackSessionId + " that=" + session.playbackSessionId);
                return;
            }

            startPlayer(mCurrentMediaItem);
        }

        // Shown as the stopped status, which updatePlaybackStatus renders as an empty primary
        // message; the error text is not shown.
        @Override
        public void onStop(String error) {
            Logger.v(TAG, "pstate:stop");
            setEngineStatus(EngineStatus.stopped());
        }
    };

    /**
     * Callbacks for plugin client
     */
    private final PlaybackManager.Client.Callback mPlaybackManagerClientCallback = new PlaybackManager.Client.Callback() {
        // Stores the manager, subscribes to engine lifecycle events, starts the engine and marks
        // this app's player as the active one. Status, restart and playback listeners are added
        // here only when the session is already resumed; otherwise onResume adds them.
        @Override
        public void onConnected(PlaybackManager playbackManager) {
            mPlaybackManager = playbackManager;
            mPlaybackManager.addCallback(mPlaybackManagerCallback);
            mPlaybackManager.startEngine();
            mPlaybackManager.setOurPlayerActive(true);
            mPlaybackManager.setRemoteSelectedPlayer(SelectedPlayer.getOurPlayer());
            if (!mIsPaused)
                onResumeConnected();
        }

        // Unhooks lifecycle callbacks, marks the player inactive and clears the field, after which
        // calls guarded by a null check skip the manager.
        @Override
        public void onDisconnected() {
            Log.v(TAG, "disconnected playback manager");
            if(mPlaybackManager != null) {
                mPlaybackManager.removeCallback(mPlaybackManagerCallback);
                mPlaybackManager.setOurPlayerActive(false);
                mPlaybackManager = null;
            }
        }
    };

    private EngineApi mEngineService;
    private final CompositeDisposable mSubscriptions;

    /**
     * Connects the playback manager client, builds the switch session, enables the overlay and
     * controls views, creates LibVLC, reads the screen size and shows a starting status. The two
     * event subscriptions go into mSubscriptions, which onRelease disposes.
     */
    public VlcSession(Activity activity, Handler serviceHandler) {
        super(activity);

        mContext = activity;
        mCurrentSize = 0;
        mServiceHandler = serviceHandler;
        mSessionHandler = new Handler(this);

        mSessionNumber = sSessionCounter.getAndIncrement();

        mPlaybackManagerClient = new PlaybackManager.Client(activity, mPlaybackManagerClientCallback);
        mPlaybackManagerClient.connect();
        mMediaGroupSwitchSession = new MediaGroupSwitchSession(activity);
        setOverlayViewEnabled(true);
        setControlsViewEnabled(true);
        Log.d(TAG, "Session created (" + mSessionNumber + ")");

        initLibVlc();
        initScreenSize();

        setEngineStatus(EngineStatus.starting());

        mSubscriptions = new CompositeDisposable();
        mSubscriptions.add(
                IxriTra.engineEvent()
                        .subscribe(
                                evt -> {
                                    // The engine's switch session chose the next media;
                                    // searchSessionNext ignores it unless session_id matches the
                                    // current switch session.
                                    switch(evt.getName()) {
                                        case "start-stream":
                                            searchSessionNext(
                                                    evt.getString("session_id"),
                                                    evt.getObject("media", new TypeToken<MediaGroupItemWrapper>(){})
                                            );
                                            break;

                                        case "got-media-group-search-results":
                                            // Results go to mMediaGroupSelectorAdapter, which
                                            // exists once the selector has been shown; the
                                            // show-sources button leaves its searching state and a
                                            // toast gives the count.
                                            MediaGroupItemFromSearch[] results = evt.getObject("results", new TypeToken<MediaGroupItemFromSearch[]>(){});
                                            mMediaGroupSelectorAdapter.addSearchResults(results);
                                            setSearchResultsProgress(false);
                                            if(results.length > 0) {
                                                IxriTra.toast(mContext.getString(R.string.found_x_sources, results.length));
                                            }
                                            else {
                                                IxriTra.toast(mContext.getString(R.string.no_sources_found));
                                            }
                                            break;

                                        case "background-search-finished":
                                            // A group_id of -1 means the event carried none and is
                                            // skipped; otherwise the auto entry of that group gets
                                            // the new status.
                                            int groupId = evt.getInteger("group_id", -1);
                                            int status = evt.getInteger("status", -1);
                                            if(groupId != -1) {
                                                mMediaGroupSelectorAdapter.updateSearchStatus(groupId, "auto", status);
                                            }
                                            break;

                                        case "search-by-infohashes-finished":
                                            // Each result updates the selector row with the
                                            // matching infohash.
                                            SearchByInfohashesResult[] data = evt.getObject("result", new TypeToken<SearchByInfohashesResult[]>(){});
                                            for(SearchByInfohashesResult result: data) {
                                                mMediaGroupSelectorAdapter.updateSearchStatusByInfohash(result.infohash, result.status);
                                            }
                                            break;

                                        case "no-more-streams":
                                            // The engine has no more sources for that switch
                                            // session; the overlay is redrawn to say so.
                                            mMediaGroupSwitchSession.noMoreMedia(evt.getString("session_id"));
                                            updatePlaybackStatus();
                                            break;
                                    }
                                },
                                Logger::e
                        )
        );
        mSubscriptions.add(
                IxriTra.appEvent()
                        .subscribe(
                                evt -> {
                                    // Every other app event is ignored.
                                    if(TextUtils.equals(evt.getName(), "vlc-decoder-stuck")) {
                                        Logger.v(TAG, "vlc decoder stuck, restart player");
                                        restartPlayer();
                                    }
                                },
                                Logger::e
                        )
        );
    }

    /**
     * True when the package manager knows the package; NameNotFoundException becomes false.
     */
    public boolean isAppInstalled (String appName) {
        try {
            PackageManager pm = mContext.getPackageManager();
            pm.getApplicationInfo(appName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    ////////////////////////////////////////////////////
    ///// TvInput callbacks
    ////////////////////////////////////////////////////
    @Override
    public boolean onTune(Channel ch) {
        // Records the channel as the pending tune and replaces any queued MSG_TUNE with one due in
        // TUNE_DELAY ms, then resets the switch session so status from the previous channel's
        // source search disappears. Always returns true.
        Log.d(TAG, "session:" + mSessionNumber + ":tune: channel=" + ch);
        mChannelToTune = ch;
        Message msg = mSessionHandler.obtainMessage(MSG_TUNE, ch);
        mSessionHandler.removeMessages(MSG_TUNE);
        mSessionHandler.sendMessageDelayed(msg, TUNE_DELAY);
        mMediaGroupSwitchSession.reset();
        return true;
    }

    /**
     * Compares with Channel.equals against the current item's channel; false when either is
     * absent.
     */
    private boolean isCurrentChannel(Channel channel) {
        return channel != null
                && mCurrentMediaItem != null
                && channel.equals(mCurrentMediaItem.getChannel());
    }

    /**
     * Returns true only when the current item was replaced. Both null: no change. Equal channels:
     * the player is resumed and false returned, so re-tuning the same channel does not rebuild the
     * item. Otherwise a new MediaItem is built, or the item is cleared for null.
     */
    protected boolean setCurrentChannel(Channel newChannel) {
        Channel currentChannel = (mCurrentMediaItem == null ? null : mCurrentMediaItem.getChannel());
        if(currentChannel == null && newChannel == null) {
            return false;
        }

        if(currentChannel != null && newChannel != null) {
            if(newChannel.equals(currentChannel)) {
                resumePlayback();
                return false;
            }
        }

        Log.d(TAG, "session: channel changed: session=" + mCurrentMediaItem + " uri=" + currentChannel + "->" + newChannel);
        if(newChannel == null) {
            setCurrentMediaItem(null);
        }
        else {
            setCurrentMediaItem(new MediaItem(newChannel));
        }

        return true;
    }

    private void setCurrentMediaItem(MediaItem item) {
        // The title changes only for an item with a channel, so clearing the item keeps the last
        // title; the logo and both switch buttons are refreshed in every case.
        mCurrentMediaItem = item;

        if(item != null && item.getChannel() != null) {
            mTitle.set(item.getChannel().getDisplayName());
        }

        updateCurrentChannelLogo();
        updateSwitchPlayerButton();
        updateSwitchMediaGroupButton();
    }

    protected void reloadStream(boolean stopCurrent) {
        // Does not start the engine session itself. It optionally stops VLC, asks the manager to
        // start the engine and sets reloadingStream, so onEngineReady starts the session when the
        // manager reports the engine connected.
        Log.d(TAG, "session:reload: stopCurrent=" + stopCurrent);

        if(stopCurrent) {
            stopPlayback();
        }

        if(mPlaybackManager != null) {
            mPlaybackManager.startEngine();
        }

        reloadingStream = true;
        aceEngineReady = false;
    }

    /**
     * Requires a connected manager; called from onResume or from the manager's onConnected,
     * whichever happens while the other condition already holds.
     */
    private void onResumeConnected() {
        Log.v(TAG, "onResumeConnected");
        mPlaybackManager.addEngineStatusListener(mEngineStatusListener);
        mPlaybackManager.addEngineCallbackListener(mEngineCallbackListener);
        mPlaybackManager.addPlaybackStateCallback(mPlaybackStateCallback);
    }

    /**
     * Runs only after a pause. Re-attaches the seekbar listener, registers engine listeners if the
     * manager is already there, starts the maintain loop at once and, if flagged, calls
     * onContentUnpaused.
     */
    @Override
    public void onResume() {
        if (!mIsPaused) {
            Logger.v(TAG, "onResume: already resumed");
            return;
        }

        Logger.v(TAG, "onResume");
        setListeners(true);

        mIsPaused = false;
        if (mPlaybackManager != null)
            onResumeConnected();

        mServiceHandler.postDelayed(mPlaybackMaintainTask, 0);

        if(mShowUnpauseAdsOnResume) {
            App.v(TAG, "onResume: request ads");
            mShowUnpauseAdsOnResume = false;
            onContentUnpaused();
        }
    }

    /**
     * The seekbar listener is detached in every case; only outside picture-in-picture does the
     * session count as paused, drop its engine listeners and stop the maintain loop.
     */
    @Override
    public void onPause() {
        Log.v(TAG, "onPause: finishing=" + isFinishing());
        setListeners(false);

        // Keep running while in picture-in-picture mode
        if(!isInPictureInPictureMode()) {
            mIsPaused = true;
            removePlaybackManagerCallbacks();
            mServiceHandler.removeCallbacks(mPlaybackMaintainTask);
        }
    }

    /**
     * Counterpart of onResumeConnected; a no-op without a manager.
     */
    private void removePlaybackManagerCallbacks() {
        if(mPlaybackManager != null) {
            mPlaybackManager.removeEngineStatusListener(mEngineStatusListener);
            mPlaybackManager.removeEngineCallbackListener(mEngineCallbackListener);
            mPlaybackManager.removePlaybackStateCallback(mPlaybackStateCallback);
        }
    }

    /**
     * One-shot teardown: cancels start timeouts, disposes event subscriptions, stops the maintain
     * loop and clears the current item. mIsStarted false makes later onP2P* callbacks return
     * early.
     */
    @Override
    public void onRelease(boolean stopEngineSession) {
        if(mReleased) {
            Log.d(TAG, "onRelease: session:" + mSessionNumber + ": already released");
            return;
        }

        resetPlaybackTimeout();
        mSubscriptions.dispose();
        mServiceHandler.removeCallbacks(mPlaybackMaintainTask);

        Log.d(TAG, "onRelease: session:" + mSessionNumber + ": release: stopEngineSession=" + stopEngineSession);
        mReleased = true;
        mIsStarted = false;

        setCurrentMediaItem(null);

        // The full stop runs later on mServiceHandler and releases both the MediaPlayer and
        // LibVLC; the engine session is stopped here only when stopEngineSession is true.
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onRelease: stop playback from service thread");
                stopPlayback(true, true, false);
            }
        });

        if(mPlaybackManager != null && stopEngineSession) {
            mPlaybackManager.stopEngineSession(true);
        }

        removePlaybackManagerCallbacks();
        mPlaybackManagerClient.disconnect();
    }

    /**
     * Attaches mSeekListener when enabled and detaches it otherwise; nothing happens before the
     * HUD is inflated.
     */
    private void setListeners(boolean enabled) {
        if(mHudBinding != null) {
            mHudBinding.playerOverlaySeekbar.setOnSeekBarChangeListener(enabled ? mSeekListener : null);
        }
    }

    /**
     * Always returns false. After onRelease every message is ignored, including timeouts that were
     * already queued.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if(mReleased)
            return false;

        switch (msg.what) {
            case FADE_OUT:
                hideControls(false);
                break;
            case FADE_OUT_INFO:
                fadeOutInfo();
                break;
            case MSG_TUNE:
                tuneChannelIfNotChanged((Channel)msg.obj);
                break;
            case MSG_CHECK_PEERS:
                // Start-timeout chain armed by initPlaybackTimeout: after 5 s there must be a
                // peer, 7 s later a download speed above 50, and 10 s after that VLC must be
                // playing; onMediaStarted removes the pending message once playback begins.
                // Example: peers present but speed 30 at the second check fails with
                // onMediaFailed(false).
                if(hasPeers()) {
                    mSessionHandler.sendEmptyMessageDelayed(MSG_CHECK_DL, MEDIA_START_TIMEOUT_NO_DOWNLOAD);
                }
                else {
                    Logger.v(TAG, "peers timeout");
                    // No peers runs the full failure path, which checks the network before
                    // switching source.
                    onMediaFailed(true);
                }
                break;
            case MSG_CHECK_DL:
                if(hasDownloadSpeed()) {
                    mSessionHandler.sendEmptyMessageDelayed(MSG_CHECK_PLAYBACK, MEDIA_START_TIMEOUT_GOT_DOWNLOAD);
                }
                else {
                    Logger.v(TAG, "dl timeout");
                    onMediaFailed(false);
                }
                break;
            case MSG_CHECK_PLAYBACK:
                Logger.v(TAG, "playback start timeout");
                // For non-P2P media the failure checks the network first; for P2P media it goes
                // straight to source fallback.
                onMediaFailed(!isCurrentMediaP2P());
                break;
        }

        return false;
    }

    private void tuneChannelIfNotChanged(Channel channel) {
        // Runs from MSG_TUNE. A later onTune may have replaced mChannelToTune, in which case this
        // message is stale and dropped.
        if(mChannelToTune == null) {
            Log.w(TAG, "session:post-tune: no channel to tune");
            return;
        }

        if(!channel.equals(mChannelToTune)) {
            Log.d(TAG, "session:post-tune: changed");
            return;
        }

        // setCurrentChannel returns false for the same channel; if VLC is playing or paused there
        // is nothing to do, otherwise the tune goes on and restarts it.
        if(!setCurrentChannel(channel)) {
            if(isPlaying()) {
                // current channel already playing
                Logger.v(TAG, "skip tuning to the current playing channel");
                return;
            }
        }

        onPreTune(channel);

        // Parsed channels start at once and stop current playback inside reloadStream. Unparsed
        // ones first stop VLC and the engine session, then parse; their later start skips a second
        // stop.
        if(channel.isParsed()) {
            onTuneDone(channel);
            mChannelToTune = null;
            startCurrentChannelInternal(channel, true);
        }
        else {
            stopPlayback(false, false, true);
            ensureChannelsParsed(
                    new Callback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            // The user may have tuned elsewhere while parsing; a stale result is
                            // ignored and mChannelToTune is left for the newer tune.
                            if(!channel.equals(mChannelToTune)) {
                                Log.d(TAG, "session:post-tune:callback-success: changed");
                                return;
                            }

                            onTuneDone(channel);
                            mChannelToTune = null;
                            startCurrentChannelInternal(channel, false);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            if(!channel.equals(mChannelToTune)) {
                                Log.d(TAG, "session:post-tune:callback-error: changed");
                                return;
                            }

                            // A parse error clears the pending tune and reports a failure, which
                            // also starts source fallback when there is a current item.
                            mChannelToTune = null;
                            onP2PFailed(errorMessage);
                        }
                    },
                    channel
            );
        }
    }

    private void startCurrentChannelInternal(Channel channel, boolean stopCurrent) {
        // A starting status is frozen for 2 s so status of the previous channel does not flash,
        // then the stream reloads; the engine session begins in onEngineReady.
        Log.d(TAG, "startChannelInternal: channel=" + channel + " stopCurrent=" + stopCurrent);
        mPlaybackStarted = false;
        mPlaybackStartedAt = System.currentTimeMillis();
        setAndFreezeEngineStatus(EngineStatus.starting(), 2000);
        reloadStream(stopCurrent);
    }

    /**
     * Acts only when reloadStream set reloadingStream. The flag is cleared even without a current
     * item, so a later engine connection will not start a session.
     */
    private void onEngineReady() {
        Log.d(TAG, "session:onEngineReady: reloading=" + reloadingStream);
        if(reloadingStream) {
            if(mCurrentMediaItem != null) {
                Log.d(TAG, "onEngineReady: start engine session");
                try {
                    startEngineSession(mCurrentMediaItem, -1);
                }
                catch(ChannelNotParsedException e) {
                    // The current item must already be parsed here; a ChannelNotParsedException is
                    // rethrown unchecked to the caller.
                    throw new IllegalStateException(e);
                }
            }
            else {
                Log.d(TAG, "onEngineReady: missing engine session");
            }

            reloadingStream = false;
        }
    }

    /**
     * Direct channels skip the engine: timeouts are armed, VLC is stopped and the URL plays. Other
     * channels build a TransportFileDescriptor, ask the engine for its media files and continue in
     * initSession with the first file. streamIndex goes unchanged into PlaybackData: -1 from
     * onEngineReady, 0 after a source switch, a chosen index from setCurrentStream.
     */
    private void startEngineSession(final MediaItem mediaItem, final int streamIndex) throws ChannelNotParsedException {
        Channel ch = mediaItem.getChannel();
        onP2PStarting();

        Log.d(TAG, "startEngineSession: id=" + ch.getId() + " infohash=" + ch.getInfohash() + " cid=" + ch.getContentId() + " tf_url=" + ch.getTransportFileUrl() + " d_url=" + ch.getDirectMediaUrl() + " streamIndex=" + streamIndex);

        if(ch.isDirect()) {
            onP2PSessionStarted(null);
            stopPlayback(false, false, true);
            startPlayer(mediaItem);
            return;
        }

        TransportFileDescriptor.Builder builder = new TransportFileDescriptor.Builder();
        // Descriptor precedence: transport file URL, then content id, then infohash; a channel
        // with none of them throws.
        if(!TextUtils.isEmpty(ch.getTransportFileUrl())) {
            builder.setUrl(ch.getTransportFileUrl());
        }
        else if(!TextUtils.isEmpty(ch.getContentId())) {
            builder.setContentId(ch.getContentId());
        }
        else if(!TextUtils.isEmpty(ch.getInfohash())) {
            builder.setInfohash(ch.getInfohash());
        }
        else {
            throw new IllegalStateException("Missing content descriptor");
        }

        final TransportFileDescriptor descriptor = builder.build();
        mediaItem.setDescriptor(descriptor);

        final MediaItem item = mediaItem;

        mEngineService.getMediaFiles(
                descriptor,
                new Callback<MediaFilesResponse>() {
                    @Override
                    public void onSuccess(MediaFilesResponse result) {
                        // An empty file list fails the attempt; otherwise only the first file is
                        // used, stored on the item for canSwitchPlayer and showResolver.
                        if(result.files.length == 0) {
                            onP2PFailed("No media files");
                            return;
                        }

                        mediaItem.setMediaFile(result.files[0]);
                        updateSwitchPlayerButton();
                        initSession(item, descriptor, result.files[0], streamIndex);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        onP2PFailed(errorMessage);
                    }
                }
        );
    }

    /**
     * Needs a connected manager; without one the attempt fails through onP2PFailed, which also
     * starts source fallback.
     */
    private void initSession(MediaItem mediaItem, TransportFileDescriptor descriptor, MediaFilesResponse.MediaFile mediaFile, int streamIndex) {
        if(mPlaybackManager == null) {
            Logger.w(TAG, "initSession: no pm (activity stopped?)");
            onP2PFailed("Internal error");
            return;
        }

        mediaItem.setUserAgent(null);

        PlaybackData data = new PlaybackData(null, null);
        data.mediaFile = mediaFile;
        data.descriptor = descriptor;

        // setup initial title
        if(TextUtils.isEmpty(mTitle.get())) {
            // setCurrentMediaItem usually set the channel name already; the file name is used only
            // when the title is still empty.
            mTitle.set(mediaFile.filename);
        }

        // The output format comes from the manager, based on the file's type and mime.
        data.outputFormat = mPlaybackManager.getOutputFormatForContent(
                mediaFile.type,
                mediaFile.mime,
                null,
                false,
                true
        );
        data.useFixedSid = true;
        data.stopPrevReadThread = 1;
        data.useTimeshift = true;
        data.streamIndex = streamIndex;
        data.setSelectedPlayer(SelectedPlayer.getOurPlayer());

        final MediaItem item = mediaItem;
        // The id from the synchronous return value is stored; onSuccess compares against the
        // latest stored id, so after a newer initSession an older session's success is only
        // logged.
        mEngineSessionId = mPlaybackManager.initEngineSession(
                data,
                new EngineSessionStartListener() {
                    @Override
                    public void onSuccess(EngineSession psi) {
                        if (psi.clientSessionId == mEngineSessionId) {
                            Logger.v(TAG, "startP2P: session started: " + psi);
                            item.setEngineSession(psi);
                            onP2PSessionStarted(psi.vastTags);
                        } else {
                            Logger.v(TAG, "startP2P: old session started: expectedId=" + mEngineSessionId + " session=" + psi);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        onP2PFailed(error);
                    }
                }
        ).getClientSessionId();
    }

    /**
     * Inflated once and cached, so later calls return the same view. The debug view appears only
     * when the show-debug preference is on, and the media group selector is wired up here.
     */
    @Override
    public View onCreateOverlayView() {
        if(mOverlayView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mOverlayView = (RelativeLayout) inflater.inflate(R.layout.ace_tv_overlay, null);
            mEngineStatusContainer = (RelativeLayout)mOverlayView.findViewById(R.id.engine_status_container);
            mEngineStatusText = (TextView)mOverlayView.findViewById(R.id.engine_status_text);
            mEngineStatusProgress = (ProgressBar)mOverlayView.findViewById(R.id.engine_status_progress);
            mDebugView = (TextView) mOverlayView.findViewById(R.id.debug_view);
            mNetworkConnectionStatusContainer = (ViewGroup)mOverlayView.findViewById(R.id.network_connection_status_container);
            mLoading = (ProgressBar) mOverlayView.findViewById(R.id.player_overlay_loading);
            mStatusSecondaryText = (TextView) mOverlayView.findViewById(R.id.status_secondary_text);
            mStatusIcon = (ImageView) mOverlayView.findViewById(R.id.status_icon);

            initMediaGroupSelector((ViewGroup)mOverlayView);

            if(CommonPreferences.showDebugInfo(mContext)) {
                mDebugView.setVisibility(View.VISIBLE);
            }

            setTvOverscanMargins(mDebugView);
        }

        return mOverlayView;
    }

    @Override
    public void showControls() {
        showOverlay();
    }

    /**
     * True while a pending tune targets a channel other than the current item's channel.
     */
    protected boolean isTuning() {
        return mChannelToTune != null && !isCurrentChannel(mChannelToTune);
    }

    /**
     * Any error is logged and yields null rather than defaultValue; prepareMediaPlayer maps null
     * to auto.
     */
    protected String getSharedPref(String key, String defaultValue) {
        try {
            return PreferenceManager
                    .getDefaultSharedPreferences(mContext)
                    .getString(key, defaultValue);
        }
        catch(Throwable t) {
            Log.e(TAG, "failed to get shared preference", t);
        }

        return null;
    }

    /**
     * Any error is logged and yields defaultValue.
     */
    protected boolean getBoolSharedPref(String key, boolean defaultValue) {
        try {
            return PreferenceManager
                    .getDefaultSharedPreferences(mContext)
                    .getBoolean(key, defaultValue);

        }
        catch(Throwable t) {
            Log.e(TAG, "failed to get shared preference", t);
        }

        return defaultValue;
    }

    /**
     * Inflated once; the HUD stub inside is inflated by initOverlay, and the player UI gets TV
     * overscan margins.
     */
    @Override
    public View onCreateControlsView() {
        if(mControlsContainer == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mControlsContainer = (RelativeLayout) inflater.inflate(R.layout.tv_app_player, null);
            mSubtitlesSurfaceView = (SurfaceView) mControlsContainer.findViewById(R.id.subtitles_surface);
            mPlayerUiContainer = (RelativeLayout) mControlsContainer.findViewById(R.id.player_ui_container);
            setTvOverscanMargins(mPlayerUiContainer);
            initOverlay();
        }

        return mControlsContainer;
    }

    /**
     * Recreates LibVLC lazily, for example after stopPlayback released it.
     */
    private LibVLC getLibVlc() {
        if(mLibVlc == null)
            initLibVlc();

        return mLibVlc;
    }

    /**
     * Options: reconnect on HTTP errors, 2000 ms network cache, deinterlacing off, and
     * android_display as video output with none as fallback. The debug_vlc preference adds verbose
     * logging. Both user-agent fields get the same string.
     */
    protected void initLibVlc() {
        Log.d(TAG, "vlc: init libvlc");

        ArrayList<String> args = new ArrayList<>();
        args.add("--http-reconnect");
        args.add("--network-caching=2000");
        args.add("--deinterlace=0");
        args.add("--vout=android_display,none");

        if(getBoolSharedPref("debug_vlc", false)) {
            args.add("-vv");
        }

        mLibVlc = new LibVLC(mContext, args);

        String userAgent = getUserAgent(mContext);
        mLibVlc.setUserAgent(userAgent, userAgent);
    }

    /**
     * Format android-tvchannels/<versionName> (Linux;Android <release>) VLC/<libVLC version>; the
     * version name falls back to ? if the package lookup fails.
     */
    public String getUserAgent(Context context) {
        String versionName = "?";
        try {
            String packageName = context.getPackageName();
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return "android-tvchannels/" + versionName +" (Linux;Android "+ Build.VERSION.RELEASE +") VLC/"+LibVLC.version();
    }

    /**
     * Reads the default display's metrics once at construction; without a window manager the sizes
     * stay zero, which makes the later size checks skip setting VLC's window size.
     */
    private void initScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if(windowManager == null) {
            Logger.e(TAG, "initScreenSize: failed to get window manager");
            return;
        }

        windowManager.getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;

        Log.d(TAG, "screen size: " + mScreenWidth + "x" + mScreenHeight);
    }

    /**
     * The surface is assumed to span the screen, so VLC's window size is the screen size. An
     * existing player moves its views to the new surface; removing the callback before adding
     * keeps it registered once. Without a player, createMediaPlayer attaches later. Always returns
     * true.
     */
    @Override
    public boolean onSetSurface(SurfaceView surface, FrameLayout surfaceFrame) {
        Log.d(TAG, "vlc:" + mSessionNumber + ":onSetSurface");

        mSurfaceWidth = mScreenWidth;
        mSurfaceHeight = mScreenHeight;

        mSurface = surface;
        mSurfaceFrame = surfaceFrame;

        if(mMediaPlayer != null && surface != null) {
            final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
            if (vlcVout.areViewsAttached()) {
                vlcVout.detachViews();
            }
            vlcVout.setVideoView(surface);

            if (mSurfaceWidth * mSurfaceHeight != 0) {
                vlcVout.setWindowSize(mSurfaceWidth, mSurfaceHeight);
            }

            vlcVout.removeCallback(this);
            vlcVout.addCallback(this);
            vlcVout.attachViews(this);
            changeSurfaceLayout();
        }

        return true;
    }

    /**
     * Stores the host's player size and re-lays out the surface; zero values fall back to the
     * window size.
     */
    @Override
    public void setPlayerSize(int width, int height) {
        Logger.v(TAG, "setPlayerSize: width=" + width + " height=" + height);

        mPlayerWidth = width;
        mPlayerHeight = height;

        changeSurfaceLayout();
    }

    /**
     * Stops current playback but keeps the player, creates one if needed, loads the item's
     * playback URI and plays. Errors are only logged, so a failure surfaces through a start
     * timeout if one is already armed.
     */
    protected void startPlayer(MediaItem item) {
        try {
            stopPlayback();
            mIsLive = item.isLive();

            if(mMediaPlayer == null)
                mMediaPlayer = createMediaPlayer();

            prepareMediaPlayer(item.getPlaybackUri());

            Log.d(TAG, "vlc: start playback: session=: " + item.toString());
            mMediaPlayer.play();
        }
        catch(Throwable e) {
            Log.e(TAG, "vlc:playChannel: error", e);
        }
    }

    @Override
    public void pausePlayback() {
        Log.d(TAG, "pausePlayback");
        if(mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    public void resumePlayback() {
        Log.d(TAG, "resumePlayback");
        if(mMediaPlayer != null) {
            mMediaPlayer.play();
        }
    }

    @Override
    public void stopPlayback() {
        stopPlayback(false, false, false);
    }

    /**
     * releasePlayer detaches VLC's views and frees the MediaPlayer; releaseLibVlc only has effect
     * together with it. Without release the player is only stopped and reused by the next
     * startPlayer. stopEngine also ends the engine session. setPlaying(false) runs first, so the
     * status overlay updates before VLC stops.
     */
    @Override
    public void stopPlayback(boolean releasePlayer, boolean releaseLibVlc, boolean stopEngine) {
        Log.d(TAG, "stopPlayback: releasePlayer=" + releasePlayer + " stopEngine=" + stopEngine);
        setPlaying(false);

        Date start = new Date();
        if(releasePlayer) {
            if(mMediaPlayer != null) {
                IVLCVout vlcVout = mMediaPlayer.getVLCVout();
                if (vlcVout != null) {
                    vlcVout.removeCallback(this);
                    if (vlcVout.areViewsAttached()) {
                        vlcVout.detachViews();
                    }
                }

                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            if(releaseLibVlc) {
                if(mLibVlc != null) {
                    mLibVlc.release();
                    mLibVlc = null;
                }
            }
        }
        else {
            if(mMediaPlayer != null) {
                mMediaPlayer.stop();
            }
        }

        if(stopEngine && mPlaybackManager != null) {
            mPlaybackManager.stopEngineSession(true);
        }

        Log.d(TAG, "vlc:stop done: time=" + (new Date().getTime() - start.getTime()));
    }

    /**
     * Creates a player on the shared LibVLC with this session's event listener, the chosen audio
     * output if any and, when a surface is known, the same attach sequence as onSetSurface. Volume
     * starts at 100.
     */
    private MediaPlayer createMediaPlayer() {
        Log.d(TAG, "vlc: create player");
        MediaPlayer mp = new MediaPlayer(getLibVlc());
        mp.setEventListener(new MediaPlayerEventListener());

        if(mAout != null) {
            mp.setAudioOutput(mAout);
        }

        if(mSurface != null) {
            Log.d(TAG, "vlc: create player: setup surface (size=" + mSurfaceWidth + "x" + mSurfaceHeight + ")");
            final IVLCVout vout = mp.getVLCVout();

            if (vout.areViewsAttached()) {
                vout.detachViews();
            }
            vout.setVideoView(mSurface);

            if (mSurfaceWidth * mSurfaceHeight != 0) {
                vout.setWindowSize(mSurfaceWidth, mSurfaceHeight);
            }

            vout.removeCallback(this);
            vout.addCallback(this);
            vout.attachViews(this);
        }

        mp.setVolume(100);
        return mp;
    }

    /**
     * The vlc_hardware_acceleration preference selects decoding: disabled turns hardware decoding
     * off, decoding enables it with the no-mediacodec-dr and no-omxil-dr options, full enables it
     * without them, and auto or any other value leaves LibVLC's default.
     */
    private void prepareMediaPlayer(Uri uri) {
        try {
            String hardwareAcceleration = getSharedPref("vlc_hardware_acceleration", null);
            if(hardwareAcceleration == null)
                hardwareAcceleration = "auto";
            Log.d(TAG, "vlc: prepare: hw=" + hardwareAcceleration + " uri=" + uri);

            if (mMediaPlayer != null) {
                Media m = new Media(mLibVlc, uri);
                m.setEventListener(new MediaEventListener());

                switch (hardwareAcceleration) {
                    case "disabled":
                        m.setHWDecoderEnabled(false, false);
                        break;
                    case "decoding":
                        m.setHWDecoderEnabled(true, true);
                        m.addOption(":no-mediacodec-dr");
                        m.addOption(":no-omxil-dr");
                        break;
                    case "full":
                        m.setHWDecoderEnabled(true, true);
                        break;
                }

                // setMedia takes its own reference, so the local Media is released straight away.
                mMediaPlayer.setMedia(m);
                m.release();
            }
        }
        catch(Throwable e) {
            Log.e(TAG, "vlc: prepare error", e);
            // On any error the player is released and nulled, so the next startPlayer or
            // time-shift play creates a fresh one.
            if(mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Stores the new geometry and recomputes the surface layout.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        Log.d(TAG, "vlc:onNewVideoLayout: w=" + width + " h=" + height);
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth  = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        mSarNum = sarNum;
        mSarDen = sarDen;
        changeSurfaceLayout();
    }

    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {
        Log.d(TAG, "vlc:onSurfacesCreated");
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {
        Log.d(TAG, "vlc:onSurfacesDestroyed");
    }

    /**
     * Paused counts as playing; tuneChannelIfNotChanged relies on this to skip re-tuning the
     * current channel.
     */
    @Override
    public boolean isPlaying() {
        if(mMediaPlayer == null) {
            return false;
        }

        int state = mMediaPlayer.getPlayerState();
        return (state == VlcState.PLAYING || state == VlcState.PAUSED);
    }

    protected boolean isBuffering() {
        return mIsBuffering;
    }

    private void updatePlayerState() {
        if(mMediaPlayer == null) {
            Log.d(TAG, "update player state: no player");
        }
        else {
            Log.d(TAG, "update player state: state=" + mMediaPlayer.getPlayerState() + " isPlaying=" + mMediaPlayer.isPlaying() + " buffering=" + mIsBuffering + "(" + mBufferingProgress + ")");
        }

        updateOverlayPausePlay();
    }

    /**
     * Plays a recording from its beginning.
     */
    @Override
    public void onTimeShiftPlay(Uri recordingUri) {
        onTimeShiftPlay(recordingUri, 0);
    }

    /**
     * Looks up the recording row, reads its recording_data_uri column and plays that URI in VLC
     * from fromMillis. The engine, current item and timeouts are left untouched, and the cursor is
     * closed in every case.
     */
    @Override
    public void onTimeShiftPlay(Uri recordingUri, long fromMillis) {
        Log.d(TAG, "onTimeShiftPlay: uri=" + recordingUri);
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(recordingUri, null, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                Log.d(TAG, "onTimeShiftPlay: rec not found");
                return;
            }
            if (cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex("recording_data_uri");
                if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
                    String recordedProgramUri = cursor.getString(columnIndex);
                    Log.d(TAG, "onTimeShiftPlay: uri=" + recordedProgramUri + " from=" + fromMillis);
                    if (mMediaPlayer == null)
                        mMediaPlayer = createMediaPlayer();
                    if(mMediaPlayer != null) {
                        prepareMediaPlayer(Uri.parse(recordedProgramUri));
                        mMediaPlayer.play();
                        mMediaPlayer.setTime(fromMillis);
                    }
                }
            }
        }
        catch(Exception e) {
            Log.e(TAG, "onTimeShiftPlay: error", e);
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public long getPlaybackTime() {
        if(mMediaPlayer == null)
            return 0;
        else
            return mMediaPlayer.getTime();
    }

    /**
     * Inflates the HUD stub once: after inflation the stub leaves the view tree, so later calls
     * find null and do nothing. The session and observables are bound into the layout, and the
     * controls get their initial state.
     */
    private void initOverlay() {
        ViewStubCompat hudStub = (ViewStubCompat) mControlsContainer.findViewById(R.id.player_hud_stub);
        if (hudStub != null) {
            hudStub.inflate();
            mHudBinding = TvAppPlayerHudBinding.bind(mControlsContainer.findViewById(R.id.progress_overlay));
            mHudBinding.setPlayer(this);
            mHudBinding.setProgress(mProgress);
            mHudBinding.setCurrentTime(mCurrentTime);
            mHudBinding.setTitle(mTitle);
            mHudBinding.setCurrentProgramTitle(mCurrentProgramTitle);
            mHudBinding.setEngineInfo(mEngineInfo);
            mHudBinding.setLength(mMediaLength);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mHudBinding.progressOverlay.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            mHudBinding.progressOverlay.setLayoutParams(lp);

            // Focus reaching the bottom placeholder means the user moved past the controls, so
            // they are hidden as user-initiated.
            mHudBinding.bottomFocusPlaceholder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        hideControls(true);
                    }
                }
            });

            // The picture-in-picture button is shown only on devices reporting PiP support.
            if(DeviceFeatures.with(mContext).hasPiP()) {
                mHudBinding.showPip.setVisibility(View.VISIBLE);
            }

            resetHudLayout();
            updateOverlayPausePlay();
            updateSeekable(isSeekable());
            updatePausable(isPausable());
            setListeners(true);
            updateSwitchPlayerButton();
        }
    }

    /**
     * Anchor value 0 removes the start and end rules, then the buttons are placed below the
     * progress row between the time and length labels.
     */
    public void resetHudLayout() {
        if(mHudBinding == null) {
            return;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mHudBinding.playerOverlayButtons.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
        lp.addRule(RelativeLayout.BELOW, R.id.progress_container);
        lp.addRule(RelativeLayout.END_OF, R.id.player_overlay_time);
        lp.addRule(RelativeLayout.START_OF, R.id.player_overlay_length);
        mHudBinding.playerOverlayButtons.setLayoutParams(lp);
    }

    /**
     * Cycles 0, 1, 2, 0; for example level 2 becomes (2 + 1) % 3 = 0. The new level is toasted and
     * sent to the engine when connected.
     */
    @Override
    public void toggleDebugLevel() {
        mDebugLevel = (mDebugLevel + 1) % 3;
        IxriTra.toast("Debug level " + mDebugLevel);
        if(mEngineService != null) {
            mEngineService.setDebugLevel(mDebugLevel, null);
        }
    }

    /**
     * Asks for a description in a dialog and sends a report tagged from_player with it when OK is
     * pressed.
     */
    @Override
    public void sendBugReport() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Write description");

        final EditText input = new EditText(mContext);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String comment = input.getText().toString();
                IxriTra.toast("Sending report...");
                ReportProblemFragment.sendReport("from_player", comment, true);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Acts only when the last live position is known and behind live. liveSeek(-1) asks for the
     * live edge, the same value doSeek uses near the end; the seekbar jumps to its maximum and
     * both live freezes start, so engine status cannot undo this for 5 s.
     */
    public void goLive() {
        Log.d(TAG, "goLive");
        if (mLastLivePos != null && !mLastLivePos.isLive) {
            if (mPlaybackManager != null) {
                mPlaybackManager.liveSeek(-1);
            }

            if(mHudBinding != null) {
                Utils.setBackgroundWithPadding(mHudBinding.goLiveButton, R.drawable.button_live_blue);
                mHudBinding.goLiveButton.setTextColor(getResources().getColor(R.color.live_status_yes));
            }

            mProgress.set((int) mMediaLength.get());

            freezeLiveStatusAt = new Date().getTime();
            freezeLivePosAt = new Date().getTime();
        }
    }

    /**
     * Show the controller on screen.
     */
    private void showOverlay(boolean forever) {
        // forever resets mOverlayTimeout before showing; the shown timeout is then worked out in
        // showOverlayTimeout.
        if (forever)
            mOverlayTimeout = 0;
        showOverlayTimeout(0);
    }

    private void showOverlay() {
        showOverlay(false);
    }

    /**
     * Show the controller on screen. The overlay currently stays visible
     * until it is hidden explicitly.
     *
     * @param timeout The timeout in milliseconds. Use 0 for the default timeout.
     */
    protected void showOverlayTimeout(int timeout) {
        // Skipped while finishing or in picture-in-picture. The HUD is inflated on demand.
        if(isFinishing()) {
            return;
        }

        if(isInPictureInPictureMode()) {
            return;
        }

        initOverlay();

        if (timeout != 0)
            mOverlayTimeout = timeout;
        else
            mOverlayTimeout = (mMediaPlayer != null && mMediaPlayer.isPlaying()
                    ? OVERLAY_TIMEOUT : OVERLAY_INFINITE);

        mOverlayTimeout = OVERLAY_INFINITE;

        // Only the first call after hiding shows the controls and moves focus: to the play button
        // when pausable, otherwise the seekbar; focus stays put while mIsAdDisplayed is set. Later
        // calls skip this block.
        if (!mShowing) {
            mShowing = true;
            if (VERBOSE_OVERLAY)
                Log.i(TAG, "overlay: showOverlayTimeout: show");
            showControls(true);
            mHudBinding.progressOverlay.setVisibility(View.VISIBLE);
            updateOverlayPausePlay();
            if(!mIsAdDisplayed) {
                if (mIsPausable)
                    requestFocus(mHudBinding.playerOverlayPlay);
                else
                    requestFocus(mHudBinding.playerOverlaySeekbar);
            }
        }

        // cancel previous timeout message in handler
        mSessionHandler.removeMessages(FADE_OUT);

        // If timeout, post a new one
        if (mOverlayTimeout != OVERLAY_INFINITE) {
            Message msg = mSessionHandler.obtainMessage(FADE_OUT);
            mSessionHandler.sendMessageDelayed(msg, mOverlayTimeout);
        }
    }

    /**
     * The play button is gone when not pausable. With a playlist the previous and next buttons
     * join the focus chain; without one, right from play goes to the switch-player button.
     */
    private void showControls(boolean show) {
        if(mHudBinding != null) {
            if (!mIsPausable)
                mHudBinding.playerOverlayPlay.setVisibility(View.GONE);
            else
                mHudBinding.playerOverlayPlay.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

            if(hasPlaylist()) {
                // When the media group can be switched, moving left from the leftmost button
                // reaches the select-media-group button.
                int prevId = canSwitchMediaGroup() ? R.id.select_media_group : R.id.playlist_previous;
                mHudBinding.playlistPrevious.setNextFocusLeftId(prevId);
                mHudBinding.playerOverlayPlay.setNextFocusLeftId(R.id.playlist_previous);
                mHudBinding.playerOverlayPlay.setNextFocusRightId(R.id.playlist_next);
                mHudBinding.playlistPrevious.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                mHudBinding.playlistNext.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
            else {
                int prevId = canSwitchMediaGroup() ? R.id.select_media_group : R.id.player_overlay_play;
                mHudBinding.playerOverlayPlay.setNextFocusLeftId(prevId);
                mHudBinding.playerOverlayPlay.setNextFocusRightId(R.id.tv_app_switch_player);
                mHudBinding.playlistPrevious.setVisibility(View.GONE);
                mHudBinding.playlistNext.setVisibility(View.GONE);
            }
        }
    }

    public void play() {
        if (mMediaPlayer != null)
            mMediaPlayer.play();
    }

    public void pause() {
        if (mMediaPlayer != null)
            mMediaPlayer.pause();
    }

    /**
     * -1 without a manager; the value is listed in the debug overlay.
     */
    private int getAuthLevel() {
        if(mPlaybackManager == null) {
            return -1;
        }

        return mPlaybackManager.getAuthLevel();
    }

    private boolean onContentUnpaused() {
        Logger.v(TAG, "onContentUnpaused");
        return false;
    }

    private void onContentPaused() {
    }

    /**
     * Ignored when not pausable or without a player. Pausing shows the overlay with no timeout so
     * the paused state stays visible.
     */
    public void doPlayPause() {
        if (!mIsPausable)
            return;

        if(!isPausable()) {
            return;
        }

        if(mMediaPlayer == null) {
            return;
        }

        if (mMediaPlayer.isPlaying()) {
            showOverlayTimeout(OVERLAY_INFINITE);
            pause();
            onContentPaused();
        }
        else {
            if(!onContentUnpaused()) {
                Logger.v(TAG, "doPlayPause: play now");
                play();
            }
            else {
                Logger.v(TAG, "doPlayPause: skip play because ads are going to be displayed");
            }
        }
    }

    /**
     * Hides the HUD before opening playback settings.
     */
    public void showMenu() {
        hideControls(false);
        showPlaybackSettings();
    }

    @Override
    public void showPiP() {
        super.showPiP();
    }

    public boolean getIsLive() {
        return true;
    }

    @Override
    public int getRepeatType() {
        return 0;
    }

    @Override
    public boolean getShuffle() {
        return false;
    }

    @Override
    public boolean hasPlaylist() {
        return false;
    }

    public void next() {

    }

    public void previous() {

    }

    public void selectStream() {

    }

    @Override
    public void setSleepTime(Calendar calendar) {

    }

    @Override
    public void toggleRepeatType() {

    }

    @Override
    public void toggleShuffle() {

    }

    /**
     * Binding helper for the time label: zero when the session reports live, otherwise the
     * playback time formatted by MiscUtils.
     */
    public static void setPlaybackTime(TextView tv, VlcSession vlcSession, long playbackTime, int playbackPosition) {
        tv.setText(vlcSession.getIsLive() ? MiscUtils.millisToString(0) : MiscUtils.millisToString(playbackTime));
    }

    /**
     * Binding helper; the long length is cast to int for the SeekBar.
     */
    public static void setProgressMax(SeekBar progressBar, long maxTime) {
        progressBar.setMax((int) maxTime);
    }

    /**
     * Applies the status bypassing any running freeze, then freezes for millis. Used with 2 s at
     * tune and 5 s when an engine session starts; unfreezeEngineStatus ends it early on session
     * start or failure.
     */
    private void setAndFreezeEngineStatus(EngineStatus status, long millis) {
        freezeEngineStatusAt = System.currentTimeMillis();
        freezeEngineStatusFor = millis;
        setEngineStatus(status, false);
    }

    private void setEngineStatus(EngineStatus status) {
        setEngineStatus(status, true);
    }

    /**
     * With checkFreeze, a status during a freeze is dropped, not queued. Otherwise it becomes
     * mLastEngineStatus and the overlay, pausability and debug text are refreshed.
     */
    private void setEngineStatus(EngineStatus status, boolean checkFreeze) {
        if(checkFreeze && isEngineStatusFreezed()) {
            return;
        }

        mLastEngineStatus = status;
        updatePlaybackStatus();
        updatePausable();
        if(CommonPreferences.showDebugInfo(mContext)) {
            showDebugInfo(status);
        }
    }

    /**
     * At least one peer reported.
     */
    private boolean hasPeers() {
        return mLastEngineStatus != null && mLastEngineStatus.peers > 0;
    }

    /**
     * Download speed above 50 in the engine's units; exactly 50 fails the check.
     */
    private boolean hasDownloadSpeed() {
        return mLastEngineStatus != null && mLastEngineStatus.speedDown > 50;
    }

    /**
     * Applies the status, takes the engine's debug level and updates the live bar. The bar is
     * shown only with a known live position and http output; any -1 among the position fields
     * leaves the bar as it is.
     */
    private void processEngineStatus(EngineStatus status) {
        setEngineStatus(status);
        mDebugLevel = status.debugLevel;

        boolean isKnownLivePos = status.livePos != null;
        mLastLivePos = status.livePos;

        if(!isKnownLivePos) {
            showLiveContainer(false);
        }
        else if (!TextUtils.equals(status.outputFormat, "http")) {
            showLiveContainer(false);
        }
        else {
            showLiveContainer(true);

            if (status.livePos.first == -1 ||
                    status.livePos.last == -1 ||
                    status.livePos.pos == -1 ||
                    status.livePos.lastTimestamp == -1 ||
                    status.livePos.firstTimestamp == -1) {
                return;
            }

            // Seekbar maximum is last minus first, progress is pos minus first, and the time label
            // is minus the timespan in ms. Example: first 100, last 160, pos 130, timestamps 1 000
            // to 1 120 give maximum 60, progress 30 and label -120 000.
            int timespan = status.livePos.lastTimestamp - status.livePos.firstTimestamp;
            int range = status.livePos.last - status.livePos.first;
            int livePos = status.livePos.pos - status.livePos.first;

            long duration = new Date().getTime() - freezeLivePosAt;
            // Skipped while the user drags or focuses the seekbar and within 5 s of a user live
            // seek, so the thumb is not pulled away.
            if(!mDragging && (mHudBinding == null || !mHudBinding.playerOverlaySeekbar.hasFocus()) && duration > FREEZE_LIVE_POS_FOR) {
                mMediaLength.set(range);
                mProgress.set(livePos);

                // ObservableInt notifies only on change; when the seekbar drifted from the field,
                // setting a different value and then the real one forces the binding to push it
                // again.
                if(mHudBinding != null && mProgress.get() != mHudBinding.playerOverlaySeekbar.getProgress()) {
                    mProgress.set(livePos - 1);
                    mProgress.set(livePos);
                }

                mCurrentTime.set(-timespan * 1000);
            }

            if(mHudBinding != null) {
                // The live button colour follows isLive unless a user live seek happened in the
                // last 5 s.
                long duration2 = new Date().getTime() - freezeLiveStatusAt;
                if(duration2 > FREEZE_LIVE_STATUS_FOR) {
                    if (status.livePos.isLive) {
                        Utils.setBackgroundWithPadding(mHudBinding.goLiveButton, R.drawable.button_live_blue);
                        mHudBinding.goLiveButton.setTextColor(mContext.getResources().getColor(R.color.live_status_yes));
                    }
                    else {
                        Utils.setBackgroundWithPadding(mHudBinding.goLiveButton, R.drawable.button_live_yellow);
                        mHudBinding.goLiveButton.setTextColor(mContext.getResources().getColor(R.color.live_status_no));
                    }
                }
            }
        }
    }

    /**
     * Streams are offered only for http output and when currentStreamIndex lies inside the list.
     */
    @Override
    public boolean hasStreams() {
        return mLastEngineStatus != null
                && mLastEngineStatus.streams.size() > 0
                && TextUtils.equals(mLastEngineStatus.outputFormat, "http")
                && mLastEngineStatus.currentStreamIndex >= 0
                && mLastEngineStatus.currentStreamIndex < mLastEngineStatus.streams.size();
    }

    @Override
    public String getCurrentStreamName() {
        if(!hasStreams()) {
            return null;
        }

        return mLastEngineStatus.streams.get(mLastEngineStatus.currentStreamIndex).getName();
    }

    @Override
    public int getCurrentStreamIndex() {
        return hasStreams() ? mLastEngineStatus.currentStreamIndex : -1;
    }

    @Override
    public Channel getCurrentChannel() {
        return mCurrentMediaItem == null ? null : mCurrentMediaItem.getChannel();
    }

    /**
     * Keyed by each stream's own index, not its list position; names starting with Audio are left
     * out. Empty when hasStreams is false.
     */
    @Override
    public SparseArray<String> getStreams() {
        SparseArray<String> streams = new SparseArray<>();
        if(!hasStreams()) {
            return streams;
        }

        for(ContentStream stream: mLastEngineStatus.streams) {

            if(!stream.getName().startsWith("Audio")) {
                streams.put(stream.index, stream.getName());
            }
        }

        return streams;
    }

    /**
     * Finds a stream by its index field; null when none matches or streams are unavailable.
     */
    private ContentStream getStream(int index) {
        if(!hasStreams()) {
            return null;
        }

        for(ContentStream stream: mLastEngineStatus.streams) {
            if(stream.index == index) {
                return stream;
            }
        }

        return null;
    }

    /**
     * Unknown indexes or a missing manager do nothing.
     */
    @Override
    public void setCurrentStream(int index) {
        Logger.v(TAG, "setCurrentStream: index=" + index);

        ContentStream stream = getStream(index);
        if(stream == null) {
            Logger.v(TAG, "setCurrentStream: stream not found: index=" + index);
            return;
        }

        if(mPlaybackManager == null) {
            Logger.v(TAG, "setCurrentStream: missing playback manager");
            return;
        }

        // stream type 2 is HLS
        if(stream.streamType == 2) {
            mPlaybackManager.setHlsStream(index);
        }
        else {
            // Other stream types restart the engine session for the current item with the chosen
            // index; an unparsed channel is rethrown unchecked.
            try {
                startEngineSession(mCurrentMediaItem, index);
            } catch (ChannelNotParsedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * With the live button shown, it becomes the up target from play and next and the right target
     * from next, the length label takes the live margin and the menu gets 46 dp right padding;
     * when hidden, up goes to the seekbar.
     */
    private void showLiveContainer(boolean show) {
        if(mHudBinding == null) {
            return;
        }

        int paddingRight = 0;
        int focusDown = R.id.player_overlay_seekbar;
        int focusRight = R.id.playlist_next;
        int timeMargin = getResources().getDimensionPixelSize(R.dimen.time_margin_sides);
        if(show) {
            paddingRight = MiscUtils.dpToPixels(mContext, 46);
            mHudBinding.liveContainer.setVisibility(View.VISIBLE);
            timeMargin = getResources().getDimensionPixelSize(R.dimen.time_margin_with_live_button);
            focusDown = R.id.go_live_button;
            focusRight = R.id.go_live_button;
        }
        else {
            mHudBinding.liveContainer.setVisibility(View.GONE);
        }

        mHudBinding.playerOverlayPlay.setNextFocusUpId(focusDown);
        mHudBinding.playlistNext.setNextFocusUpId(focusDown);
        mHudBinding.playlistNext.setNextFocusRightId(focusRight);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mHudBinding.playerOverlayLength.getLayoutParams();
        lp.setMargins(0, 0, timeMargin, 0);
        mHudBinding.playerOverlayLength.setLayoutParams(lp);

        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams)mHudBinding.playerMenu.getLayoutParams();
        lp2.setMargins(0, 0, paddingRight, 0);
        mHudBinding.playerMenu.setLayoutParams(lp2);
    }

    /**
     * Asks the channel data manager for the current programme; a null programme clears the title
     * and errors are only logged.
     */
    private void updateCurrentProgram() {
        if(mCurrentMediaItem != null) {
            TvApplication.getInstance().getChannelDataManager().getCurrentProgram(
                    mCurrentMediaItem.getChannel(),
                    new Callback<Program>() {
                        @Override
                        public void onSuccess(Program result) {
                            String title = (result == null ? "" : result.getTitle());
                            mCurrentProgramTitle.set(title);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            Logger.e(TAG, "updateCurrentProgram: " + errorMessage);
                        }
                    }
            );
        }
    }

    /**
     * The logo is hidden until Picasso finishes loading, so the previous channel's logo is not
     * shown; it stays hidden on error or without an icon URL.
     */
    private void updateCurrentChannelLogo() {
        if(mHudBinding == null) {
            return;
        }

        String icon = null;
        if(mCurrentMediaItem != null && mCurrentMediaItem.getChannel() != null) {
            icon = mCurrentMediaItem.getChannel().getIcon(1);
        }

        mHudBinding.playerOverlayChannelLogo.setVisibility(View.INVISIBLE);
        if(!TextUtils.isEmpty(icon)) {
            Picasso.with(mContext).load(icon).into(mHudBinding.playerOverlayChannelLogo, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    mHudBinding.playerOverlayChannelLogo.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    /**
     * Re-applies mVolSave when the player is opening, paused or playing, not muted, a volume has
     * been saved and the current one differs. Example: unmuted at volume 0 with 80 saved sets 80.
     * Skipped while paused, released or while mIsAdDisplayed is set.
     */
    private void restoreVolume() {
        if(mIsPaused || !mIsStarted) {
            return;
        }

        if(mMediaPlayer == null) {
            return;
        }

        // do not touch volume if ad is displayed
        if(mIsAdDisplayed) {
            return;
        }

        int state = mMediaPlayer.getPlayerState();
        int vol = mMediaPlayer.getVolume();

        if((state == VlcState.OPENING
                || state == VlcState.PAUSED
                || state == VlcState.PLAYING)
                && !mMute
                && mVolSave != -1
                && vol != mVolSave) {
            Logger.v(TAG, "restoreVolume: state=" + state + " vol=" + vol + " want=" + mVolSave);
            mMediaPlayer.setVolume(mVolSave);
        }
    }

    /**
     * position is a seekbar value, and nothing happens while the length is zero. For live media it
     * is an offset from the first live position and goes through liveSeek; otherwise it is a time
     * in VLC's length units passed to seek.
     */
    private void doSeek(int position) {
        Log.v(TAG, "doSeek: live=" + mIsLive + " seekTo=" + position + " length=" + mMediaLength.get());

        if(mMediaLength.get() == 0) {
            return;
        }

        if(mIsLive) {
            if(mLastLivePos != null) {
                int newPos = mLastLivePos.first + position;
                int range = mLastLivePos.last - mLastLivePos.first;
                boolean closeToCurrent = false;
                boolean closeToEnd = false;

                // Determine if new progress value is close to current position.
                // If so, don't seek.
                if(range > 0) {
                    // Example with first 100, last 200, pos 150, so range 100: value 52 gives
                    // newPos 152, 2 % from pos, so no seek. Value 97 gives 197, 47 % from pos but
                    // 3 % from last, so it becomes -1 and seeks to live.
                    float posDistance = Math.abs(newPos - mLastLivePos.pos);
                    float lastDistance = Math.abs(newPos - mLastLivePos.last);

                    float posDistancePercent = posDistance / (float)range;
                    float lastDistancePercent = lastDistance / (float)range;

                    if(posDistancePercent < 0.05) {
                        closeToCurrent = true;
                    }

                    if(lastDistancePercent < 0.05) {
                        closeToEnd = true;
                    }
                }

                // Near the end becomes -1, the live-edge value that goLive also uses.
                if(closeToEnd) {
                    newPos = -1;
                }

                if(!closeToCurrent) {
                    Log.d(TAG, "progress:live: seek to: " + newPos + " (value=" + position + " first=" + mLastLivePos.first + " last=" + mLastLivePos.last + " pos=" + mLastLivePos.pos + ")");
                    if(mPlaybackManager != null) {
                        mPlaybackManager.liveSeek(newPos);
                    }

                    if(mHudBinding != null) {
                        if(newPos == -1) {
                            Utils.setBackgroundWithPadding(mHudBinding.goLiveButton, R.drawable.button_live_blue);
                            mHudBinding.goLiveButton.setTextColor(getResources().getColor(R.color.live_status_yes));
                        }
                        else {
                            Utils.setBackgroundWithPadding(mHudBinding.goLiveButton, R.drawable.button_live_yellow);
                            mHudBinding.goLiveButton.setTextColor(getResources().getColor(R.color.live_status_no));
                        }
                    }

                    // Both freezes keep engine status from moving the thumb or recolouring the
                    // button for the next 5 s.
                    freezeLiveStatusAt = new Date().getTime();
                    freezeLivePosAt = new Date().getTime();
                }
            }
        }
        else {
            Log.d(TAG, "progress:vod: seek to: " + position);
            seek(position);
        }
    }

    /**
     * Requires a player; its length decides how the position is applied.
     */
    protected void seek(long position) {
        seek(position, mMediaPlayer.getLength());
    }

    /**
     * With a known length VLC gets a fraction, for example 30 000 of 120 000 ms gives 0.25;
     * otherwise the time is set directly. The HUD fields are updated at once rather than waiting
     * for VLC.
     */
    private void seek(long position, long length) {
        mForcedTime = position;
        mLastTime = mMediaPlayer.getTime();

        if (length > 0)
            mMediaPlayer.setPosition((float)position / (float)length);
        else
            mMediaPlayer.setTime(position);

        mProgress.set((int) position);
        mCurrentTime.set((int) position);
    }

    private void setInBackground(boolean b) {
        mIsInBackground = b;
    }

    /**
     * seekValue keeps the latest progress so a drag seeks once on release, not on every move.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        int seekValue = -1;

        // Dragging keeps the overlay open and, through mDragging, stops processEngineStatus from
        // moving the thumb.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mDragging = true;

            showOverlayTimeout(OVERLAY_INFINITE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mDragging = false;
            showOverlay(true);

            try {
                App.vv(TAG, "onStopTrackingTouch: live=" + mIsLive + " length=" + mMediaLength.get());
                doSeek(seekValue);
            } catch (Exception ex) {
                Log.e(TAG, "progress seek error", ex);
            }
        }

        // Only updates the info text while the thumb moves; the seek itself happens on release or
        // on a centre key.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            seekValue = progress;

            if (fromUser)
                showOverlay();

            if (isFinishing() || !fromUser || !isSeekable() || (mMediaLength.get() <= 0) )
                return;

            if (mIsLive) {
                if(mLastLivePos == null) {
                    progress = 0;
                }
                else {
                    // For live media the label shows how far behind live the thumb is: (max minus
                    // progress) positions times seconds per position, in ms. Example: timespan 120
                    // s over range 60 gives 2 s per position; progress 45 of 60 gives 15 times 2
                    // times 1000 = 30 000.
                    int timespan = mLastLivePos.lastTimestamp - mLastLivePos.firstTimestamp;
                    int range = mLastLivePos.last - mLastLivePos.first;
                    // A zero or negative timespan or range shows zero instead of dividing by a
                    // zero range.
                    if(timespan <= 0 || range <= 0) {
                        progress = 0;
                    }
                    else {
                        float millisPerPos = (float) timespan / range;
                        progress = Math.round((mMediaLength.get() - progress) * millisPerPos * 1000);
                    }
                }
            }

            showInfo(MiscUtils.millisToString(progress), 1000);
        }
    };

    private static final int MEDIA_GROUP_SELECTOR_ANIMATION_DURATION = 250;

    /**
     * Applies the TV overscan margins from resources to the view's left, right and bottom; the
     * view must sit in a RelativeLayout.
     */
    private void setTvOverscanMargins(View uiContainer) {
        int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.tv_overscan_horizontal);
        int verticalMargin = getResources().getDimensionPixelSize(R.dimen.tv_overscan_vertical);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) uiContainer.getLayoutParams();
        params.setMargins(horizontalMargin, 0, horizontalMargin, verticalMargin);
        uiContainer.setLayoutParams(params);
    }

    private Resources getResources() {
        return mContext.getResources();
    }

    /**
     * Live media always counts as seekable; otherwise VLC is asked, which requires a player.
     */
    protected boolean isSeekable() {
        return (mIsLive ? true : mMediaPlayer.isSeekable());
    }

    /**
     * Inflates the info stub once, like initOverlay does for the HUD.
     */
    private void initInfoOverlay() {
        ViewStubCompat infoStub = (ViewStubCompat) mOverlayView.findViewById(R.id.player_info_stub);
        if (infoStub != null) {
            infoStub.inflate();
            mInfo = (TextView) mOverlayView.findViewById(R.id.player_overlay_textinfo);
            mOverlayInfo = mOverlayView.findViewById(R.id.player_overlay_info);
            mVerticalBar = mOverlayView.findViewById(R.id.verticalbar);
            mVerticalBarProgress = mOverlayView.findViewById(R.id.verticalbar_progress);
            mVerticalBarBoostProgress = mOverlayView.findViewById(R.id.verticalbar_boost_progress);
        }
    }

    /**
     * Each call restarts the fade timer, so only the last info text's duration counts.
     */
    private void showInfo(String text, int duration) {
        initInfoOverlay();
        Utils.setViewVisibility(mVerticalBar, View.GONE);
        Utils.setViewVisibility(mOverlayInfo, View.VISIBLE);
        mInfo.setText(text);
        mSessionHandler.removeMessages(FADE_OUT_INFO);
        mSessionHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    private void showInfo(int textid, int duration) {
        initInfoOverlay();
        Utils.setViewVisibility(mVerticalBar, View.GONE);
        Utils.setViewVisibility(mOverlayInfo, View.VISIBLE);
        mInfo.setText(textid);
        mSessionHandler.removeMessages(FADE_OUT_INFO);
        mSessionHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    /**
     * Fades only a visible info view; visibility changes at once while the fade animation plays
     * over it.
     */
    private void fadeOutInfo() {
        if (mOverlayInfo != null && mOverlayInfo.getVisibility() == View.VISIBLE) {
            mOverlayInfo.startAnimation(AnimationUtils.loadAnimation(
                    mContext, android.R.anim.fade_out));
            Utils.setViewVisibility(mOverlayInfo, View.INVISIBLE);
        }
    }

    /**
     * Builds multi-line debug text from the status; the URI comes only from a parsed current item.
     * RAM is available over total as a percentage, -1 when total is zero: 1.5 of 4 gives 37.5,
     * rounded to 38.
     */
    private void showDebugInfo(EngineStatus status) {
        if(mDebugView == null) {
            return;
        }

        StringBuilder sb = new StringBuilder(100);

        Uri uri = (mCurrentMediaItem == null || !mCurrentMediaItem.isParsed() ? null : mCurrentMediaItem.getPlaybackUri(true));

        sb.append("uri: ");
        sb.append(uri);
        sb.append("\n");

        if(status == null) {
            sb.append("status: null");
        }
        else {
            sb.append("status: ");
            sb.append(status.status);
            sb.append("\n");

            sb.append("peers: ");
            sb.append(status.peers);
            sb.append("\n");

            sb.append("dl: ");
            sb.append(status.speedDown);
            sb.append("\n");

            sb.append("ul: ");
            sb.append(status.speedUp);
            sb.append("\n");

            sb.append("live: ");
            sb.append(status.isLive);
            sb.append("\n");

            sb.append("output: ");
            sb.append(status.outputFormat);
            sb.append("\n");

            sb.append("debug: ");
            sb.append(status.debugLevel);

            if(status.debugLevel > 0) {
                sb.append("\n");
                sb.append("inet: ");
                sb.append(status.networkMonitorStatus);
            }

            sb.append("\n");
            sb.append("auth: ");
            sb.append(getAuthLevel());

            if(status.livePos != null) {
                sb.append("\n");
                sb.append("pos: ");
                sb.append(status.livePos.pos);
                sb.append("/");
                sb.append(status.livePos.last);
            }

            SystemUsageInfo sysInfo = (status.systemInfo != null ? status.systemInfo : MiscUtils.getSystemUsage(mContext));
            if(sysInfo != null) {
                long precent = (sysInfo.memoryTotal == 0.0 ? -1 : Math.round(sysInfo.memoryAvailable / sysInfo.memoryTotal * 100.0));
                sb.append("\nram: ");
                sb.append(precent);
                sb.append("%");
            }
        }

        mDebugView.setText(sb.toString());
    }

    /**
     * Derives status text, icon, spinner and visibility from the last engine status (only for P2P
     * media) and from the switch session, then pushes them to the overlay and engine info line on
     * the main thread.
     */
    protected void updatePlaybackStatus() {
        String primary = null;
        String secondary = null;
        String engineInfo = null;
        int iconRes = -1;
        boolean loading;
        boolean statusVisible;
        boolean searching = false;
        boolean p2p = isCurrentMediaP2P();
        boolean tuning = isTuning();

        if(mLastEngineStatus != null && mNetworkConnectionStatusContainer != null) {
            ThreadManager.getInstance().runOnMainThread(() -> {
                // The network warning appears only while the engine's network monitor runs and
                // reports status 1.
                if (mLastEngineStatus != null && mLastEngineStatus.networkMonitorStarted) {
                    if (mLastEngineStatus.networkMonitorStatus == 1) {
                        mNetworkConnectionStatusContainer.setVisibility(View.VISIBLE);
                    }
                    else {
                        mNetworkConnectionStatusContainer.setVisibility(View.GONE);
                    }
                }
                else {
                    mNetworkConnectionStatusContainer.setVisibility(View.GONE);
                }
            });
        }

        if(p2p && mLastEngineStatus != null) {
            switch(mLastEngineStatus.status) {
                case "engine_failed": {
                    primary = getResources().getString(R.string.start_fail);
                    break;
                }
                case "stopped": {
                    primary = "";
                    break;
                }
                case "prebuf":
                case "dl": {
                    // streamStatus 0 shows the no-stream text and mutes under the
                    // channel-not-available reason; any other value unmutes when muter.unmute
                    // agrees and the player is muted.
                    if(mLastEngineStatus.streamStatus == 0) {
                        // no stream
                        primary = getResources().getString(R.string.status_no_stream);
                        if(muter.mute("channel-not-available") && !mMute) {
                            Logger.v(TAG, "mute because of unavailable channel");
                            mute(true);
                        }
                    }
                    else {
                        if(muter.unmute("channel-not-available") && mMute) {
                            Logger.v(TAG, "unmute previously unavailable channel");
                            mute(false);
                        }

                        // Prebuffering text appears only before VLC plays; during dl the figures
                        // go into the engine info line instead of a primary message.
                        if(!mIsPlaying && TextUtils.equals(mLastEngineStatus.status, "prebuf")) {
                            // prebuf
                            primary = getResources().getString(
                                    R.string.status_prebuffering,
                                    mLastEngineStatus.progress,
                                    mLastEngineStatus.peers,
                                    mLastEngineStatus.speedDown
                            );
                        }
                        else if(TextUtils.equals(mLastEngineStatus.status, "dl")) {
                            // playback
                            engineInfo = getResources().getString(
                                    R.string.status_info_two_lines,
                                    mLastEngineStatus.peers,
                                    mLastEngineStatus.speedDown,
                                    mLastEngineStatus.speedUp
                            );
                        }
                    }
                    break;
                }
                case "checking": {
                    primary = getResources().getString(
                            R.string.status_checking_short,
                            mLastEngineStatus.progress
                    );
                    break;
                }
                case "error": {
                    primary = EngineStatus.translateEngineError(mLastEngineStatus.errorMessage);
                    break;
                }
                case "starting": {
                    primary = getResources().getString(R.string.starting);
                    break;
                }
                case "loading": {
                    primary = getResources().getString(R.string.loading);
                    break;
                }
                case "engine_starting": {
                    primary = getResources().getString(R.string.starting);
                    break;
                }
                case "engine_unpacking": {
                    primary = getResources().getString(R.string.dialog_unpack);
                    break;
                }
            }
        }

        // Non-P2P media or a finishing session hides everything. Any message, or a player not yet
        // playing, shows the panel. Otherwise the panel hides and the spinner follows buffering.
        if(!p2p || isFinishing()) {
            statusVisible = false;
            loading = false;
        }
        else if(primary != null || !mIsPlaying) {
            statusVisible = true;
            loading = false;
        }
        else {
            statusVisible = false;
            loading = mIsBuffering;
        }

        // Switch-session messages take over: on failure with an engine message already present,
        // the session's message moves to the secondary line with a settings icon; without one it
        // becomes primary. Otherwise its two messages replace the text, with a progress spinner
        // while the session is active.
        if(mMediaGroupSwitchSession.hasMessage()) {
            if(mMediaGroupSwitchSession.isFailed()) {
                if(!TextUtils.isEmpty(primary)) {
                    secondary = mMediaGroupSwitchSession.getPrimaryMessage();
                    iconRes = R.drawable.ic_settings;
                }
                else {
                    primary = mMediaGroupSwitchSession.getPrimaryMessage();
                }
            }
            else {
                primary = mMediaGroupSwitchSession.getPrimaryMessage();
                secondary = mMediaGroupSwitchSession.getSecondaryMessage();
                searching = mMediaGroupSwitchSession.isActive();

                // While a new source is starting, live peer and speed figures are appended to the
                // secondary text.
                if(p2p && mLastEngineStatus != null) {
                    if(mMediaGroupSwitchSession.isStartingSource()
                        && (TextUtils.equals(mLastEngineStatus.status, "prebuf")
                            || TextUtils.equals(mLastEngineStatus.status, "dl"))) {
                            secondary += String.format(
                                    Locale.getDefault(),
                                    "\n\nPeers: %d  DL: %d Kb/s",
                                    mLastEngineStatus.peers,
                                    mLastEngineStatus.speedDown

                            );
                    }
                }
            }

            statusVisible = true;
            loading = false;
        }

        showStatusOverlay(
                statusVisible,
                searching,
                primary,
                secondary,
                iconRes
        );

        updateEngineInfo(engineInfo);

        if (loading)
            startLoading();
        else
            stopLoading();
    }

    /**
     * Changes visibility only on a state change, on the main thread.
     */
    private void startLoading() {
        ThreadManager
                .getInstance()
                .runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mIsLoading) {
                            mIsLoading = true;
                            mLoading.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    private void stopLoading() {
        ThreadManager
                .getInstance()
                .runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsLoading) {
                            mIsLoading = false;
                            mLoading.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Runs on the main thread and does nothing until the overlay view exists. A null secondary
     * message hides its line and iconRes -1 hides the icon.
     */
    protected void showStatusOverlay(
            boolean show,
            boolean progress,
            final String primaryMessage,
            final String secondaryMessage,
            final int iconRes
                          ) {
        ThreadManager
                .getInstance()
                .runOnMainThread(
                        () -> {
                            if(mEngineStatusContainer != null) {
                                mEngineStatusContainer.setVisibility(show ? View.VISIBLE : View.GONE);
                                mEngineStatusProgress.setVisibility(progress ? View.VISIBLE : View.GONE);
                                mEngineStatusText.setText(primaryMessage == null ? "" : primaryMessage);

                                if(secondaryMessage == null) {
                                    mStatusSecondaryText.setVisibility(View.GONE);
                                }
                                else {
                                    mStatusSecondaryText.setText(secondaryMessage);
                                    mStatusSecondaryText.setVisibility(View.VISIBLE);
                                }

                                if(iconRes == -1) {
                                    mStatusIcon.setVisibility(View.GONE);
                                }
                                else {
                                    mStatusIcon.setImageDrawable(mContext.getResources().getDrawable(iconRes));
                                    mStatusIcon.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                );
    }

    /**
     * Sets the bound engine info line on the main thread; null clears it.
     */
    private void updateEngineInfo(final String info) {
        ThreadManager
                .getInstance()
                .runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mEngineInfo.set(info);
                    }
                });
    }

    /**
     * Only the audio and text caches are cleared; other track types are left alone.
     */
    private void invalidateESTracks(int type) {
        switch (type) {
            case IMedia.Track.Type.Audio:
                mAudioTracksList = null;
                break;
            case IMedia.Track.Type.Text:
                mSubtitleTracksList = null;
                break;
            default:
                return;
        }
    }

    /**
     * Applies pending track choices and marks them consumed with -2.
     */
    private void setESTracks() {
        if (mLastAudioTrack >= -1) {
            mMediaPlayer.setAudioTrack(mLastAudioTrack);
            mLastAudioTrack = -2;
        }
        if (mLastSpuTrack >= -1) {
            mMediaPlayer.setSpuTrack(mLastSpuTrack);
            mLastSpuTrack = -2;
        }
    }

    /**
     * Fetches each list only when it is not cached and VLC reports at least one track of that
     * kind.
     */
    private void setESTrackLists() {
        if (mAudioTracksList == null
                && mMediaPlayer.getAudioTracksCount() > 0)
            mAudioTracksList = mMediaPlayer.getAudioTracks();
        if (mSubtitleTracksList == null
                && mMediaPlayer.getSpuTracksCount() > 0)
            mSubtitleTracksList = mMediaPlayer.getSpuTracks();
        if (mVideoTracksList == null
                && mMediaPlayer.getVideoTracksCount() > 0)
            mVideoTracksList = mMediaPlayer.getVideoTracks();
    }

    /**
     * Ignored without a player or in the idle, stopping, ended or error state. On changing to
     * muted the current volume is saved (0 or below saved as 100); unmuting restores it. Example:
     * volume 70, mute sets 0 and saves 70, unmute sets 70.
     */
    public void mute(boolean newStatus) {
        if(mMediaPlayer == null) {
            return;
        }

        int state = mMediaPlayer.getPlayerState();
        Logger.v(TAG, "mute: want=" + newStatus + " current=" + mMute + " state=" + state);

        // Don't mute/unmute if player idle/stopping/eof/error
        if(state == VlcState.IDLE
                || state == VlcState.STOPPING
                || state == VlcState.ENDED
                || state == VlcState.ERROR) {
            return;
        }

        boolean lastStatus = mMute;
        mMute = newStatus;

        if (newStatus && lastStatus != mMute) {
            mVolSave = mMediaPlayer.getVolume();
            if(mVolSave <= 0) {
                mVolSave = 100;
            }
        }

        mMediaPlayer.setVolume(mMute ? 0 : mVolSave);
    }

    /**
     * This and the following rate and delay accessors pass straight through to VLC and require a
     * player.
     */
    @Override
    public float getRate() {
        return mMediaPlayer.getRate();
    }

    @Override
    public void setRate(float rate) {
        mMediaPlayer.setRate(rate);
    }

    @Override
    public long getSubtitleDelay() {
        return mMediaPlayer.getSpuDelay();
    }

    @Override
    public void setSubtitleDelay(long delay) {
        mMediaPlayer.setSpuDelay(delay);
    }

    @Override
    public long getAudioDelay() {
        return mMediaPlayer.getAudioDelay();
    }

    @Override
    public void setAudioDelay(long delay) {
        mMediaPlayer.setAudioDelay(delay);
    }

    @Override
    public void seekToTime(long time) {
        seek(time);
    }

    /**
     * Swaps the play button icon between pause and play according to VLC's isPlaying.
     */
    private void updateOverlayPausePlay() {
        if(mHudBinding == null) {
            return;
        }

        if(isPausable()) {
            boolean playing = mMediaPlayer != null && mMediaPlayer.isPlaying();
            mHudBinding.playerOverlayPlay.setImageResource(playing
                    ? R.drawable.rci_pause_selector
                    : R.drawable.rci_play_selector);
        }
    }

    private void updateSeekable(boolean seekable) {
        App.vv(TAG, "updateSeekable: seekable=" + seekable);
    }

    /**
     * Live HLS cannot be paused: media counts as live when mIsLive is set or the engine reports
     * isLive 1, and with hls output the play button is hidden. Needs an output format and isLive
     * other than -1, else the previous state stays. Example: isLive 0, mIsLive false and hls give
     * pausable.
     */
    private void updatePausable() {
        if(mLastEngineStatus != null && mLastEngineStatus.outputFormat != null && mLastEngineStatus.isLive != -1) {
            // no pause for live HLS
            boolean live = mIsLive || mLastEngineStatus.isLive == 1;
            mIsPausable = !(live && TextUtils.equals(mLastEngineStatus.outputFormat, "hls"));

            if(mHudBinding != null) {
                mHudBinding.playerOverlayPlay.setVisibility(mIsPausable ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Enables or disables the play button, from VLC's pausable flag or from onP2PStarting.
     */
    private void updatePausable(boolean pausable) {
        App.vv(TAG, "updatePausable: pausable=" + pausable);
        if(mHudBinding == null) {
            return;
        }

        mHudBinding.playerOverlayPlay.setEnabled(pausable);
    }

    /**
     * An empty mAout reports the default output.
     */
    @Override
    public String getAudioOutput() {
        return TextUtils.isEmpty(mAout) ? DEFAULT_AUDIO_OUTPUT : mAout;
    }

    @Override
    public int getAudioTrack() {
        return mMediaPlayer != null ? mMediaPlayer.getAudioTrack() : -1;
    }

    @Override
    public int getAudioTracksCount() {
        return mMediaPlayer != null ? mMediaPlayer.getAudioTracksCount() : 0;
    }

    /**
     * Copies VLC's descriptions into SDK TrackDescription objects; an empty array when there are
     * none.
     */
    @Override
    public TrackDescription[] getAudioTracks() {
        setESTrackLists();
        if(mAudioTracksList == null) {
            return new TrackDescription[0];
        }

        TrackDescription[] tracks = new TrackDescription[mAudioTracksList.length];
        for(int i = 0; i < mAudioTracksList.length; i++) {
            tracks[i] = new TrackDescription(mAudioTracksList[i].id, mAudioTracksList[i].name);
        }
        return tracks;
    }

    @Override
    public void setAudioTrack(int track) {
        if(mMediaPlayer != null) {
            mMediaPlayer.setAudioTrack(track);
        }
    }

    @Override
    public int getSubtitleTrack() {
        return mMediaPlayer != null ? mMediaPlayer.getSpuTrack() : -1;
    }

    @Override
    public int getSubtitleTracksCount() {
        return mMediaPlayer != null ? mMediaPlayer.getSpuTracksCount() : 0;
    }

    @Override
    public TrackDescription[] getSubtitleTracks() {
        setESTrackLists();
        if(mSubtitleTracksList == null) {
            return new TrackDescription[0];
        }

        TrackDescription[] tracks = new TrackDescription[mSubtitleTracksList.length];
        for(int i = 0; i < mSubtitleTracksList.length; i++) {
            tracks[i] = new TrackDescription(mSubtitleTracksList[i].id, mSubtitleTracksList[i].name);
        }
        return tracks;
    }

    @Override
    public void setSubtitleTrack(int track) {
        if(mMediaPlayer != null) {
            mMediaPlayer.setSpuTrack(track);
        }
    }

    /**
     * Always goes through the pause-then-apply path.
     */
    @Override
    public void setAudioOutput(String audio_output) {
        setAudioOutput(audio_output, true);
    }

    /**
     * With pause set, VLC is paused and the same call is repeated 500 ms later without it. The
     * apply step selects the output (android_audiotrack also selects the encoded device), switches
     * to the next audio track and back to the current one, and resumes playback.
     */
    private void setAudioOutput(String audio_output, boolean pause) {
        if(pause) {
            App.v(TAG, "setAudioOutput: set pause");
            mMediaPlayer.pause();

            final String fAout = audio_output;

            mSessionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setAudioOutput(fAout, false);
                }
            }, 500);
            return;
        }

        mAout = (audio_output == null ? DEFAULT_AUDIO_OUTPUT : audio_output);

        String device = null;
        if(TextUtils.equals(mAout, "android_audiotrack")) {
            device = "encoded";
        }

        App.v(TAG, "selectAudioOutput: aout=" + mAout + " device=" + device);
        boolean success = mMediaPlayer.setAudioOutput(mAout)
                && (device == null || mMediaPlayer.setAudioOutputDevice(device));
        App.v(TAG, "selectAudioOutput: done: success=" + success);

        int currentTrack = mMediaPlayer.getAudioTrack();
        int trackCount = mMediaPlayer.getAudioTracksCount();
        int newTrack = -1;

        // Example: current track 0 of 3 selects 1, then 0 again. With a single track nothing is
        // switched.
        if(trackCount > 1) {
            newTrack = (currentTrack + 1) % trackCount;
        }

        if(newTrack != -1) {
            App.v(TAG, "selectAudioOutput: set new track: track=" + newTrack);
            mMediaPlayer.setAudioTrack(newTrack);

            App.v(TAG, "selectAudioOutput: set current track: track=" + currentTrack);
            mMediaPlayer.setAudioTrack(currentTrack);
            App.v(TAG, "selectAudioOutput: set track done");
        }

        mMediaPlayer.play();
    }

    /**
     * Key events are locked while mIsAdDisplayed is set.
     */
    @Override
    public boolean lockKeyEvents() {
        return mIsAdDisplayed;
    }

    /**
     * Repeats of the same state are ignored. Blocking mutes under the playback-blocked reason;
     * unblocking unmutes only when mIsAdDisplayed is clear and the muter agrees.
     */
    @Override
    public void blockPlayback(boolean block) {
        Logger.v(TAG, "blockPlayback: block=" + block);

        if(mPlaybackBlocked == block) {
            return;
        }

        mPlaybackBlocked = block;

        if(block) {
            if(muter.mute("playback-blocked")) {
                mute(true);
            }
        }
        else {
            if(!mIsAdDisplayed && muter.unmute("playback-blocked")) {
                mute(false);
            }
        }
    }

    /**
     * Turns VLC player events into session state: the playing flag, buffering, track caches,
     * restarts and failures.
     */
    private class MediaPlayerEventListener implements MediaPlayer.EventListener {

        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.Opening:
                    Log.v(TAG, "vlc:event:Opening");
                    updatePlayerState();

                    // A player reopening while mIsAdDisplayed or playback is blocked is muted
                    // under the matching reason.
                    if(mIsAdDisplayed && muter.mute("ads-displayed")) {
                        Log.v(TAG, "vlc:event:opening: mute because ads are displayed");
                        mute(true);
                    }
                    else if(mPlaybackBlocked && muter.mute("playback-blocked")) {
                        Log.v(TAG, "vlc:event:opening: mute because channel is blocked");
                        mute(true);
                    }

                    break;
                case MediaPlayer.Event.Playing:
                    Log.v(TAG, "vlc:event:Playing");
                    setPlaying(true);
                    updatePlayerState();
                    setESTracks();
                    // When no volume is saved yet, Playing captures the current one for later
                    // restores; 0 or below becomes 100.
                    if(mMediaPlayer != null && mVolSave == -1) {
                        mVolSave = mMediaPlayer.getVolume();
                        Logger.v(TAG, "vlc:event: playing: init volume: " + mVolSave);
                        if(mVolSave <= 0) {
                            mVolSave = 100;
                        }
                    }
                    break;
                case MediaPlayer.Event.Paused:
                    Log.v(TAG, "vlc:event:Paused");
                    updatePlayerState();
                    break;
                case MediaPlayer.Event.Buffering:
                    Logger.v(TAG, "vlc:event:Buffering: buffering=" + event.getBuffering());
                    // Buffering is tracked only while playing; a value of 100 or more clears it.
                    if (mIsPlaying) {
                        mBufferingProgress = event.getBuffering();
                        if (mBufferingProgress >= 100.0)
                            mIsBuffering = false;
                        else
                            mIsBuffering = true;
                        updatePlayerState();
                    }

                    break;
                case MediaPlayer.Event.ESAdded:
                    // The changed kind's cache is refreshed and then invalidated, so the next
                    // getter fetches the new list.
                    if (event.getEsChangedType() == IMedia.Track.Type.Audio
                            || event.getEsChangedType() == IMedia.Track.Type.Text)
                        setESTrackLists();
                    invalidateESTracks(event.getEsChangedType());
                    break;
                case MediaPlayer.Event.ESDeleted:
                    invalidateESTracks(event.getEsChangedType());
                    break;
                case MediaPlayer.Event.ESSelected:
                    // A newly selected video track can change geometry, so the layout is
                    // recomputed.
                    if (event.getEsChangedType() == IMedia.Track.Type.Video)
                        changeSurfaceLayout();
                    break;
                case MediaPlayer.Event.Stopped:
                    Log.v(TAG, "vlc:event:Stopped");
                    mIsBuffering = false;
                    mBufferingProgress = 0f;
                    updatePlayerState();

                    // A stop from restartPlayer starts playback again; any other stop is reported
                    // as finished.
                    if(mRestartingPlayer) {
                        mRestartingPlayer = false;
                        mMediaPlayer.play();
                    }
                    else {
                        onPlaybackFinished();
                    }

                    break;
                case MediaPlayer.Event.EndReached:
                    Log.v(TAG, "vlc:event:EndReached");
                    mIsBuffering = false;
                    mBufferingProgress = 0f;
                    updatePlayerState();
                    // Reaching the end counts as a failure, with the network check first.
                    onMediaFailed(true);
                    break;
                case MediaPlayer.Event.Vout:
                    Log.v(TAG, "vlc:event:vlcVout");
                    break;
                case MediaPlayer.Event.PausableChanged:
                    updatePausable(event.getPausable());
                    break;
                case MediaPlayer.Event.SeekableChanged:
                    // Seekability reported by VLC matters only for non-live media.
                    if(!mIsLive) {
                        updateSeekable(event.getSeekable());
                    }
                    break;
                case MediaPlayer.Event.MediaChanged:
                    Log.v(TAG, "vlc:event:MediaChanged");
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Does nothing without a current item. failWholePlaylist asks the engine for network status
     * before anything else.
     */
    private void onMediaFailed(boolean failWholePlaylist) {
        if(mCurrentMediaItem == null) {
            return;
        }

        Channel channel = mCurrentMediaItem.getChannel();
        Logger.v(TAG, "onMediaFailed: checkNetworkConnection=" + failWholePlaylist + " session_active=" + mMediaGroupSwitchSession.isActive() + " session_finished=" + mMediaGroupSwitchSession.isFinished() + " session_id=" + mMediaGroupSwitchSession.getSessionId() + " auto=" + channel.getMediaGroupAutoSwitch() + " channel=" + channel);

        if(failWholePlaylist) {
            mSubscriptions.add(
                mEngineService.getNetworkConnectionStatus()
                    .subscribe(
                        status -> {
                            Logger.v(TAG, "onMediaFailed: got network connection status: " + status.connected);
                            // Connected: the failure belongs to this media, so it reruns without
                            // the network check. Disconnected: any switch session is reset and a
                            // check-network message is shown.
                            if(status.connected) {
                                onMediaFailed(false);
                            }
                            else {
                                if(mMediaGroupSwitchSession.isActive()) {
                                    mMediaGroupSwitchSession.reset();
                                }

                                mMediaGroupSwitchSession.error(mContext.getString(R.string.check_network_connection));
                                updatePlaybackStatus();
                            }
                        },
                        Logger::e
                    )
            );
            return;
        }

        // Database channels other than promo record status 0 for the failed media key and update
        // its selector row.
        if(channel.isFromDb() && !channel.isPromo()) {
            // mark media as failed
            mSubscriptions.add(
                    mEngineService.mediaGroupSetMediaStatus(channel.getId(), channel.getMediaKey(), 0)
                            .subscribe(
                                    result -> {
                                        if(mMediaGroupSelectorAdapter != null) {
                                            mMediaGroupSelectorAdapter.updateSearchStatus(channel.getId(), result.key, 0);
                                        }
                                    },
                                    Logger::e
                            )
            );
        }

        // No switch session running: start one if auto-switch is on and the last one did not
        // finish; otherwise record the failure and redraw.
        if(!mMediaGroupSwitchSession.isActive()) {
            if (channel.getMediaGroupAutoSwitch() && !mMediaGroupSwitchSession.isFinished()) {
                initSearchSession(channel, channel.getMediaKey());
            }
            else {
                mMediaGroupSwitchSession.mediaFailed();
                updatePlaybackStatus();
            }
        }
        else {
            // Session running on a database channel: report the failure and get the next item from
            // the engine; null means the group has no more sources.
            if (channel.isFromDb()) {
                final String sessionId = mMediaGroupSwitchSession.getSessionId();

                String mediaKey = channel.getMediaKey();
                if(mediaKey == null) {
                    Logger.e(TAG, "onMediaFailed: null media key");
                    mMediaGroupSwitchSession.error(mContext.getString(R.string.internal_error));
                }
                else {
                    mEngineService.mediaGroupNotifyMediaFailed(
                        channel.getId(),
                        mediaKey,
                        sessionId,
                        new Callback<MediaGroupItemWrapper>() {
                            @Override
                            public void onSuccess(MediaGroupItemWrapper item) {
                                if (item == null) {
                                    mMediaGroupSwitchSession.noMoreMedia(sessionId);
                                    updatePlaybackStatus();
                                } else {
                                    mMediaGroupSwitchSession.startNextSource();
                                    switchToMedia(item);
                                }
                            }

                            @Override
                            public void onError(String errorMessage) {
                                Logger.e(TAG, "onMediaFailed: " + errorMessage);
                                mMediaGroupSwitchSession.error(errorMessage);
                            }
                        }
                    );
                }
            } else {
                SearchGroupResponse response = channel.getSearchGroupResponse();
                // Search channel: step to the next item. Example: 3 items with currentIndex 2 has
                // none left; with currentIndex 0 it moves to 1.
                if (response.currentIndex >= response.items.length - 1) {
                    mMediaGroupSwitchSession.noMoreMedia(null);
                    updatePlaybackStatus();
                } else {
                    response.currentIndex++;
                    mMediaGroupSwitchSession.startNextSource();
                    switchToMedia(response.items[response.currentIndex]);
                }
            }
        }
    }

    /**
     * Hides the progress overlay and buttons only if shown; the base class is told in every case.
     */
    @Override
    public void hideControls(boolean userInitiated) {
        if (mShowing) {
            mHudBinding.progressOverlay.setVisibility(View.INVISIBLE);
            showControls(false);
            mShowing = false;
        }
        super.hideControls(userInitiated);
    }

    /**
     * Cycles 0 through 11 and wraps, so 11 becomes 0.
     */
    @Override
    public void resizeVideo() {
        if (mCurrentSize < 11)
            mCurrentSize++;
        else
            mCurrentSize = 0;
        setCurrentSize(mCurrentSize);
    }

    /**
     * Label for the sizing mode; modes 5 to 10 return null, so setCurrentSize shows no info text
     * for them.
     */
    @Override
    public String getVideoSize() {
        Resources res = getResources();
        String vs = null;
        switch (mCurrentSize) {
            case 0:
                vs = res.getString(R.string.surface_best_fit);
                break;
            case 1:
                vs = res.getString(R.string.surface_fit_screen);
                break;
            case 2:
                vs = res.getString(R.string.surface_fill);
                break;
            case 3:
                vs = "16:9";
                break;
            case 4:
                showInfo("4:3", 1000);
                vs = "4:3";
                break;
            case 11:
                vs = res.getString(R.string.surface_original);
                break;
        }
        return vs;
    }

    /**
     * Applies the mode, briefly shows its label and shows the HUD.
     */
    protected void setCurrentSize(int size) {
        mCurrentSize = size;
        changeSurfaceLayout();
        String vs = getVideoSize();
        if(vs != null)
            showInfo(vs, 1000);

        showOverlay();
    }

    /**
     * Lays out the video. The area is the player size or the window, treated as landscape, so a
     * 1080x1920 area is computed as 1920x1080. A zero area logs and returns.
     */
    private void changeSurfaceLayout() {
        int sw = (mPlayerWidth != 0 ? mPlayerWidth : mContext.getWindow().getDecorView().getWidth());
        int sh = (mPlayerHeight != 0 ? mPlayerHeight : mContext.getWindow().getDecorView().getHeight());

        // sanity check
        if (sw * sh == 0) {
            Log.e(TAG, "Invalid surface size");
            return;
        }

        if(mMediaPlayer != null) {
            mMediaPlayer.getVLCVout().setWindowSize(sw, sh);
        }

        double dw = sw, dh = sh;

        // always use landscape orientation
        if (sw < sh) {
            dw = sh;
            dh = sw;
        }

        // compute the aspect ratio
        double ar, vw;
        // Equal sample-aspect terms mean square pixels; otherwise the visible width is scaled by
        // them. Example: 720x576 at 16:15 gives vw 768 and ar 1.333.
        if (mSarDen == mSarNum) {
            /* No indication about the density, assuming 1:1 */
            vw = mVideoVisibleWidth;
            ar = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
        } else {
            /* Use the specified aspect ratio */
            vw = mVideoVisibleWidth * (double) mSarNum / mSarDen;
            ar = vw / mVideoVisibleHeight;
        }

        // compute the display aspect ratio
        double dar = dw / dh;

        // Example on 1920x1080 (dar 1.778) with video ar 1.333: best fit (0) sets dw = 1080 times
        // 1.333 = 1440; fit screen (1) sets dh = 1920 / 1.333 = 1440 and crops; fill (2) keeps
        // 1920x1080; 11 uses the video's own size.
        switch (mCurrentSize)		{
            case 0:
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case 1:
                if (dar >= ar)
                    dh = dw / ar; /* horizontal */
                else
                    dw = dh * ar; /* vertical */
                break;
            case 2:
                break;
            case 3:
            case 4:
                if (mCurrentSize == 3)
                    ar = 16.0 / 9.0;
                else
                    ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case 11:
                dw = vw;
                dh = mVideoVisibleHeight;
        }

        // set display size
        SurfaceView surface = mSurface;
        SurfaceView subtitlesSurface = mSubtitlesSurfaceView;
        FrameLayout surfaceFrame = mSurfaceFrame;
        ViewGroup.LayoutParams lp = surface.getLayoutParams();

        // Before any video size is known, or in picture-in-picture, both views fill the parent;
        // without a video size VLC does the placement itself.
        if(mVideoWidth * mVideoHeight == 0 || isInPictureInPictureMode()) {
            lp.width  = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            surface.setLayoutParams(lp);

            ViewGroup.LayoutParams fp = surfaceFrame.getLayoutParams();
            fp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            fp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            surfaceFrame.setLayoutParams(fp);

            // Reset surface size to fit video size
            if(mMediaPlayer != null && mVideoWidth * mVideoHeight == 0) {
                changeMediaPlayerLayout(sw, sh);
            }

            return;
        }

        // Leaving match-parent resets VLC's own aspect ratio and scale, since the views now carry
        // the size.
        if (mMediaPlayer != null && (lp.width  == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT)) {
            mMediaPlayer.setAspectRatio(null);
            mMediaPlayer.setScale(0);
        }

        // The surface covers the full coded frame while the frame view clips to the visible area.
        // Example: 1920x1088 with 1920x1080 visible and dh 1080 gives surface height ceil(1080
        // times 1088 / 1080) = 1088 and frame height 1080.
        lp.width  = (int) Math.ceil(dw * mVideoWidth / mVideoVisibleWidth);
        lp.height = (int) Math.ceil(dh * mVideoHeight / mVideoVisibleHeight);
        surface.setLayoutParams(lp);
        if(subtitlesSurface != null)
            subtitlesSurface.setLayoutParams(lp);

        ViewGroup.LayoutParams fp = surfaceFrame.getLayoutParams();
        fp.width  = (int) Math.floor(dw);
        fp.height = (int) Math.floor(dh);
        surfaceFrame.setLayoutParams(fp);

        surface.invalidate();
        if(subtitlesSurface != null)
            subtitlesSurface.invalidate();
    }

    /**
     * Used only while the video size is unknown: mode 0 uses VLC defaults, 11 scale 1, 3 and 4
     * forced aspect ratios, 1 scales the track to cover the display and 2 stretches to the
     * display's aspect. Tracks rotated by 90 degrees swap width and height.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        /* Change the video placement using MediaPlayer API */
        switch (mCurrentSize) {
            case 0:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(0);
                break;
            case 11:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(1);
                break;
            case 3:
                mMediaPlayer.setAspectRatio("16:9");
                mMediaPlayer.setScale(0);
                break;
            case 4:
                mMediaPlayer.setAspectRatio("4:3");
                mMediaPlayer.setScale(0);
                break;
            case 1:
            case 2:
                IMedia.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();
                if (vtrack == null)
                    return;
                final boolean videoSwapped = vtrack.orientation == IMedia.VideoTrack.Orientation.LeftBottom
                        || vtrack.orientation == IMedia.VideoTrack.Orientation.RightTop;
                if (mCurrentSize == 1) {
                    int videoW = vtrack.width;
                    int videoH = vtrack.height;

                    if (videoSwapped) {
                        int swap = videoW;
                        videoW = videoH;
                        videoH = swap;
                    }
                    if (vtrack.sarNum != vtrack.sarDen)
                        videoW = videoW * vtrack.sarNum / vtrack.sarDen;

                    // Example: 1280x720 on 1920x1080 has dar equal to ar, so scale = 1920 / 1280 =
                    // 1.5.
                    float ar = videoW / (float) videoH;
                    float dar = displayW / (float) displayH;

                    float scale = 1.f;
                    if (dar >= ar)
                        scale = displayW / (float) videoW; /* horizontal */
                    else
                        scale = displayH / (float) videoH; /* vertical */
                    mMediaPlayer.setScale(scale);
                    mMediaPlayer.setAspectRatio(null);
                } else {
                    mMediaPlayer.setScale(0);
                    mMediaPlayer.setAspectRatio(!videoSwapped ? ""+displayW+":"+displayH
                            : ""+displayH+":"+displayW);
                }
                break;
        }
    }

    /**
     * Returns 2 for keys consumed here, 3 for keys arriving while the HUD is shown, 0 otherwise.
     * Order of priority: seekbar confirm, media group selector, shown HUD, failed switch session.
     */
    @Override
    public int onKeyEvent(int keyCode, KeyEvent event) {
        // Centre released on a focused seekbar seeks to its current value.
        if(mHudBinding != null && mHudBinding.playerOverlaySeekbar.hasFocus()) {
            if(event.getAction() == KeyEvent.ACTION_UP) {
                switch(keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        doSeek(mHudBinding.playerOverlaySeekbar.getProgress());
                        return 2;
                }
            }
        }

        // While the selector is open every key is consumed: up and down move between rows and the
        // show-sources button, centre clicks, back closes, and other keys go to the container.
        if(isMediaGroupSelectorVisible()) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if(event.getAction() == KeyEvent.ACTION_DOWN) {
                        // handle navigation in adapter or on select button
                        if(mMediaGroupSelectorAdapter.hasFocus()) {
                            mMediaGroupSelectorAdapter.moveFocusUp();
                        } else {
                            mMediaGroupSelectorButtonShowSources.clearFocus();
                            mMediaGroupSelectorAdapter.requestFocus(true);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if(event.getAction() == KeyEvent.ACTION_DOWN) {
                        if(mMediaGroupSelectorAdapter.hasFocus()) {
                            // handle navigation in adapter - move to button after last item
                            if(!mMediaGroupSelectorAdapter.moveFocusDown()) {
                                mMediaGroupSelectorAdapter.removeFocus();
                                mMediaGroupSelectorButtonShowSources.requestFocus();
                            }
                        }
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        if(mMediaGroupSelectorAdapter.hasFocus()) {
                            mMediaGroupSelectorAdapter.onClick(null);
                        }
                        else if(mMediaGroupSelectorButtonShowSources.hasFocus()) {
                            mMediaGroupSelectorButtonShowSources.callOnClick();
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_BACK:
                    if(event.getAction() == KeyEvent.ACTION_DOWN)
                        showOrHideMediaGroupSelector(false);
                    break;
                default:
                    if(event.getAction() == KeyEvent.ACTION_DOWN) {
                        mMediaGroupSelectorContainer.onKeyDown(keyCode, event);
                    }
                    else if(event.getAction() == KeyEvent.ACTION_UP) {
                        mMediaGroupSelectorContainer.onKeyUp(keyCode, event);
                    }
                    break;
            }
            return 2;
        }

        if(mShowing) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        hideControls(false);
                        return 2;
                    }
                    break;
            }

            return 3;
        }

        // After a failed switch, right released opens the selector marked as failed.
        if(mMediaGroupSwitchSession.isFailed()) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        showMediaGroupSelector(true);
                        return 2;
                    }
                    return 0;
                default:
                    return 0;
            }
        }

        return 0;
    }

    /**
     * Resets the HUD for a new start and freezes a starting status for 5 s. Ignored after
     * onRelease.
     */
    public void onP2PStarting() {
        if(!mIsStarted) {
            Log.v(TAG, "onP2PStarting: activity stopped");
            return;
        }

        Log.v(TAG, "onP2PStarting");

        IxriTraEngineBaseApplication.getInstance().logPlayRequest(SelectedPlayer.getOurPlayer(), hasPremium());

        updatePausable(false);

        mProgress.set(0);
        mCurrentTime.set(0);
        mMediaLength.set(0);
        mIsLive = false;
        mMediaStartedPlaying = false;

        showLiveContainer(false);

        setAndFreezeEngineStatus(EngineStatus.starting(), 5000);
    }

    /**
     * Arms the start timeouts and ends the freeze so real engine status shows.
     */
    public void onP2PSessionStarted(VastTag[] vastTags) {
        if(!mIsStarted) {
            Log.v(TAG, "onP2PSessionStarted: activity stopped");
            return;
        }

        initPlaybackTimeout();

        unfreezeEngineStatus();

        if(vastTags == null) {
            Log.v(TAG, "onP2PSessionStarted: no vast tags");
        }
        else {
            Log.v(TAG, "onP2PSessionStarted: vastTags=" + vastTags.length);
        }
    }

    /**
     * download stopped only cancels the timeouts and freeze; any other error is shown and starts
     * the full failure path.
     */
    public void onP2PFailed(String err) {
        if(!mIsStarted) {
            Log.v(TAG, "onP2PFailed: activity stopped");
            return;
        }

        resetPlaybackTimeout();
        unfreezeEngineStatus();

        App.v(TAG, "onP2PFailed: " + err);
        if(TextUtils.equals(err, "download stopped")) {
            return;
        }

        setEngineStatus(EngineStatus.error(err));
        onMediaFailed(true);
    }

    private void unfreezeEngineStatus() {
        freezeEngineStatusAt = 0;
        freezeEngineStatusFor = 0;
    }

    private void dismissCurrentAlertDialog() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * Keys are captured while the selector is open or after a failed switch, matching onKeyEvent.
     */
    @Override
    public boolean captureKeyEvents() {
        if(isMediaGroupSelectorVisible()) {
            return true;
        }

        if(mMediaGroupSwitchSession.isFailed()) {
            return true;
        }

        return false;
    }

    /**
     * Database channels other than promo turn auto-switch off and ask the engine for the media key
     * last, then switch to it. Requires a current item.
     */
    @Override
    public void disableAutoSwitch() {
        Channel channel = mCurrentMediaItem.getChannel();
        if(channel.isFromDb() && !channel.isPromo()) {
            setEngineStatus(EngineStatus.starting());

            // disable automatic switch
            channel.setMediaGroupAutoSwitch(false);

            mEngineService.mediaGroupSwitchMedia(
                    channel.getId(),
                    "last",
                    true,
                    new Callback<MediaGroupItemWrapper>() {
                        @Override
                        public void onSuccess(MediaGroupItemWrapper result) {
                            switchToMedia(result);
                            showMediaGroupSelector(false);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            Logger.e(TAG, "failed to switch: " + errorMessage);
                            IxriTra.toast(errorMessage);
                            setEngineStatus(EngineStatus.error(errorMessage));
                        }
                    }
            );
        }
    }

    @Override
    public void showMediaGroupSelector() {
        showMediaGroupSelector(false);
    }

    /**
     * Hides the HUD and opens the selector for the current item; database and search channels take
     * their rows from different places. Requires a current item and the overlay.
     */
    public void showMediaGroupSelector(boolean currentChannelFailed) {
        if(mOverlayView == null) {
            unexpectedError("showMediaGroupSelector: missing overlay");
            return;
        }

        hideControls(false);

        Channel channel = mCurrentMediaItem.getChannel();
        if(channel.isFromDb()) {
            showMediaGroupSelectorForChannelFromDb(channel, currentChannelFailed);
        }
        else {
            showMediaGroupSelectorForChannelFromSearch(channel, currentChannelFailed);
        }
    }

    /**
     * Row 0 is auto and starts a search session, continuing from the current media key when the
     * current channel failed. Other rows switch to their key with auto-switch off. Opening also
     * starts a background search and an infohash search for items never played
     * (last_playback_status -1).
     */
    private void showMediaGroupSelectorForChannelFromDb(final Channel channel, boolean currentChannelFailed) {
        mEngineService.getMediaGroup(
                channel.getId(),
                new Callback<MediaGroup>() {
                    @Override
                    public void onSuccess(MediaGroup result) {
                        if(result == null) {
                            showError("Media group not found");
                            return;
                        }

                        mMediaGroupSelectorAdapter = new MediaGroupAdapter(
                                mContext,
                                position -> {
                                    mMediaGroupSwitchSession.reset();

                                    if (position == 0) {
                                        // "auto"
                                        initSearchSession(channel, currentChannelFailed ? channel.getMediaKey() : null);
                                    } else {
                                        channel.setMediaGroupAutoSwitch(false);
                                        mEngineService.mediaGroupSwitchMedia(
                                                channel.getId(),
                                                mMediaGroupSelectorAdapter.getMediaKeyByPosition(position),
                                                true,
                                                new Callback<MediaGroupItemWrapper>() {
                                                    @Override
                                                    public void onSuccess(MediaGroupItemWrapper result) {
                                                        switchToMedia(result);
                                                    }

                                                    @Override
                                                    public void onError(String errorMessage) {
                                                        showError(errorMessage);
                                                    }
                                                }
                                        );
                                    }
                                    showOrHideMediaGroupSelector(false);
                                },
                                result,
                                mMediaGroupSelectorList,
                                channel.getShowItemsFromSearch()
                        );
                        mMediaGroupSelectorList.setAdapter(mMediaGroupSelectorAdapter);
                        mMediaGroupSelectorButtonShowSources.setVisibility(View.VISIBLE);
                        showOrHideMediaGroupSelector(true);

                        // start background search for this media group
                        mEngineService.mediaGroupInitBackgroundSearch(
                                channel.getId(),
                                new Callback<org.ixritra.sdk.controller.api.response.MediaGroupSwitchSession>() {
                                    @Override
                                    public void onSuccess(org.ixritra.sdk.controller.api.response.MediaGroupSwitchSession session) {
                                    }

                                    @Override
                                    public void onError(String errorMessage) {
                                        Logger.e(TAG, errorMessage);
                                    }
                                }
                        );

                        // search infohashes in this media group
                        if(result.media_list.length > 0) {
                            List<String> infohashes = new ArrayList<>(result.media_list.length);
                            for(MediaGroupItem item: result.media_list) {
                                if(!TextUtils.isEmpty(item.infohash) && item.last_playback_status == -1) {
                                    infohashes.add(item.infohash);
                                }
                            }
                            mEngineService.searchByInfohashes(
                                    infohashes,
                                    new Callback<org.ixritra.sdk.controller.api.response.MediaGroupSwitchSession>() {
                                        @Override
                                        public void onSuccess(org.ixritra.sdk.controller.api.response.MediaGroupSwitchSession session) {
                                        }

                                        @Override
                                        public void onError(String errorMessage) {
                                            Logger.e(TAG, errorMessage);
                                        }
                                    }
                            );
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        showError(errorMessage);
                    }
                }
        );
    }

    /**
     * Rows map to response items shifted by one because row 0 is auto: row 3 plays items[2].
     */
    private void showMediaGroupSelectorForChannelFromSearch(Channel channel, boolean currentChannelFailed) {
        if(channel.getSearchGroupResponse() == null) {
            showError("Media group not found");
            return;
        }

        SearchGroupResponse response = channel.getSearchGroupResponse();
        if(response.items == null || response.items.length == 0) {
            showError("Empty media group not found");
            return;
        }

        mMediaGroupSelectorAdapter = new MediaGroupAdapter(
                mContext,
                position -> {
                    mMediaGroupSwitchSession.reset();

                    if(position == 0) {
                        // "auto"
                        initSearchSession(channel, null);
                    }
                    else {
                        channel.setMediaGroupAutoSwitch(false);
                        channel.getSearchGroupResponse().currentIndex = position - 1;
                        switchToMedia(channel.getSearchGroupResponse().items[position - 1]);
                    }
                    showOrHideMediaGroupSelector(false);
                },
                response,
                mMediaGroupSelectorList
        );
        mMediaGroupSelectorList.setAdapter(mMediaGroupSelectorAdapter);
        mMediaGroupSelectorButtonShowSources.setVisibility(View.GONE);
        showOrHideMediaGroupSelector(true);
    }

    /**
     * Database channels start an engine switch session, optionally continuing from a media key;
     * its id is stored so start-stream events can be matched. Search channels run locally,
     * starting at index 0.
     */
    private void initSearchSession(final Channel channel, String continueWithMediaKey) {
        if(channel.isFromDb()) {
            mEngineService.mediaGroupSwitchAuto(
                    channel.getId(),
                    continueWithMediaKey,
                    true,
                    new Callback<org.ixritra.sdk.controller.api.response.MediaGroupSwitchSession>() {
                        @Override
                        public void onSuccess(org.ixritra.sdk.controller.api.response.MediaGroupSwitchSession session) {
                            channel.setMediaGroupAutoSwitch(true);
                            mMediaGroupSwitchSession.start(session.session_id);
                            updatePlaybackStatus();
                        }

                        @Override
                        public void onError(String errorMessage) {
                            Logger.e(TAG, "failed to switch media group: " + errorMessage);
                            IxriTra.toast(errorMessage);
                        }
                    }
            );
        }
        else {
            SearchGroupResponse search = channel.getSearchGroupResponse();
            if(search == null) {
                showError("Missing media group");
                return;
            }

            channel.setMediaGroupAutoSwitch(true);
            mMediaGroupSwitchSession.start(null);
            mMediaGroupSwitchSession.startNextSource();
            updatePlaybackStatus();
            search.currentIndex = 0;
            switchToMedia(search.items[0]);
        }
    }

    /**
     * Only the current switch session may supply the next media.
     */
    private void searchSessionNext(String sessionId, MediaGroupItemWrapper wrapper) {
        if(!TextUtils.equals(mMediaGroupSwitchSession.getSessionId(), sessionId)) {
            Logger.e(TAG, "searchSessionNext: unknown session: id=" + sessionId + " current=" + mMediaGroupSwitchSession.getSessionId());
            return;
        }

        mMediaGroupSwitchSession.startNextSource();
        switchToMedia(wrapper);
    }

    /**
     * Infohash is preferred over URL; without either the switch is refused.
     */
    private void switchToMedia(SearchItemResponse item) {
        MediaDescriptor.Builder builder = new MediaDescriptor.Builder(null);
        if(!TextUtils.isEmpty(item.infohash)) {
            builder.setInfohash(item.infohash);
        }
        else if(!TextUtils.isEmpty(item.url)) {
            builder.setTransportFileUrl(item.url);
        }
        else {
            showError("Missing both infohash and URL");
            return;
        }

        switchToMedia(builder.build());
    }

    /**
     * Switch to another item from media playlist.
     * Item is resolved if necessary.
     */
    private void switchToMedia(MediaGroupItemWrapper item) {
        MediaDescriptor.Builder builder = new MediaDescriptor.Builder(item.key);
        Logger.v(TAG, "switchToMedia: id=" + item.data.id + " title=" + item.data.title + " current=(id=" + mCurrentMediaItem.getChannel().getId() + " title=" + mCurrentMediaItem.getChannel().getDisplayName() + ")");

        // Deferred items are analyzed first; the response must have exactly one entry, and its
        // resolved fields are written back before recursing. An analysis error fails the media.
        if(TextUtils.equals(item.data.transport_type, "defer")) {
            // deferred stream
            List<Long> playlistItemIds = new ArrayList<>();
            playlistItemIds.add((long) item.data.id);

            mEngineService.analyzeDeferredPlaylistItems(false, playlistItemIds, new Callback<EngineApiResponse<DeferredAnalyzeResponse>[]>() {
                @Override
                public void onSuccess(EngineApiResponse<DeferredAnalyzeResponse>[] result) {
                    if (result == null) {
                        unexpectedError("Failed to analyze deferred item: null response");
                        return;
                    }

                    if (result.length != 1) {
                        unexpectedError("Failed to analyze deferred item: malformed response");
                        return;
                    }

                    if (result[0].error != null) {
                        showError(result[0].error.message);
                        onMediaFailed(true);
                        return;
                    }

                    item.data.transport_type = result[0].result.transport_type;
                    item.data.content_type = result[0].result.content_type;
                    item.data.content_id = result[0].result.content_id;
                    item.data.infohash = result[0].result.infohash;
                    item.data.url = result[0].result.item_url;
                    switchToMedia(item);
                }

                @Override
                public void onError(String errorMessage) {
                    unexpectedError("Failed to analyze deferred item: " + errorMessage);
                }
            });
            return;
        }

        if(TextUtils.equals(item.data.transport_type, "direct")) {
            builder.setDirectMediaUrl(item.data.url);
        }
        else {
            // Content id and infohash can both be set; the URL is used as a transport file URL
            // only when neither exists.
            boolean has_descriptor = false;

            if (!TextUtils.isEmpty(item.data.content_id)) {
                builder.setContentId(item.data.content_id);
                has_descriptor = true;
            }

            if (!TextUtils.isEmpty(item.data.infohash)) {
                builder.setInfohash(item.data.infohash);
                has_descriptor = true;
            }

            if (!has_descriptor && !TextUtils.isEmpty(item.data.url)) {
                builder.setTransportFileUrl(item.data.url);
            }
        }

        switchToMedia(builder.build());
    }

    /**
     * Points the current channel at the new descriptor, stops VLC, shows the channel header and
     * starts an engine session with stream index 0 on the same item.
     */
    private void switchToMedia(MediaDescriptor descriptor) {
        mCurrentMediaItem.getChannel().setMediaDescriptor(descriptor);
        Logger.v(TAG, "switchToMedia: media=" + mCurrentMediaItem.getChannel().getMediaDescriptor());

        try {
            // stop playback
            stopPlayback();

            // show "progress" message
            showChannelHeader(false, false);

            // start playback of next media
            startEngineSession(mCurrentMediaItem, 0);
        } catch (ChannelNotParsedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Start timeouts in ms: 15 s for direct or non-P2P sessions, and 5, 7 and 10 s for the P2P
     * peer, download and playback stages.
     */
    private static final int MEDIA_START_TIMEOUT_DIRECT = 15000;
    private static final int MEDIA_START_TIMEOUT_NO_PEERS = 5000;
    private static final int MEDIA_START_TIMEOUT_NO_DOWNLOAD = 7000;
    private static final int MEDIA_START_TIMEOUT_GOT_DOWNLOAD = 10000;

    /**
     * Promo channels get no timeout. P2P items with a P2P session (manifestAccessMode not 0) use
     * the staged chain; everything else gets one 15 s check.
     */
    private void initPlaybackTimeout() {
        Logger.v(TAG, "initPlaybackTimeout: p2p_item=" + isCurrentMediaP2P() + " p2p_session=" + isCurrentSessionP2P() + " promo=" + isCurrentChannelPromo());
        resetPlaybackTimeout();

        if(isCurrentChannelPromo()) {
            // don't use timeout for promo
            return;
        }

        if(isCurrentMediaP2P() && isCurrentSessionP2P()) {
            mSessionHandler.sendEmptyMessageDelayed(MSG_CHECK_PEERS, MEDIA_START_TIMEOUT_NO_PEERS);
        }
        else {
            mSessionHandler.sendEmptyMessageDelayed(MSG_CHECK_PLAYBACK, MEDIA_START_TIMEOUT_DIRECT);
        }
    }

    private void resetPlaybackTimeout() {
        Logger.v(TAG, "resetPlaybackTimeout");
        mSessionHandler.removeMessages(MSG_CHECK_PEERS);
        mSessionHandler.removeMessages(MSG_CHECK_DL);
        mSessionHandler.removeMessages(MSG_CHECK_PLAYBACK);
    }

    /**
     * P2P requires a parsed item marked as P2P; unparsed items never count.
     */
    private boolean isCurrentMediaP2P() {
        return mCurrentMediaItem != null
                && mCurrentMediaItem.isParsed()
                && mCurrentMediaItem.isP2PItem();
    }

    private boolean isCurrentSessionP2P() {
        return mCurrentMediaItem != null
                && mCurrentMediaItem.getEngineSession() != null
                && mCurrentMediaItem.getEngineSession().manifestAccessMode != 0;
    }

    private boolean isCurrentChannelPromo() {
        return mCurrentMediaItem != null && mCurrentMediaItem.getChannel().isPromo();
    }

    /**
     * Refreshes status on every call; the first true after a start calls onMediaStarted.
     */
    protected void setPlaying(boolean playing) {
        mIsPlaying = playing;

        updatePlaybackStatus();

        if(playing && !mMediaStartedPlaying) {
            mMediaStartedPlaying = true;
            onMediaStarted();
        }
    }

    private void onMediaStarted() {
        Logger.v(TAG, "onMediaStarted");
        MediaItem mediaItem = mCurrentMediaItem;
        if(mediaItem == null) {
            // a recording (time-shift) plays without a channel
            return;
        }
        Channel channel = mediaItem.getChannel();
        // The start timeouts stop once playback begins.
        resetPlaybackTimeout();
        onPlaybackStarted(channel);

        // notify media started
        if(mMediaGroupSwitchSession.isActive()) {
            // A running switch session is finished, notifying the engine for database channels
            // with a media key; otherwise the session is reset so old messages disappear.
            if(channel.isFromDb()) {
                String mediaKey = channel.getMediaKey();
                if(mediaKey != null) {
                    mEngineService.mediaGroupNotifyMediaStarted(
                            channel.getId(),
                            mediaKey,
                            mMediaGroupSwitchSession.getSessionId()
                    );
                }
            }

            mMediaGroupSwitchSession.finish();
        }
        else {
            mMediaGroupSwitchSession.reset();
        }
        updatePlaybackStatus();

        // Database channels other than promo record status 2 for the playing media key.
        if(channel.isFromDb() && !channel.isPromo()) {
            // set media is ok
            mSubscriptions.add(
                    mEngineService.mediaGroupSetMediaStatus(channel.getId(), channel.getMediaKey(), 2)
                            .subscribe(
                                    result -> {
                                        if(mMediaGroupSelectorAdapter != null) {
                                            mMediaGroupSelectorAdapter.updateSearchStatus(channel.getId(), result.key, 2);
                                        }
                                    },
                                    Logger::e
                            )
            );
        }
    }

    private boolean isMediaGroupSelectorVisible() {
        return mMediaGroupSelectorVisible;
    }

    /**
     * The list height is capped at screen height minus 196 dp, and row change animations are
     * turned off.
     */
    private void initMediaGroupSelector(ViewGroup parent) {
        mMediaGroupSelectorContainer = (RelativeLayout) parent.findViewById(R.id.media_group_selector);
        mMediaGroupSelectorContainer.setAlpha(0f);
        mMediaGroupSelectorContainer.setVisibility(View.GONE);
        mMediaGroupSelectorList = (RestrictedSizeRecyclerView) mMediaGroupSelectorContainer.findViewById(R.id.list);
        mMediaGroupSelectorList.setMaxHeight(mScreenHeight - MiscUtils.dpToPixels(mContext, 196));
        mMediaGroupSelectorButtonShowSources = (Button) mMediaGroupSelectorContainer.findViewById(R.id.button_show_sources);
        mMediaGroupSelectorButtonShowSources.setOnClickListener(v -> showSearchResults());

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mMediaGroupSelectorList.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator anim = mMediaGroupSelectorList.getItemAnimator();
        if(anim instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)anim).setSupportsChangeAnimations(false);
        }
    }

    /**
     * The flag flips at once so key routing changes immediately; GONE is set only after the 250 ms
     * fade-out ends.
     */
    private void showOrHideMediaGroupSelector(boolean show) {
        mMediaGroupSelectorVisible = show;
        onDialogShown(show);
        if(show) {
            mMediaGroupSelectorContainer.setVisibility(View.VISIBLE);
            mMediaGroupSelectorContainer.animate().alpha(1f).setDuration(MEDIA_GROUP_SELECTOR_ANIMATION_DURATION).start();
        }
        else {
            mMediaGroupSelectorContainer.animate().alpha(0f).setDuration(MEDIA_GROUP_SELECTOR_ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mMediaGroupSelectorContainer.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    private void showError(String message) {
        showError(message, true);
    }

    /**
     * Logs and toasts the message.
     */
    private void showError(String message, boolean reportPlayerError) {
        Logger.e(TAG, message);
        IxriTra.toast(message);
    }

    private void unexpectedError(String message) {
        showError(message, false);
    }

    /**
     * Switching player needs a parsed P2P item whose media file is known.
     */
    @Override
    public boolean canSwitchPlayer() {
        return mCurrentMediaItem != null
                && mCurrentMediaItem.isParsed()
                && mCurrentMediaItem.isP2PItem()
                && mCurrentMediaItem.getMediaFile() != null;
    }

    @Override
    public boolean canSwitchMediaGroup() {
        return mCurrentMediaItem != null && !mCurrentMediaItem.getChannel().isPromo();
    }

    /**
     * True for a search channel whose switch session is active or failed.
     */
    @Override
    public boolean isChannelFromSearchFailed() {
        return mCurrentMediaItem != null
                && !mCurrentMediaItem.getChannel().isFromDb()
                && (mMediaGroupSwitchSession.isActive() || mMediaGroupSwitchSession.isFailed());
    }

    /**
     * Opens the resolver for the current P2P item with its descriptor and media file and
     * showIxriTraPlayer(false), using request code 1; each missing piece only logs and returns.
     */
    @Override
    public void showResolver() {
        Log.d(TAG, "showResolver");

        if(mCurrentMediaItem == null) {
            Logger.v(TAG, "showResolver: no current media item");
            return;
        }

        if(!mCurrentMediaItem.isParsed()) {
            Logger.v(TAG, "showResolver: item is not parsed");
            return;
        }

        if(!mCurrentMediaItem.isP2PItem()) {
            Logger.v(TAG, "showResolver: not p2p item");
            return;
        }

        TransportFileDescriptor descriptor = mCurrentMediaItem.getDescriptor();
        if(descriptor == null) {
            Logger.v(TAG, "showResolver: missing descriptor");
            return;
        }

        MediaFilesResponse.MediaFile mediaFile = mCurrentMediaItem.getMediaFile();
        if(mediaFile == null) {
            Logger.v(TAG, "showResolver: missing media file");
            return;
        }

        Intent intent = new IxriTra.Resolver.IntentBuilder(
                descriptor,
                mediaFile.transport_type,
                mediaFile.infohash,
                (mediaFile.isLive() ? 1 : 0),
                mediaFile.mime,
                0,
                null,
                false
        )
                .showIxriTraPlayer(false)
                .build();
        TransportDescriptorHandoff.applyToIntent(intent, descriptor);

        startActivityForResult(intent, 1);
    }

    private void updateSwitchPlayerButton() {
        if(mHudBinding != null) {
            mHudBinding.tvAppSwitchPlayer.setVisibility(canSwitchPlayer() ? View.VISIBLE : View.GONE);
        }
    }

    private void updateSwitchMediaGroupButton() {
        if(mHudBinding != null) {
            mHudBinding.selectMediaGroup.setVisibility(canSwitchMediaGroup() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The reply is ignored; results are handled from the got-media-group-search-results engine
     * event.
     */
    private void showSearchResults() {
        setSearchResultsProgress(true);
        Channel channel = mCurrentMediaItem.getChannel();
        channel.setShowItemsFromSearch(true);
        mSubscriptions.add(
                mEngineService
                        .getMediaGroupSearchResults(channel.getId(), 5)
                        .subscribe(
                                result -> {},
                                Logger::e
                        )
        );
    }

    /**
     * Disables the button and shows searching text while a search runs.
     */
    private void setSearchResultsProgress(boolean enabled) {
        mMediaGroupSelectorButtonShowSources.setEnabled(!enabled);
        mMediaGroupSelectorButtonShowSources.setText(enabled
                ? mContext.getString(R.string.searching_etc)
                : mContext.getString(R.string.find_more_sources));
    }

    private boolean hasPremium() {
        if (mPlaybackManager != null) {
            return mPlaybackManager.hasPremium();
        }
        else {
            return false;
        }
    }

    private boolean isPausable() {
        return true;
    }

    protected IVLCVout.Callback mAdPlayerVlcOutCallback = new IVLCVout.Callback() {
        @Override
        public void onSurfacesCreated(IVLCVout ivlcVout) {

        }

        @Override
        public void onSurfacesDestroyed(IVLCVout ivlcVout) {

        }
    };

    /**
     * Integer player states compared against getPlayerState().
     */
    public static class VlcState {
        public static final int
                IDLE = 0,
                OPENING = 1,
                PLAYING = 3,
                PAUSED = 4,
                STOPPING = 5,
                ENDED = 6,
                ERROR = 7;
    }

    private class MediaEventListener implements IMedia.EventListener {
        @Override
        public void onEvent(IMedia.Event event) {
            switch(event.type) {
            }
        }
    }
}
