/*
 * Runs the app's media session as an Android service and routes transport commands to one of three
 * playback targets: the local player (through PlaylistManager and AudioController), an AceCast
 * device, or a Chromecast device. onCreate builds the local player only when the app is not the
 * base app. It connects to the PlaybackManager, caches the current cast devices, and merges
 * player, playlist and audio streams into one MediaPlayerState. render turns each MediaPlayerState
 * into session actions, metadata and a media notification, and renderTime keeps the session
 * position current. Both share one PlaybackStateCompat.Builder, and enabledActions carries the
 * latest action mask from render into updateNotification. Clients reach the service in-process
 * through Client and the LocalBinder, and libVLC events arrive through onMediaPlayerEvent.
 */
package org.ixritra.engine.player;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.ixritra.engine.MediaItem;
import org.ixritra.engine.PlaybackManager;
import org.ixritra.engine.acecast.client.IxriTraRemoteDevice;
import org.ixritra.engine.helpers.VideoPlayerManager;
import org.ixritra.engine.player.state.LocalPlayerState;
import org.ixritra.engine.player.state.MediaItemState;
import org.ixritra.engine.player.state.MediaPlayerState;
import org.ixritra.engine.player.state.PlaylistState;
import org.ixritra.engine.player.transformer.VideoSizeTransformer;
import org.ixritra.engine.presenters.PlaybackManagerClient;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.EngineStatus;
import org.ixritra.sdk.interfaces.EngineStatusListener;
import org.ixritra.sdk.interfaces.IRemoteDevice;
import org.ixritra.sdk.utils.CustomCompositeDisposable;
import org.ixritra.sdk.utils.Logger;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.AndroidUtil;

public class MediaSessionService extends MediaBrowserServiceCompat {
    private static final String TAG = "AS/MS";
    /**
     * One ID is used by startForeground, notify and cancel, so the service has a single
     * notification slot that each of those calls replaces or removes.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 3;

    /**
     * Play/pause is the only action allowed in every state, and render ORs the state-dependent
     * actions onto this base.
     */
    private static final long PLAYBACK_BASE_ACTIONS = PlaybackStateCompat.ACTION_PLAY_PAUSE;

    /**
     * The five action strings below are handled only by playbackActionsReceiver, which applies
     * each one to the local player.
     */
    public static final String BROADCAST_PLAY = "BROADCAST_PLAY";
    public static final String BROADCAST_PAUSE = "BROADCAST_PAUSE";
    public static final String BROADCAST_NEXT = "BROADCAST_NEXT";
    public static final String BROADCAST_PREV = "BROADCAST_PREV";
    public static final String BROADCAST_SWITCH_TO_AUDIO = "BROADCAST_SWITCH_TO_AUDIO";

    /**
     * False in the base app. playlistManager and audioController are then never created, and most
     * commands and getters fall back to no-ops, false or 0.
     */
    private boolean hasPlayer;
    private PlaylistManager playlistManager;
    private PlaybackStateCompat.Builder playbackStateBuilder;
    /**
     * Written by render after each state update and read by updateNotification, so the
     * notification shows the same buttons as the session.
     */
    private long enabledActions = PLAYBACK_BASE_ACTIONS;
    private MediaSessionCompat mediaSession;
    private AudioController audioController;
    private AudioFocusHelper audioFocusHelper;
    private PowerManager.WakeLock wakeLock;
    private CustomCompositeDisposable disposables;
    /**
     * Both device fields are kept current by the combineLatest subscription in onCreate. A null
     * value turns AceCast or Chromecast commands into no-ops.
     */
    private IxriTraRemoteDevice currentAcecastDevice;
    private IRemoteDevice currentChromecastDevice;
    /**
     * Volatile because stopService can run from the stop-app receiver as well as from
     * onStartCommand or a bound client. It records whether startForeground is in effect, and it
     * decides between stopForeground and cancel when the notification is hidden.
     */
    private volatile boolean isForeground = false;
    private BehaviorSubject<PlaybackManager> playbackManagerSubject;
    private PublishSubject<MediaSessionEvent> eventSubject;
    /**
     * Time of the last demux-cannot-peek app event in epoch milliseconds. It only feeds the log
     * line for a stop without play.
     */
    private long lastDemuxCannotPeek = 0L;
    /**
     * Set when the player controller reports START_PLAYBACK. It is one of the two base times for
     * the stop-retry window in mediaPlayerListener.
     */
    private long lastPlaybackStartAt = 0L;

    @Override
    public BrowserRoot onGetRoot(String s, int i, Bundle bundle) {
        return null;
    }

    @Override
    public void onLoadChildren(String s, Result<List<MediaBrowserCompat.MediaItem>> result) {

    }

    private class LocalBinder extends Binder {
        MediaSessionService getService() {
            return MediaSessionService.this;
        }
    }

    /**
     * The cast works only for the binder returned by onBind in the same process. Any other IBinder
     * throws ClassCastException.
     */
    public static MediaSessionService getService(IBinder binder) {
        return ((LocalBinder) binder).getService();
    }

    private final Binder localBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind intent gets the same in-process binder, and Client unwraps it through
        // getService.
        return localBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.v(TAG, "onCreate");

        // Decided once per service instance. It fixes which branch observeState uses for the whole
        // lifetime of the service.
        hasPlayer = !IxriTra.isBaseApp();

        // Must exist before anything below adds a subscription to it. onDestroy disposes all of
        // them together.
        disposables = new CustomCompositeDisposable(TAG);
        if(hasPlayer) {
            playlistManager = new PlaylistManager(this);
            // AudioController needs the player that PlaylistManager owns, so the PlaylistManager
            // has to be created first.
            audioController = new AudioController(this, playlistManager.getPlayer());
        }
        audioFocusHelper = new AudioFocusHelper(this);
        // Both subjects must exist before observeState and the subscriptions below call
        // getPlaybackManager.
        eventSubject = PublishSubject.create();
        playbackManagerSubject = BehaviorSubject.create();

        initWakeLock();
        // The session and playbackStateBuilder are created before the render and renderTime
        // subscriptions, because both of those write to them.
        initMediaSession();
        observePlayerController();
        registerPlaybackActionReceiver();
        registerStopAppReceiver();

        // The connection feeds a BehaviorSubject, so code that subscribes later still receives the
        // most recent PlaybackManager. Anything that subscribes before the first emission waits
        // for it.
        disposables.add(PlaybackManagerClient.connect(this)
                .subscribe(
                        playbackManagerSubject::onNext,
                        this::logError
                )
        );

        // observeState emits nothing until every stream it combines has emitted once. The session
        // therefore keeps its initial STATE_NONE until the PlaybackManager is connected.
        disposables.add(observeState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::render,
                        this::logError
                )
        );

        if(getPlaylistManager() != null) {
            // This runs beside render and only moves state, position and rate. It exists only when
            // the local player does.
            disposables.add(getPlaylistManager().getPlayer().observeState()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::renderTime,
                            this::logError)
            );
        }

        disposables.add(IxriTra.appEvent().subscribe(event -> {
            if("vlc-demux-cannot-peek".equals(event.getName())) {
                lastDemuxCannotPeek = System.currentTimeMillis();
            }
        }, this::logError));

        // For each PlaybackManager emitted, the engine status listener is registered and the two
        // device fields follow that manager's AceCast and remote-device streams. combineLatest
        // waits until both streams have produced a value. The returned 0 is discarded by the empty
        // onNext.
        disposables.add(getPlaybackManager()
                .doOnNext(playbackManager -> playbackManager.addEngineStatusListener(engineStatusListener))
                .flatMap(playbackManager -> Observable.combineLatest(
                    playbackManager.observeCurrentAcecastDevice(),
                    playbackManager.observeCurrentRemoteDevice(),
                    (currentAcecastDevice, currentRemoteDevice) -> {
                        // Both streams emit Optionals. An empty one stores null, which turns
                        // commands for that target into no-ops until a device appears.
                        this.currentAcecastDevice = currentAcecastDevice.orElse(null);
                        this.currentChromecastDevice = currentRemoteDevice.orElse(null);
                        return 0;
                    }
                ))
                .subscribe(integer -> {}, this::logError)
        );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // This custom stop action stops the service. Any other action, or a null intent,
            // passes straight to the base class.
            if(TextUtils.equals(intent.getAction(), "org.ixritra.CUSTOM_ACTION_STOP")) {
                stopService();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public void stopService() {
        // The local playlist is stopped without clearing its state but with completion notified.
        // The foreground notification is then removed and the service stops itself. A service that
        // is still bound keeps running until its clients unbind.
        stop(false, true, false);
        if(isForeground) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            isForeground = false;
        }
        stopSelf();
    }

    public BehaviorSubject<PlaybackManager> getPlaybackManager() {
        // Returns the subject itself, so callers can subscribe for the latest manager. take(1)
        // gives a single use, and a plain subscribe reacts to every later manager too.
        return playbackManagerSubject;
    }

    private void logError(Throwable e) {
        Logger.e(TAG, "error", e);
    }

    private void registerPlaybackActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_PLAY);
        intentFilter.addAction(BROADCAST_PAUSE);
        intentFilter.addAction(BROADCAST_PREV);
        intentFilter.addAction(BROADCAST_NEXT);
        intentFilter.addAction(BROADCAST_SWITCH_TO_AUDIO);
        // RECEIVER_NOT_EXPORTED limits these actions to broadcasts sent from within the app.
        ContextCompat.registerReceiver(this, playbackActionsReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void registerStopAppReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("org.ixritra.action.stop_app.v2");
        ContextCompat.registerReceiver(this, stopAppReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.v(TAG, "onDestroy");

        // Teardown runs in this order: the session is released, the local player is stopped with
        // its state cleared, receivers are unregistered and the notification is hidden. The engine
        // status listener is detached after that, and subscriptions are disposed last.
        releaseMediaSession();
        stop(true, true, false);

        if(playlistManager != null) {
            playlistManager.onServiceDestroyed();
        }
        unregisterReceiver(playbackActionsReceiver);
        unregisterReceiver(stopAppReceiver);

        hideNotification();

        try {
            // blockingFirst returns at once if the BehaviorSubject already holds a manager.
            // Otherwise it blocks the main thread for up to one second. When the timeout fires,
            // the catch below logs it and teardown continues.
            PlaybackManager playbackManager = getPlaybackManager()
                    .timeout(1L, TimeUnit.SECONDS)
                    .blockingFirst();
            playbackManager.removeEngineStatusListener(engineStatusListener);
        }
        catch(Throwable e) {
            Logger.e(TAG, "onDestroy: failed to get playback manager", e);
        }

        disposables.dispose();
    }

    public void loadFromIntent(Intent intent, PlaybackParams params) {
        if(playlistManager == null) {
            Logger.v(TAG, "loadFromIntent: no player");
            return;
        }
        else {
            // Sources are checked in priority order. An explicit playlist or playlist token wins,
            // then an ACTION_VIEW intent that has a data URI, and otherwise the last saved
            // playlist is loaded.
            if (intent.hasExtra("playlist") || intent.hasExtra("playlist_token")) {
                playlistManager.loadPlaylistFromIntent(intent, true, params);
            } else if (TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW) && intent.getData() != null) {
                playlistManager.loadPlaybackIntent(intent, true, params);
            } else {
                playlistManager.loadLastPlaylist(true, params);
            }
        }
    }

    public void loadLastPlaylist(PlaybackParams params) {
        if(playlistManager == null) {
            Logger.v(TAG, "loadLastPlaylist: no player");
            return;
        }
        playlistManager.loadLastPlaylist(true, params);
    }

    public void publishEvent(MediaSessionEvent event) {
        eventSubject.onNext(event);
    }

    public PublishSubject<MediaSessionEvent> observeEvents() {
        return eventSubject;
    }

    /**
     * In the player branch, volume and mute are read directly from audioController when each state
     * is built. The audioController stream only triggers a new state. distinctUntilChanged relies
     * on MediaPlayerState's equality to skip repeated states.
     */
    public Observable<MediaPlayerState> observeState() {
        if(hasPlayer) {
            Objects.requireNonNull(playlistManager);
            Objects.requireNonNull(audioController);
            return Observable.combineLatest(
                    playlistManager.getPlayer().observeState(),
                    playlistManager.observeState(),
                    getPlaybackManager().flatMap(PlaybackManager::observeLocalPlaylist),
                    getPlaybackManager().flatMap(PlaybackManager::observeRemotePlaylist),
                    audioController.observeState(),
                    (localPlayerState, playlistState, localPlaylistState, remotePlaylistState, audioControllerState) -> {
                        return new MediaPlayerState(
                                localPlayerState.isPausable(),
                                localPlayerState.isSeekable(),
                                localPlayerState.playbackState,

                                localPlayerState.isLive,
                                localPlayerState.videoTracks,
                                localPlayerState.audioTracks,
                                localPlayerState.spuTracks,
                                localPlayerState.videoTrack,
                                localPlayerState.audioTrack,
                                localPlayerState.spuTrack,
                                localPlayerState.getTime(),
                                localPlayerState.duration,

                                audioController.getVolume(),
                                audioController.isMuted(),
                                true,
                                localPlayerState.rate,
                                localPlayerState.audioDelay,
                                localPlayerState.spuDelay,
                                playlistState,
                                localPlaylistState,
                                remotePlaylistState,
                                false,
                                playlistState.isSkipping()
                        );
                    }
            ).distinctUntilChanged();
        }
        else {
            // Without a local player, only the local and remote playlists change. Every player
            // field is fixed: not pausable, not seekable, empty track lists and an empty
            // PlaylistState.
            return Observable.combineLatest(
                    getPlaybackManager().flatMap(PlaybackManager::observeLocalPlaylist),
                    getPlaybackManager().flatMap(PlaybackManager::observeRemotePlaylist),
                    (localPlaylistState, remotePlaylistState) -> {
                        return new MediaPlayerState(
                                false,
                                false,
                                0,

                                -1,
                                Collections.emptyList(),
                                Collections.emptyList(),
                                Collections.emptyList(),
                                -1,
                                -1,
                                -1,
                                0,
                                0,

                                0,
                                false,
                                true,
                                0,
                                0,
                                0,
                                PlaylistState.empty(),
                                localPlaylistState,
                                remotePlaylistState,
                                false,
                                false
                        );
                    }
            ).distinctUntilChanged();
        }
    }

    public PlaylistManager getPlaylistManager() {
        return playlistManager;
    }

    // Playback targets: 1 - local player, 2 - AceCast device, 3 - Chromecast
    public void next(int playbackTarget) {
        if(playbackTarget == 1) {
            if(playlistManager != null) {
                playlistManager.next();
            }
        }
        else if(playbackTarget == 3) {
            // take(1) applies the command to one manager only. Without it, every later manager
            // emission would skip again.
            disposables.add(getPlaybackManager().take(1).subscribe(
                    playbackManager -> playbackManager.getChromecastPlaylistManager().next(),
                    this::logError
            ));
        }
        else if(playbackTarget == 2) {
            if(currentAcecastDevice != null) {
                currentAcecastDevice.next();
            }
        }
        else {
            Logger.e(TAG, "next: not implemented for target " + playbackTarget);
        }
    }

    /**
     * Dispatches the same way as next, with unknown targets logged.
     */
    public void previous(int playbackTarget) {
        if(playbackTarget == 1) {
            if(playlistManager != null) {
                playlistManager.previous();
            }
        }
        else if(playbackTarget == 3) {
            disposables.add(getPlaybackManager().take(1).subscribe(
                    playbackManager -> playbackManager.getChromecastPlaylistManager().previous(),
                    this::logError
            ));
        }
        else if(playbackTarget == 2) {
            if(currentAcecastDevice != null) {
                currentAcecastDevice.previous();
            }
        }
        else {
            Logger.e(TAG, "previous: not implemented for target " + playbackTarget);
        }
    }

    /**
     * The position goes unchanged to whichever target is chosen. Bounds are left to that target.
     */
    public void playIndex(int playbackTarget, int position) {
        if(playbackTarget == 1) {
            if(playlistManager != null) {
                playlistManager.playIndex(position);
            }
        }
        else if(playbackTarget == 3) {
            disposables.add(getPlaybackManager().take(1).subscribe(
                    playbackManager -> playbackManager.getChromecastPlaylistManager().playIndex(position),
                    this::logError
            ));
        }
        else if(playbackTarget == 2) {
            if(currentAcecastDevice != null) {
                currentAcecastDevice.playIndex(position);
            }
        }
        else {
            Logger.e(TAG, "playIndex: not implemented for target " + playbackTarget);
        }
    }

    public void previousOrRewind(int playbackTarget) {
        if(playbackTarget == 1) {
            // If we are not near the start of the video, go to the start. Otherwise, skip to the previous.
            if (getTime() > 5000L) {
                seekTo(playbackTarget, 0L);
            }
            else {
                previous(playbackTarget);
            }
        }
        else {
            Logger.e(TAG, "previousOrRewind: not implemented for target " + playbackTarget);
        }
    }

    /**
     * Unlike next and previous, seekTo, play, pause and the track setters have no fallback branch,
     * so an unknown target is ignored without a log.
     */
    public void seekTo(int playbackTarget, long position) {
        if(playbackTarget == 1) {
            if(playlistManager != null) {
                playlistManager.getPlayer().seek(position);
            }
        }
        else if(playbackTarget == 2) {
            if(currentAcecastDevice != null) {
                currentAcecastDevice.setTime(position);
            }
        }
        else if(playbackTarget == 3) {
            if(currentChromecastDevice != null) {
                currentChromecastDevice.setTime(position);
            }
        }
    }

    public void play(int playbackTarget) {
        if(playbackTarget == 1) {
            if(playlistManager != null) {
                playlistManager.play();
            }
        }
        else if(playbackTarget == 2) {
            if(currentAcecastDevice != null) {
                currentAcecastDevice.play();
            }
        }
        else if(playbackTarget == 3) {
            if(currentChromecastDevice != null) {
                currentChromecastDevice.play();
            }
        }
    }

    public void pause(int playbackTarget) {
        if(playbackTarget == 1) {
            if(playlistManager != null) {
                playlistManager.pause();
            }
        }
        else if(playbackTarget == 2) {
            if(currentAcecastDevice != null) {
                currentAcecastDevice.pause();
            }
        }
        else if(playbackTarget == 3) {
            if(currentChromecastDevice != null) {
                currentChromecastDevice.pause();
            }
        }
    }

    /**
     * Only the local player is stopped. Cast devices keep whatever state they have.
     */
    public void stop(boolean clearState, boolean notifyComplete, boolean stopLive) {
        if(playlistManager != null) {
            playlistManager.stop(clearState, notifyComplete, stopLive);
        }
    }

    /**
     * Only AceCast supports this. The size code is converted to VideoSizeTransformer's string
     * form, and every other target is ignored.
     */
    public void setVideoSize(int playbackTarget, int size) {
        if(playbackTarget == 2) {
            if(currentAcecastDevice != null) {
                currentAcecastDevice.setVideoSize(VideoSizeTransformer.getStringValue(size));
            }
        }
    }

    /**
     * Each state getter below returns false or 0 when there is no local player, so callers cannot
     * tell "no player" from "idle player".
     */
    public boolean hasMedia() {
        return playlistManager != null && playlistManager.hasMedia();
    }

    public boolean isPlayerUsable() {
        return playlistManager != null && !playlistManager.getPlayer().isReleased();
    }

    public boolean hasNext() {
        return playlistManager != null && playlistManager.hasNext();
    }

    public boolean isShuffling() {
        return playlistManager != null && playlistManager.isShuffling();
    }

    private boolean isVideo() {
        return playlistManager != null && playlistManager.isVideo();
    }

    private boolean isAudio() {
        return playlistManager != null && playlistManager.isAudio();
    }

    public float getRate() {
        return playlistManager != null ? playlistManager.getPlayer().getRate() : 0;
    }

    public boolean isSeekable() {
        return playlistManager != null && playlistManager.getPlayer().isSeekable();
    }

    public boolean isPausable() {
        return playlistManager != null && playlistManager.getPlayer().isPausable();
    }

    public boolean isVideoPlaying() {
        return playlistManager != null && playlistManager.getPlayer().isVideoPlaying();
    }

    public boolean isPlaying() {
        return playlistManager != null && playlistManager.getPlayer().isPlaying();
    }

    public boolean isPaused() {
        return playlistManager != null && playlistManager.getPlayer().isPaused();
    }

    public int getVolume() {
        return audioController != null ? audioController.getVolume() : 0;
    }

    /**
     * Volume and mute on the local player go through AudioController instead of the player, which
     * keeps getVolume and observeState consistent with what was set.
     */
    public void setVolume(int playbackTarget, int volume) {
        if(playbackTarget == 1) {
            if(audioController != null) {
                audioController.setVolume(volume);
            }
        }
        else if(playbackTarget == 2) {
            if(currentAcecastDevice != null) {
                currentAcecastDevice.setVolume(volume);
            }
        }
        else if(playbackTarget == 3) {
            if(currentChromecastDevice != null) {
                currentChromecastDevice.setVolume(volume);
            }
        }
    }

    /**
     * Rate is supported locally and on AceCast. Chromecast only logs the request.
     */
    public void setRate(int playbackTarget, float rate) {
        if(playbackTarget == 1) {
            if(playlistManager != null) {
                playlistManager.getPlayer().setRate(rate);
            }
        }
        else if(playbackTarget == 2) {
            if(currentAcecastDevice != null) {
                currentAcecastDevice.setRate(rate);
            }
        }
        else if(playbackTarget == 3) {
            Logger.e(TAG, "setRate: not implemented for chromecast");
        }
    }

    /**
     * Audio and subtitle delays are applied only on the local player. The cast targets log the
     * request and do nothing.
     */
    public void setAudioDelay(int playbackTarget, int delay) {
        if(playbackTarget == 1) {
            if(playlistManager != null) {
                playlistManager.getPlayer().setAudioDelay(delay);
            }
        }
        else if(playbackTarget == 2) {
            Logger.e(TAG, "setRate: not implemented for acecast");
        }
        else if(playbackTarget == 3) {
            Logger.e(TAG, "setRate: not implemented for chromecast");
        }
    }

    public void setSpuDelay(int playbackTarget, int delay) {
        if(playbackTarget == 1) {
            if(playlistManager != null) {
                playlistManager.getPlayer().setSpuDelay(delay);
            }
        }
        else if(playbackTarget == 2) {
            Logger.e(TAG, "setRate: not implemented for acecast");
        }
        else if(playbackTarget == 3) {
            Logger.e(TAG, "setRate: not implemented for chromecast");
        }
    }

    public void mute(int playbackTarget, boolean val) {
        if(playbackTarget == 1) {
            if(audioController != null) {
                audioController.mute(val);
            }
        }
        else if(playbackTarget == 2) {
            if(currentAcecastDevice != null) {
                currentAcecastDevice.setMute(val);
            }
        }
        else if(playbackTarget == 3) {
            Logger.e(TAG, "mute: not implemented for chromecast");
        }
    }

    /**
     * Video track selection is local only. Audio and subtitle tracks below are also forwarded to
     * both cast devices.
     */
    public void setVideoTrack(int playbackTarget, int trackId) {
        if(playbackTarget == 1) {
            if(playlistManager != null) {
                playlistManager.getPlayer().setVideoTrack(trackId);
            }
        }
        else if(playbackTarget == 2) {
            Logger.e(TAG, "mute: not implemented for acecast");
        }
        else if(playbackTarget == 3) {
            Logger.e(TAG, "mute: not implemented for chromecast");
        }
    }

    public void setAudioTrack(int playbackTarget, int trackId) {
        if(playbackTarget == 1) {
            if(playlistManager != null) {
                playlistManager.getPlayer().setAudioTrack(trackId);
            }
        }
        else if(playbackTarget == 2) {
            if(currentAcecastDevice != null) {
                currentAcecastDevice.setAudioTrack(trackId);
            }
        }
        else if(playbackTarget == 3) {
            if(currentChromecastDevice != null) {
                currentChromecastDevice.setAudioTrack(trackId);
            }
        }
    }

    public void setSpuTrack(int playbackTarget, int trackId) {
        if(playbackTarget == 1) {
            if(playlistManager != null) {
                playlistManager.getPlayer().setSpuTrack(trackId);
            }
        }
        else if(playbackTarget == 2) {
            if(currentAcecastDevice != null) {
                currentAcecastDevice.setSpuTrack(trackId);
            }
        }
        else if(playbackTarget == 3) {
            if(currentChromecastDevice != null) {
                currentChromecastDevice.setSpuTrack(trackId);
            }
        }
    }

    public long getTime() {
        return playlistManager != null ? playlistManager.getPlayer().getTime() : 0L;
    }

    public long getDuration() {
        return playlistManager != null ? playlistManager.getPlayer().getDuration() : 0L;
    }

    /**
     * A caller can keep the notification visible after playback stops. The wake lock and audio
     * focus are released in either case.
     */
    public void onPlaybackStopped(boolean keepNotification) {
        if(!keepNotification) {
            hideNotification();
        }
        releaseWakeLock();
        releaseAudioFocus();
    }

    /*
    * Events
    */
    public void switchToAudio() {
        Logger.v(TAG, "switchToAudio");
        if(playlistManager != null) {
            playlistManager.switchToAudio();
        }
        // The notification is refreshed right after the mode change, so it reflects the audio-only
        // state before the video screen is asked to close.
        updateNotification();

        closeVideoPlayer();
    }

    public void switchToVideo() {
        Logger.v(TAG, "switchToVideo");
        if(playlistManager != null) {
            playlistManager.switchToVideo();
        }
        updateNotification();

        // If no video player activity is open, only the playlist and the notification change.
        VideoPlayerActivity activity = VideoPlayerManager.INSTANCE.getPlayerInstance();
        if(activity != null) {
            activity.switchToVideo();
        }
    }

    public void closeVideoPlayer() {
        closeVideoPlayer(this);
    }

    /**
     * LocalBroadcastManager delivers in-process only, so these static helpers reach receivers
     * registered inside this app and nothing else.
     */
    public static void closeVideoPlayer(Context context) {
        Logger.v(TAG, "closeVideoPlayer");

        final LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
        final Intent intent = new Intent("org.ixritra.broadcast.close_video_player");
        mgr.sendBroadcast(intent);
    }

    public static void requestUserReview(Context context) {
        Logger.v(TAG, "requestUserReview");

        final LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
        final Intent intent = new Intent("org.ixritra.broadcast.request_user_review");
        mgr.sendBroadcast(intent);
    }

    public static void stopAllPlayback(Context context) {
        Logger.v(TAG, "stopAllPlayback");

        final LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(context);
        final Intent intent = new Intent("org.ixritra.broadcast.stop_all_playback");
        mgr.sendBroadcast(intent);
    }

    public void goLive(int playbackTarget) {
        // Passes -1 as the position to liveSeek.
        liveSeek(playbackTarget, -1);
    }

    public void liveSeek(int playbackTarget, int position) {
        // The local target goes through the PlaybackManager instead of the player, and the
        // subscription is kept in disposables.
        if(playbackTarget == 1) {
            disposables.add(getPlaybackManager().subscribe(
                    playbackManager -> playbackManager.liveSeek(position),
                    this::logError
            ));
        }
        else if(playbackTarget == 2) {
            if(currentAcecastDevice != null) {
                currentAcecastDevice.liveSeek(position);
            }
        }
        else if(playbackTarget == 3) {
            Logger.e(TAG, "liveSeek: not implemented for chromecast");
        }
    }

    /*
     * Power management
     */
    private void initWakeLock() {
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        if(powerManager != null) {
            // ACQUIRE_CAUSES_WAKEUP combined with a partial lock turns the screen on at
            // acquisition and keeps the CPU running. The first 5000 ms hold covers service startup
            // until a Playing event takes the longer hold.
            wakeLock = powerManager.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK,
                    "ixritra:player_wake_lock");
            if(wakeLock != null) {
                wakeLock.acquire(5000);
            }
        }
    }

    private void acquireWakeLock() {
        // Wake locks are reference-counted by default. Checking isHeld keeps at most one hold, so
        // the single release on pause or stop frees the lock.
        if(!wakeLock.isHeld()) {
            // The timeout is in milliseconds, so 14400000 releases the lock after four hours. The
            // lock is taken again only on a later Playing event, and only if it is no longer held.
            wakeLock.acquire(14400000L);
        }
    }

    private void releaseWakeLock() {
        // Releasing a reference-counted lock that is not held throws, which is why the isHeld
        // check is needed.
        if(wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /*
     * Audio
     */
    private void acquireAudioFocus() {
        audioFocusHelper.changeAudioFocus(true);
    }

    private void releaseAudioFocus() {
        audioFocusHelper.changeAudioFocus(false);
    }

    /*
     * Media session
     */
    private void initMediaSession() {
        // Media-button presses reach MediaButtonReceiver through this PendingIntent, which is
        // built for play/pause.
        PendingIntent mbrIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(
                this,
                PlaybackStateCompat.ACTION_PLAY_PAUSE);

        ComponentName mediaButtonReceiverComponentName = new ComponentName(this, MediaButtonReceiver.class);

        // Actions start at the base mask, with state NONE at position 0 and speed 0. render and
        // renderTime later fill in the real values on this same builder.
        playbackStateBuilder = new PlaybackStateCompat.Builder()
                .setActions(enabledActions)
                .setState(PlaybackStateCompat.STATE_NONE, 0L, 0f);
        mediaSession = new MediaSessionCompat(
                this,
                "Ace Stream",
                mediaButtonReceiverComponentName,
                mbrIntent);

        mediaSession.setCallback(new MediaSessionCallback(this));

        mediaSession.setPlaybackState(playbackStateBuilder.build());
        mediaSession.setActive(true);

        // Publishes the session token to the browser service framework, which allows this to
        // happen only once per service.
        setSessionToken(mediaSession.getSessionToken());
    }

    private void releaseMediaSession() {
        mediaSession.setActive(false);
        mediaSession.release();
    }

    private void updateNotification() {
        final boolean isVideo = isVideo();
        final boolean isAudio = isAudio();

        // The notification is shown only while the playlist is in audio mode. In any other mode it
        // is removed, including when there is no local player.
        if(!isAudio) {
            Logger.vv(TAG, "updateNotification: hide because not playing audio");
            hideNotification();
            return;
        }

        MediaItem currentMediaItem = playlistManager != null
                ? playlistManager.getCurrentItem()
                : null;

        // With no current item the previous notification is left untouched instead of being
        // hidden.
        if(currentMediaItem == null) {
            Logger.vv(TAG, "updateNotification: no current media");
            return;
        }

        final boolean isPlaying = isPlaying();
        final boolean isPaused = isPaused();
        MediaSessionCompat.Token token = mediaSession.getSessionToken();
        MediaControllerCompat controller = mediaSession.getController();
        MediaMetadataCompat mediaMetadata = controller.getMetadata();

        Logger.vv(TAG, "updateNotification: notify"
                + ": isForeground=" + isForeground
                + " playing=" + isPlaying
                + " paused=" + isPaused
                + " isVideo=" + isVideo
                + " isAudio=" + isAudio
        );

        try {
            // The session metadata set by render takes priority. The item's own title, artist and
            // album are used only while the session has no metadata yet.
            final String title = mediaMetadata == null
                    ? currentMediaItem.getTitle()
                    : mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);

            final String artist = mediaMetadata == null
                    ? currentMediaItem.getArtist()
                    : mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST);

            final String album = mediaMetadata == null
                    ? currentMediaItem.getAlbum()
                    : mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);

            // Tapping the notification opens VideoPlayerActivity. FLAG_IMMUTABLE is required for
            // PendingIntents on recent Android versions, and FLAG_UPDATE_CURRENT reuses the same
            // intent slot.
            PendingIntent contentIntent =
                    PendingIntent.getActivity(
                            this,
                            0,
                            new Intent(this, VideoPlayerActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );

            final Notification notification = MediaNotificationHelper.createPlaybackNotification(
                    this,
                    isVideo,
                    title,
                    artist,
                    album,
                    null,
                    isPlaying,
                    isPausable(),
                    isSeekable(),
                    getRate(),
                    false,
                    enabledActions,
                    token,
                    contentIntent
            );

            // The service leaves the foreground only when it is neither playing nor paused and has
            // not lost focus transiently. STOP_FOREGROUND_DETACH keeps the notification on screen
            // and lets the system stop the service. A paused item or a transient focus loss keeps
            // the foreground state.
            if (AndroidUtil.isLolliPopOrLater && !isPlaying && !isPaused && !audioFocusHelper.getLossTransient()) {
                if (isForeground) {
                    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
                    isForeground = false;
                }

                notify(notification);
            } else {
                if (!isForeground) {
                    // The service starts itself as a started service before promoting to the
                    // foreground, so it is not tied only to its bindings. On API 29 and above the
                    // media-playback foreground type is declared, and earlier versions pass 0.
                    ContextCompat.startForegroundService(this, new Intent(this, MediaSessionService.class));
                    int serviceType = Build.VERSION.SDK_INT < 29 ? 0 : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
                    ServiceCompat.startForeground(this, FOREGROUND_NOTIFICATION_ID, notification, serviceType);
                    isForeground = true;
                } else {
                    notify(notification);
                }

            }
        }
        catch(Exception e) {
            Logger.e(TAG, "Failed to display notification", e);
        }
    }

    private void notify(Notification notification) {
        // Updates are posted only if POST_NOTIFICATIONS is granted. The startForeground path above
        // does not go through this check.
        if(ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED) {
            NotificationManagerCompat.from(this).notify(FOREGROUND_NOTIFICATION_ID, notification);
        }
    }

    private void hideNotification() {
        // A foreground notification is removed through stopForeground, and a detached or posted
        // one is cancelled by its ID.
        if(isForeground) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            isForeground = false;
        }
        else {
            NotificationManagerCompat.from(this).cancel(FOREGROUND_NOTIFICATION_ID);
        }
    }

    public void onMediaPlayerEvent(MediaPlayer.Event event) {
        // External code forwards libVLC events here, and this is how mediaPlayerListener receives
        // them.
        mediaPlayerListener.onEvent(event);
    }

    private void updateSessionMetadata(String title, long duration) {
        // Only the title, the display title and the duration are written, and each update replaces
        // the previous metadata.
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .build();

        mediaSession.setMetadata(metadata);
    }

    /*
     * Renderer
     */
    private void render(MediaPlayerState state) {
        MediaItemState mediaItemState = state.getMediaItem();
        if(mediaItemState != null) {
            // Metadata is set only when a media item exists. Otherwise the previous title and
            // duration stay on the session.
            updateSessionMetadata(mediaItemState.getTitle(), state.getDuration());
        }

        long newActions = PLAYBACK_BASE_ACTIONS;

        // Example: a playing item with repeat off, a next item and no seeking ends up with
        // PLAY_PAUSE, PAUSE, STOP and SKIP_TO_NEXT. Any state other than playing or paused offers
        // PLAY without STOP.
        switch (state.getPlaybackState()) {
            case PlaybackStateCompat.STATE_PLAYING:
                newActions |= PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                newActions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP;
                break;
            default:
                newActions |= PlaybackStateCompat.ACTION_PLAY;
                break;
        }

        // The repeat type is passed straight to setRepeatMode, so its values must match the
        // PlaybackStateCompat repeat-mode constants. A value of 0 means no repeat.
        int repeatType = playlistManager != null
                ? playlistManager.getRepeatType()
                : 0;
        if(repeatType != 0 || state.hasNext()) {
            newActions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }

        // Skip-to-previous is offered even without a previous item when repeat is on or the item
        // is seekable.
        if(repeatType != 0 || state.hasPrev() || state.isSeekable()) {
            newActions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }

        if(state.isSeekable()) {
            newActions |= PlaybackStateCompat.ACTION_SEEK_TO;
        }

        playbackStateBuilder.setActions(newActions);
        mediaSession.setRepeatMode(repeatType);
        mediaSession.setShuffleMode(isShuffling() ? PlaybackStateCompat.SHUFFLE_MODE_ALL : PlaybackStateCompat.SHUFFLE_MODE_NONE);
        boolean isActive = state.getPlaybackState() != PlaybackStateCompat.STATE_STOPPED;
        // The builder still holds the state and position written by renderTime, so this update
        // changes only the actions.
        mediaSession.setPlaybackState(playbackStateBuilder.build());

        // Stored before updateNotification runs, so the notification buttons match the actions
        // just published.
        enabledActions = newActions;

        // The session is deactivated only when the state is STOPPED. Idle, buffering and error
        // states leave it active.
        mediaSession.setActive(isActive);

        updateNotification();
    }

    private void renderTime(LocalPlayerState state) {
        // The playback state, time and rate come from the local player on every player state
        // emission. The actions last set by render stay in the shared builder.
        playbackStateBuilder.setState(
                state.playbackState,
                state.getTime(),
                state.rate
        );
        mediaSession.setPlaybackState(playbackStateBuilder.build());
    }

    private void onNewPlaybackStarted() {
        lastPlaybackStartAt = System.currentTimeMillis();

        // AudioController is reset each time a new playback starts.
        if(audioController != null) {
            audioController.reset();
        }
    }

    /*
     * Listeners
     */
    private final MediaPlayer.EventListener mediaPlayerListener = new MediaPlayer.EventListener() {
        // Tracks the local player's recent opens and plays so that a stop arriving right after an
        // open can be retried. retryCount goes back to 0 on every Playing event.
        private int retryCount = 0;
        private long lastOpenAt = 0L;
        private long lastPlayAt = 0L;

        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.Opening:
                    lastOpenAt = System.currentTimeMillis();
                    break;
                case MediaPlayer.Event.Playing:
                    lastPlayAt = System.currentTimeMillis();
                    retryCount = 0;
                    // Playing takes audio focus and the wake lock. Paused releases only the wake
                    // lock and keeps audio focus.
                    acquireAudioFocus();
                    acquireWakeLock();
                    updateNotification();
                    break;
                case MediaPlayer.Event.Paused:
                    releaseWakeLock();
                    updateNotification();
                    break;
                case MediaPlayer.Event.ESAdded:
                case MediaPlayer.Event.ESDeleted:
                    updateNotification();
                    break;
                case MediaPlayer.Event.Stopped:

                    // Got stop event without playing since the last open or playback start:
                    // retry playback if it happened within 0.9 sec
                    long baseTime = Math.max(lastOpenAt, lastPlaybackStartAt);
                    // Example: an open at 1000 ms followed by a stop at 1500 ms with no Playing in
                    // between gives stopAge 500. That is under 900, so play(1) retries, up to
                    // three times. The same stop at 2100 ms gives stopAge 1100, and nothing is
                    // retried.
                    if(lastPlayAt < baseTime) {
                        long now = System.currentTimeMillis();
                        long stopAge = now - baseTime;
                        // This value is only logged and has no effect on whether a retry happens.
                        long demuxErrorAge = now - lastDemuxCannotPeek;

                        Logger.vv(TAG, "Got stop without play:"
                            + " stopAge=" + stopAge
                            + " demuxErrorAge=" + demuxErrorAge
                            + " retryCount=" + retryCount
                        );

                        if (stopAge < 900 && retryCount < 3) {
                            retryCount += 1;
                            play(1);
                        }
                    }
                    break;
            }
        }
    };

    private final EngineStatusListener engineStatusListener = new EngineStatusListener() {
        @Override
        public void onEngineStatus(EngineStatus status, IRemoteDevice device) {
            PlaylistManager playlistManager = getPlaylistManager();
            if(playlistManager != null) {
                MediaItem currentItem = playlistManager.getCurrentItem();
                if(currentItem != null) {
                    // The engine reports live as the integer 1, and any other value marks the
                    // current item as not live.
                    currentItem.setLive(status.isLive == 1);
                }
            }
        }

        @Override
        public boolean updatePlayerActivity() {
            // Reports player activity only while the local playlist has media, which is always
            // false without a local player.
            return hasMedia();
        }
    };

    private final BroadcastReceiver playbackActionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }

            String action = intent.getAction();
            if(action == null) {
                return;
            }

            Logger.v(TAG, "playbackActionsReceiver: action=" + action);

            // Every broadcast action targets the local player (target 1). Actions outside the five
            // constants are ignored.
            switch(action) {
                case BROADCAST_PLAY:
                    play(1);
                    break;
                case BROADCAST_PAUSE:
                    pause(1);
                    break;
                case BROADCAST_NEXT:
                    next(1);
                    break;
                case BROADCAST_PREV:
                    previous(1);
                    break;
                case BROADCAST_SWITCH_TO_AUDIO:
                    switchToAudio();
                    break;
            }
        }
    };

    private final BroadcastReceiver stopAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops the service just as the custom stop command does in onStartCommand.
            if(TextUtils.equals(intent.getAction(), "org.ixritra.action.stop_app.v2")) {
                Logger.d(TAG, "receiver: stop app");
                stopService();
            }
        }
    };

    /**
     * Binds to the service in-process and delivers the service object to the callback. The same
     * Client can call connect again only after disconnect or after the service disconnects.
     */
    public static class Client {
        public interface Callback {
            void onConnected(MediaSessionService service);
            void onDisconnected();
        }

        private final Context mContext;
        private final Callback mCallback;
        private boolean mBound = false;

        public Client(Context context, Callback callback) {
            if (context == null || callback == null)
                throw new IllegalArgumentException("Context and callback can't be null");

            mContext = context;
            mCallback = callback;
        }

        private static Intent getServiceIntent(Context context) {
            return new Intent(context, MediaSessionService.class);
        }

        public void connect() {
            if (mBound)
                throw new IllegalStateException("already connected");
            final Intent serviceIntent = getServiceIntent(mContext);
            // mBound follows bindService's result, so a failed bind leaves the client unbound and
            // lets connect be called again.
            mBound = mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }

        public void disconnect() {
            if(mBound){
                // mBound is cleared before unbinding, so a connection callback that arrives late
                // is ignored.
                mBound = false;
                mContext.unbindService(mServiceConnection);
            }
        }

        private final ServiceConnection mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (!mBound) return;  // Ignore the callback if the service was immediately disconnected
                mCallback.onConnected(getService(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing mBound here lets the client call connect again after the service
                // process goes away.
                mBound = false;
                mCallback.onDisconnected();
            }
        };
    }

    private void observePlayerController() {
        // Only exists with a local player. Each START_PLAYBACK event from the controller stamps
        // lastPlaybackStartAt and resets the audio controller.
        if(playlistManager != null) {
            disposables.add(playlistManager.getPlayer().observePlayerControllerEvents()
                .subscribe(
                    event -> {
                        if("START_PLAYBACK".equals(event.getName())) {
                            onNewPlaybackStarted();
                        }
                    },
                    this::logError
                )
            );
        }
    }
}
