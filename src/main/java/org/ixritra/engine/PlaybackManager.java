/*
 * Extends the engine connection with playback as a reference-counted singleton, which Client
 * objects create on first connect and shut down when the last one disconnects. It starts engine
 * sessions for PlaybackData and keeps only the newest as current, stopping any that arrive after a
 * newer request. It stops, switches streams and seeks on that session, and tells the
 * playback-state and engine-status listeners. It also keeps the discovered remote devices and the
 * current one, published through a BehaviorSubject, and plays playlist items on a cast device.
 * Finally it reads and signs in to the engine account, whose auth data sets the auth level.
 */
package org.ixritra.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.ixritra.engine.acecast.client.IxriTraRemoteDevice;
import org.ixritra.engine.acecast.interfaces.DeviceDiscoveryListener;
import org.ixritra.engine.acecast.interfaces.IxriTraDiscoveryListener;
import org.ixritra.engine.helpers.M3uPlaylistManager;
import org.ixritra.engine.helpers.M3uPlaylistState;
import org.ixritra.engine.helpers.PlaylistItemState;
import org.ixritra.engine.model.M3uPlaylistItem;
import org.ixritra.sdk.EngineSession;
import org.ixritra.sdk.EngineSessionStartListener;
import org.ixritra.sdk.EngineStatus;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.PlaybackData;
import org.ixritra.sdk.SelectedPlayer;
import org.ixritra.sdk.StreamType;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.AndroidConfig;
import org.ixritra.sdk.controller.api.response.AuthData;
import org.ixritra.sdk.csdk.MediaInfo;
import org.ixritra.sdk.events.AppEvent;
import org.ixritra.sdk.interfaces.EngineCallbackListener;
import org.ixritra.sdk.interfaces.EngineStatusListener;
import org.ixritra.sdk.interfaces.IIxriTraManager;
import org.ixritra.sdk.interfaces.IRemoteDevice;
import org.ixritra.sdk.model.InitEngineSessionResult;
import org.ixritra.sdk.preferences.CommonPreferences;
import org.ixritra.sdk.utils.AuthUtils;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.OptionalValue;
import org.ixritra.sdk.utils.RunnableWithParams;
import org.ixritra.sdk.utils.ThreadManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * Playback through the engine: its sessions (the URL each one plays), the account's auth and
 * config, and the listeners of the engine's status. There is one while a Client is connected.
 */
public class PlaybackManager extends IxriTraManagerImpl implements IIxriTraManager, IxriTraDiscoveryListener {
    private static final String TAG = "AS/PlaybackManager";

    private static PlaybackManager sInstance;
    /**
     * The number of connected Clients, changed with sInstance under the class lock; the manager is
     * shut down when it returns to zero.
     */
    private static int sClients;

    /**
     * Each initEngineSession takes the next number (1, 2, 3 and on). mCurrentClientSessionId holds
     * the newest and starts at -1, so no session matches before the first request.
     */
    private final AtomicInteger mSessionCounter = new AtomicInteger();
    private final List<PlaybackStateCallback> mPlaybackStateCallbacks = new CopyOnWriteArrayList<>();
    private final List<EngineStatusListener> mEngineStatusListeners = new CopyOnWriteArrayList<>();
    private final List<EngineCallbackListener> mEngineCallbackListeners = new CopyOnWriteArrayList<>();
    private EngineSession mCurrentSession;
    private int mCurrentClientSessionId = -1;
    private boolean mOurPlayerActive;
    private SelectedPlayer mRemoteSelectedPlayer;
    private AndroidConfig mConfig = new AndroidConfig();
    private String mLocalPackageSku;
    private final List<DeviceDiscoveryListener> mDeviceDiscoveryListeners = new CopyOnWriteArrayList<>();
    private final Map<String, IxriTraRemoteDevice> mIxriTraRemoteDevices = new ConcurrentHashMap<>();
    private IRemoteDevice mCurrentRemoteDevice;
    /**
     * Replays the latest value to each new subscriber, starting with empty, so observers learn the
     * current device at once.
     */
    private final BehaviorSubject<OptionalValue<IRemoteDevice>> mCurrentRemoteDeviceSubject = BehaviorSubject.createDefault(OptionalValue.empty());
    private final ChromecastPlaylistManager mChromecastPlaylistManager = new ChromecastPlaylistManager();

    /**
     * Connects a user of the playback manager: it gets the manager once it exists.
     */
    public static class Client {
        public interface Callback {
            void onConnected(PlaybackManager playbackManager);
            void onDisconnected();
        }

        private final Context mContext;
        private final Callback mCallback;
        /**
         * A per-client flag, so connect and disconnect each count once, however often they are
         * called.
         */
        private boolean mConnected;

        public Client(Context context, Callback callback) {
            mContext = context;
            mCallback = callback;
        }

        public void connect() {
            if(mConnected) {
                return;
            }
            mConnected = true;
            // Creating the manager and counting the client happen under the same lock disconnect
            // takes, so the count and sInstance change together.
            synchronized(PlaybackManager.class) {
                if(sInstance == null) {
                    sInstance = new PlaybackManager(mContext);
                }
                sClients++;
            }
            // Called back later on the main thread, as a bound service is.
            PlaybackManager playbackManager = sInstance;
            ThreadManager.getInstance().postOnMainThread(() -> {
                if(mConnected) {
                    mCallback.onConnected(playbackManager);
                }
            }, 0);
        }

        public void disconnect() {
            if(!mConnected) {
                return;
            }
            mConnected = false;
            // Called synchronously before the count drops, so the manager is still live during
            // onDisconnected.
            mCallback.onDisconnected();
            synchronized(PlaybackManager.class) {
                // Example: two clients connect and the count is 2. The first disconnect leaves 1
                // and keeps the manager. The second brings it to 0, unbinds the service and clears
                // sInstance, so getInstance returns null and the next connect builds a new
                // manager.
                if(--sClients == 0 && sInstance != null) {
                    sInstance.shutdown();
                    sInstance = null;
                }
            }
        }
    }

    protected PlaybackManager(Context context) {
        super(context);
    }

    /**
     * Null while no client is connected.
     */
    public static PlaybackManager getInstance() {
        return sInstance;
    }

    /**
     * A Chromecast device plays HLS, and MP4 over HTTP.
     */
    public static boolean canPlayToChromecastDevice(String outputFormat, String mime) {
        // Example: format hls passes whatever the mime. Format http passes only with a mime
        // starting video/mp4, and with a null mime it fails.
        return "hls".equals(outputFormat) || (mime != null && mime.startsWith("video/mp4"));
    }

    // Remote devices

    /**
     * The Ace Cast receivers found so far, by id.
     */
    public Map<String, IxriTraRemoteDevice> getIxriTraRemoteDevices() {
        // The concurrent map itself, not a copy, so callers may iterate it while discovery adds
        // and removes devices.
        return mIxriTraRemoteDevices;
    }

    public List<IRemoteDevice> getConnectableDevices() {
        List<IRemoteDevice> devices = new ArrayList<>();
        // Filters by isConnectable into a new list that the caller may keep or change.
        for(IRemoteDevice device : mIxriTraRemoteDevices.values()) {
            if(device.isConnectable()) {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * An Ace Cast receiver that the discovery client found: listed, and told to the listeners.
     */
    @Override
    public void onDeviceAdded(IxriTraRemoteDevice device) {
        // Keyed by device id, so a device added again with the same id replaces the earlier entry,
        // and the listeners hear of it again.
        mIxriTraRemoteDevices.put(device.getId(), device);
        for(DeviceDiscoveryListener listener : mDeviceDiscoveryListeners) {
            listener.onDeviceAdded(device);
        }
    }

    @Override
    public void onDeviceRemoved(IxriTraRemoteDevice device) {
        mIxriTraRemoteDevices.remove(device.getId());
        for(DeviceDiscoveryListener listener : mDeviceDiscoveryListeners) {
            listener.onDeviceRemoved(device);
        }
    }

    public void addDeviceDiscoveryListener(DeviceDiscoveryListener listener) {
        mDeviceDiscoveryListeners.add(listener);
    }

    public void removeDeviceDiscoveryListener(DeviceDiscoveryListener listener) {
        mDeviceDiscoveryListeners.remove(listener);
    }

    /**
     * Tells the discovery listeners of every device known.
     */
    public void discoverDevices(boolean force) {
        Logger.v(TAG, "discoverDevices: force=" + force + " known=" + mIxriTraRemoteDevices.size());
        // Each known device is replayed to each listener as an addition, so a listener added late
        // can catch up.
        for(IRemoteDevice device : mIxriTraRemoteDevices.values()) {
            for(DeviceDiscoveryListener listener : mDeviceDiscoveryListeners) {
                listener.onDeviceAdded(device);
            }
        }
    }

    /**
     * Plays on the given device from now on (null: on this one); the previous device is let go.
     */
    public void setCurrentRemoteDevice(IRemoteDevice device, boolean connect, boolean notifyListeners) {
        // The old device is disconnected only when a different one, or null, is chosen. Passing
        // the current device again leaves it connected, and connect true then calls connect on it
        // once more.
        if(mCurrentRemoteDevice != null && mCurrentRemoteDevice != device) {
            mCurrentRemoteDevice.disconnect();
        }
        mCurrentRemoteDevice = device;
        // Subject observers always get the change, while the discovery listeners get it only when
        // notifyListeners is true.
        mCurrentRemoteDeviceSubject.onNext(OptionalValue.ofNullable(device));
        if(connect && device != null) {
            device.connect();
        }
        if(notifyListeners) {
            for(DeviceDiscoveryListener listener : mDeviceDiscoveryListeners) {
                listener.onCurrentDeviceChanged(device);
            }
        }
    }

    public Observable<OptionalValue<IRemoteDevice>> observeCurrentRemoteDevice() {
        return mCurrentRemoteDeviceSubject;
    }

    /**
     * The current remote device while it is an Ace Cast receiver.
     */
    public Observable<OptionalValue<IxriTraRemoteDevice>> observeCurrentAcecastDevice() {
        // A current IxriTraRemoteDevice passes through, and any other device or no device both
        // become empty, so subscribers can't tell those two apart.
        return mCurrentRemoteDeviceSubject.map(device -> device.orElse(null) instanceof IxriTraRemoteDevice
                ? OptionalValue.of((IxriTraRemoteDevice) device.get())
                : OptionalValue.empty());
    }

    /**
     * The in-app playlist as it plays here.
     */
    public Observable<M3uPlaylistState> observeLocalPlaylist() {
        return M3uPlaylistManager.INSTANCE.observeState();
    }

    /**
     * The in-app playlist as it plays on the current Chromecast device.
     */
    public Observable<M3uPlaylistState> observeRemotePlaylist() {
        return mChromecastPlaylistManager.mState;
    }

    public ChromecastPlaylistManager getChromecastPlaylistManager() {
        return mChromecastPlaylistManager;
    }

    /**
     * Plays the items of the in-app playlist on the current device while it is a Chromecast one.
     */
    public class ChromecastPlaylistManager {
        /**
         * Starts at position -1 with item state IDLE, so the first next() asks for index 0.
         */
        private final BehaviorSubject<M3uPlaylistState> mState = BehaviorSubject.createDefault(
                new M3uPlaylistState(false, false, -1, PlaylistItemState.IDLE));

        public void next() {
            playIndex(mState.getValue().getPosition() + 1);
        }

        public void previous() {
            // previous() from position 0 asks for -1, which playIndex rejects without changing the
            // state.
            playIndex(mState.getValue().getPosition() - 1);
        }

        public void playIndex(int position) {
            List<M3uPlaylistItem> items = M3uPlaylistManager.INSTANCE.getItemsState().getItems();
            IRemoteDevice device = mCurrentRemoteDevice;
            // Nothing plays, and the state stays as it was, when the current device is missing,
            // isChromecast() is false, or the position is outside the playlist's items.
            if(device == null || !device.isChromecast() || position < 0 || position >= items.size()) {
                Logger.v(TAG, "chromecast playlist: nothing to play at " + position);
                return;
            }
            // The item goes out as a VOD MediaInfo carrying only its URL.
            device.load(new MediaInfo(null, items.get(position).getUrl(), null, StreamType.VOD), true, null);
            // The state moves to the new position as PLAYING as soon as load is called, not when
            // the device confirms.
            mState.onNext(new M3uPlaylistState(true, true, position, PlaylistItemState.PLAYING));
        }
    }

    // Listeners

    public void addPlaybackStateCallback(PlaybackStateCallback callback) {
        mPlaybackStateCallbacks.add(callback);
    }

    public void removePlaybackStateCallback(PlaybackStateCallback callback) {
        mPlaybackStateCallbacks.remove(callback);
    }

    public void addEngineStatusListener(EngineStatusListener listener) {
        mEngineStatusListeners.add(listener);
    }

    public void removeEngineStatusListener(EngineStatusListener listener) {
        mEngineStatusListeners.remove(listener);
    }

    public void addEngineCallbackListener(EngineCallbackListener listener) {
        mEngineCallbackListeners.add(listener);
    }

    public void removeEngineCallbackListener(EngineCallbackListener listener) {
        mEngineCallbackListeners.remove(listener);
    }

    private void notifyStatus(EngineStatus status) {
        for(EngineStatusListener listener: mEngineStatusListeners) {
            // Every status listener gets the status with null as the second argument.
            listener.onEngineStatus(status, null);
        }
    }

    // Players

    public void setOurPlayerActive(boolean active) {
        mOurPlayerActive = active;
    }

    public void setRemoteSelectedPlayer(SelectedPlayer player) {
        mRemoteSelectedPlayer = player;
    }

    public boolean isBlackThemeEnabled() {
        return true;
    }

    // Sessions

    /**
     * The engine's output format for the content: the live or VOD setting, HTTP for "auto".
     */
    public String getOutputFormatForContent(String contentType, String mime, String transportType, boolean forRemoteDevice, boolean forOurPlayer) {
        // Example: content type live reads the live preference, and anything else, null included,
        // reads the VOD one. An empty value or auto then becomes http, while hls stays hls.
        String format = "live".equals(contentType)
                ? CommonPreferences.getLiveOutputFormat(mContext)
                : CommonPreferences.getVodOutputFormat(mContext);
        return TextUtils.isEmpty(format) || "auto".equals(format) ? "http" : format;
    }

    /**
     * Asks the engine for a playback session; the listener gets the session, whose playbackUrl
     * is what the player opens. Only the latest request's session becomes the current one.
     */
    public InitEngineSessionResult initEngineSession(PlaybackData data, final EngineSessionStartListener listener) {
        // The id is taken and made current before the engine check, so even a request that fails
        // at once supersedes any session still starting.
        final int clientSessionId = mSessionCounter.incrementAndGet();
        mCurrentClientSessionId = clientSessionId;
        EngineApi api = getEngineApi();
        if(api == null) {
            // With no engine the listener hears the error synchronously and no status is sent, but
            // the caller still gets a result with the new id.
            listener.onError("engine is not running");
            return new InitEngineSessionResult(clientSessionId);
        }
        notifyStatus(EngineStatus.starting());
        api.startSession(data.descriptor, data.outputFormat, data.streamIndex, new org.ixritra.sdk.controller.Callback<EngineSession>() {
            @Override
            public void onSuccess(EngineSession session) {
                session.clientSessionId = clientSessionId;
                // A session that arrives after a newer request is stopped on the engine and
                // reported to no one. Example: requests 1 and 2 both start; when session 1 arrives
                // the current id is 2, so session 1 is stopped and only session 2 reaches the
                // listener and players.
                if(clientSessionId != mCurrentClientSessionId) {
                    api.stopSession(session.playbackSessionId);
                    return;
                }
                mCurrentSession = session;
                listener.onSuccess(session);
                // Each playback-state callback gets onStart and then onPlay for the same session.
                for(PlaybackStateCallback callback: mPlaybackStateCallbacks) {
                    callback.onStart(session);
                    callback.onPlay(session);
                }
                // The status is built from dl, with the session's live flag folded to 0 or 1 and
                // the requested output format added.
                EngineStatus status = EngineStatus.fromString("dl");
                status.isLive = session.isLive != 0 ? 1 : 0;
                status.outputFormat = data.outputFormat;
                notifyStatus(status);
            }

            @Override
            public void onError(String error) {
                Logger.e(TAG, "initEngineSession: " + error);
                // On error the current session is left as it was.
                notifyStatus(EngineStatus.error(error));
                listener.onError(error);
            }
        });
        return new InitEngineSessionResult(clientSessionId);
    }

    public void stopEngineSession(boolean notifyPlayers) {
        EngineApi api = getEngineApi();
        // Without a running engine the session is not stopped on the engine side, but it is still
        // forgotten here.
        if(mCurrentSession != null && api != null) {
            api.stopSession(mCurrentSession.playbackSessionId);
        }
        mCurrentSession = null;
        if(notifyPlayers) {
            for(PlaybackStateCallback callback: mPlaybackStateCallbacks) {
                // Callbacks get onStop with null, not the session that was stopped.
                callback.onStop(null);
            }
        }
    }

    /**
     * Switches the running HLS session to another of its streams.
     */
    public void setHlsStream(int streamIndex) {
        EngineApi api = getEngineApi();
        // Does nothing when there is no current session or no running engine.
        if(mCurrentSession != null && api != null) {
            api.setHlsStream(mCurrentSession.playbackSessionId, streamIndex);
        }
    }

    /**
     * Moves a live session to a position; -1 is the live edge.
     */
    public void liveSeek(int position) {
        EngineApi api = getEngineApi();
        if(mCurrentSession != null && api != null) {
            api.liveSeek(mCurrentSession.playbackSessionId, position);
        }
    }

    // Account

    /**
     * Reads the account's state from the engine again.
     */
    public void updateAuth() {
        EngineApi api = getEngineApi();
        if(api == null) {
            return;
        }
        api.getAuthData(new org.ixritra.sdk.controller.Callback<AuthData>() {
            @Override
            public void onSuccess(AuthData result) {
                // The auth data is replaced only on success, and an app-wide REFRESH_AUTH event
                // follows so other parts can re-read it; on error the old data stays.
                mAuthData = result;
                IxriTra.publishAppEvent(AppEvent.create(AppEvent.REFRESH_AUTH));
            }

            @Override
            public void onError(String err) {
                Logger.e(TAG, "updateAuth: " + err);
            }
        });
    }

    public AuthData getAuthData() {
        return mAuthData;
    }

    public boolean hasPremium() {
        // The level comes from the stored auth data and is 0 until some has been fetched.
        return AuthUtils.hasPremiumOptions(getAuthLevel());
    }

    public boolean isUserLoggedIn() {
        return mAuthData != null && mAuthData.isSignedIn();
    }

    public boolean isUserAuthenticated() {
        return isUserLoggedIn();
    }

    /**
     * Google sign-in is a service this app can't reach.
     */
    public boolean isGoogleApiAvailable() {
        return false;
    }

    public Intent getGoogleSignInIntent(Activity activity) {
        return null;
    }

    /**
     * Signs in to the engine account; the callback gets the account, or null when sign-in fails.
     */
    public void signInIxriTra(String email, String password, boolean consent, final RunnableWithParams<AuthData> callback) {
        EngineApi api = getEngineApi();
        if(api == null) {
            // With no engine the callback runs at once with null, the same result a failed sign-in
            // gives.
            callback.run(null);
            return;
        }
        api.signIn(email, password, new org.ixritra.sdk.controller.Callback<AuthData>() {
            @Override
            public void onSuccess(AuthData result) {
                // A successful sign-in updates the stored auth data, so getAuthLevel reflects it,
                // but unlike updateAuth it publishes no REFRESH_AUTH event.
                mAuthData = result;
                callback.run(result);
            }

            @Override
            public void onError(String err) {
                Logger.e(TAG, "signInIxriTra: " + err);
                callback.run(null);
            }
        });
    }

    public AndroidConfig getConfig() {
        return mConfig;
    }

    /**
     * The package bought in this app's store, until the engine confirms it.
     */
    public void setLocalPackageInfo(String sku, long purchaseTime) {
        Logger.v(TAG, "setLocalPackageInfo: sku=" + sku + " time=" + purchaseTime);
        mLocalPackageSku = sku;
    }
}
