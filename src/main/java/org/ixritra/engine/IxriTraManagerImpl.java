/*
 * Tracks one engine connection through a ServiceClient made on the first start. It relays start,
 * unpack, connect, failure and stop to a list of callbacks. A connected flag is set on connect and
 * cleared on failure, stop, disconnect or shutdown. The flag lets late callbacks and repeat starts
 * learn at once that the engine is up, and it gates getEngineApi. The auth level comes from auth
 * data that subclasses store, and is 0 while there is none.
 */
package org.ixritra.engine;

import android.content.Context;

import org.ixritra.engine.service.v0.IIxriTraEngine;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.AuthData;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.ThreadManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connection to the engine: starts it through its service and tells the callbacks how it
 * goes. The account's auth data decides what it may do.
 */
public class IxriTraManagerImpl {
    private static final String TAG = "AS/Manager";

    public interface Callback {
        void onEngineConnected(EngineApi engineApi);
        void onEngineFailed();
        void onEngineUnpacking();
        void onEngineStarting();
        void onEngineStopped();
    }

    protected final Context mContext;
    /**
     * Copy-on-write, so a callback may add or remove callbacks while the list is being walked.
     */
    private final List<Callback> mCallbacks = new CopyOnWriteArrayList<>();
    private ServiceClient mServiceClient;
    private boolean mConnected;
    protected AuthData mAuthData;

    private final ServiceClient.Callback mServiceCallback = new ServiceClient.Callback() {
        @Override public void onStarting() { for(Callback cb: mCallbacks) cb.onEngineStarting(); }
        @Override public void onUnpacking() { for(Callback cb: mCallbacks) cb.onEngineUnpacking(); }
        @Override public void onConnected(IIxriTraEngine service) {
            mConnected = true;
            for(Callback cb: mCallbacks) cb.onEngineConnected(EngineApi.getInstance());
        }
        // A disconnect reaches the callbacks exactly as a stop does, clearing the connected flag.
        @Override public void onDisconnected() { onStopped(); }
        @Override public void onFailed() {
            mConnected = false;
            for(Callback cb: mCallbacks) cb.onEngineFailed();
        }
        @Override public void onStopped() {
            mConnected = false;
            for(Callback cb: mCallbacks) cb.onEngineStopped();
        }
        @Override public void onRestartPlayer() {}
        @Override public void onEPGUpdated() {}
        @Override public void onPlaylistUpdated() {}
        @Override public void onSettingsUpdated() {}
        @Override public void onAuthUpdated() {}
    };

    protected IxriTraManagerImpl(Context context) {
        mContext = context.getApplicationContext();
    }

    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
        // A callback added while connected hears onEngineConnected at once, on the caller's
        // thread, without waiting for the next state change.
        if(mConnected) {
            callback.onEngineConnected(EngineApi.getInstance());
        }
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Starts the engine; when it already runs, the callbacks hear next that it is connected.
     */
    public void startEngine() {
        if(mConnected) {
            // Posted rather than called inline, so callers hear it after startEngine returns.
            // Every registered callback hears it again, not just new ones.
            ThreadManager.getInstance().postOnMainThread(() -> {
                for(Callback cb: mCallbacks) cb.onEngineConnected(EngineApi.getInstance());
            }, 0);
            return;
        }
        if(mServiceClient == null) {
            mServiceClient = new ServiceClient("manager", mContext, mServiceCallback, false);
        }
        try {
            mServiceClient.startEngine();
        }
        catch(ServiceClient.ServiceMissingException e) {
            Logger.e(TAG, "startEngine: " + e.getMessage());
            // A missing service takes the same failure path a service failure does, clearing the
            // flag and telling every callback.
            mServiceCallback.onFailed();
        }
    }

    /**
     * Callbacks are not told of this shutdown; a later startEngine builds a new ServiceClient.
     */
    protected void shutdown() {
        if(mServiceClient != null) {
            mServiceClient.unbind();
            mServiceClient = null;
        }
        mConnected = false;
    }

    /**
     * The engine's API while the engine runs, else null.
     */
    public EngineApi getEngineApi() {
        return mConnected ? EngineApi.getInstance() : null;
    }

    public int getAuthLevel() {
        return mAuthData != null ? mAuthData.auth_level : 0;
    }
}
