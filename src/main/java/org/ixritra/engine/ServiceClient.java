/*
 * Binds to the first installed service that answers the engine-service action, registers a
 * callback on it and asks it to start the engine. Each engine callback is re-posted to the main
 * thread. There, the connected and stopped states update EngineApi's port and token and IxriTra's
 * ready flag and events before the caller's Callback hears of them. startEngine binds, or asks the
 * bound service to start again; unbind undoes the registration and the binding.
 */
package org.ixritra.engine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import org.ixritra.engine.service.v0.IIxriTraEngine;
import org.ixritra.engine.service.v0.IIxriTraEngineCallback;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.event.EngineEvent;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.ThreadManager;

import java.util.List;

/**
 * Binds the engine's service, starts the engine and passes its states on: to the callback, to
 * EngineApi (the port and token of the running engine) and to IxriTra's engine events.
 */
public class ServiceClient {
    public static class ServiceMissingException extends Exception {
        public ServiceMissingException() {
            super("engine service is not installed");
        }
    }

    public interface Callback {
        void onStarting();
        void onUnpacking();
        void onConnected(IIxriTraEngine service);
        void onDisconnected();
        void onFailed();
        void onStopped();
        void onRestartPlayer();
        void onEPGUpdated();
        void onPlaylistUpdated();
        void onSettingsUpdated();
        void onAuthUpdated();
    }

    private final String mTag;
    private final Context mContext;
    private final Callback mCallback;
    private IIxriTraEngine mService;
    private boolean mBound;

    /**
     * onFailed only forwards to the caller; unlike the other states, it changes neither EngineApi
     * nor IxriTra's events.
     */
    private final IIxriTraEngineCallback mEngineCallback = new IIxriTraEngineCallback() {
        @Override
        public void onStarting() {
            ThreadManager.getInstance().runOnMainThread(() -> {
                IxriTra.publishEngineEvent(EngineEvent.engineStarting());
                mCallback.onStarting();
            });
        }

        @Override
        public void onUnpacking() {
            ThreadManager.getInstance().runOnMainThread(() -> {
                IxriTra.publishEngineEvent(EngineEvent.engineUnpacking());
                mCallback.onUnpacking();
            });
        }

        @Override
        public void onConnected(int httpPort, String accessToken) {
            ThreadManager.getInstance().runOnMainThread(() -> {
                Logger.v(mTag, "engine connected: port=" + httpPort);
                // The port and token are recorded before the ready flag and started event are
                // published, so listeners find EngineApi already pointing at the running engine.
                EngineApi.getInstance().setState(true, httpPort, accessToken);
                IxriTra.publishEngineReady(true);
                IxriTra.publishEngineEvent(EngineEvent.engineStarted());
                // mService is read when this runnable runs on the main thread, not when the engine
                // called back.
                mCallback.onConnected(mService);
            });
        }

        @Override
        public void onFailed() {
            ThreadManager.getInstance().runOnMainThread(mCallback::onFailed);
        }

        @Override
        public void onStopped() {
            ThreadManager.getInstance().runOnMainThread(() -> {
                // The last port is kept; only the running flag and the token are cleared.
                EngineApi.getInstance().setState(false, EngineApi.getInstance().getPort(), null);
                IxriTra.publishEngineReady(false);
                IxriTra.publishEngineEvent(EngineEvent.engineStopped());
                mCallback.onStopped();
            });
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The callback is registered before startEngine, so the engine's first states reach
            // this client.
            mService = IIxriTraEngine.Stub.asInterface(binder);
            mService.registerCallback(mEngineCallback);
            mService.startEngine();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The same not-running state is recorded as on a stop, but no stopped event is
            // published; the caller gets onDisconnected instead of onStopped.
            mService = null;
            EngineApi.getInstance().setState(false, EngineApi.getInstance().getPort(), null);
            IxriTra.publishEngineReady(false);
            mCallback.onDisconnected();
        }
    };

    /**
     * @param autoStart start the engine now; otherwise it starts on startEngine()
     */
    public ServiceClient(String tag, Context context, Callback callback, boolean autoStart) {
        mTag = "AS/ServiceClient/" + tag;
        mContext = context;
        mCallback = callback;
        if(autoStart) {
            try {
                // A missing service is only logged here; callers that call startEngine() directly
                // can catch the exception.
                startEngine();
            }
            catch(ServiceMissingException e) {
                Logger.e(mTag, "engine is not installed");
            }
        }
    }

    /**
     * The intent that binds the engine's service.
     */
    public static Intent getServiceIntent(Context context) throws ServiceMissingException {
        Intent intent = new Intent(IxriTra.ACTION_ENGINE_SERVICE);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if(services.isEmpty()) {
            throw new ServiceMissingException();
        }
        // When several services match, the first one wins; the explicit component is needed
        // because Android only binds services through explicit intents.
        return intent.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
    }

    public void startEngine() throws ServiceMissingException {
        // Once connected, the service is asked to start again instead of being bound a second
        // time.
        if(mService != null) {
            mService.startEngine();
            return;
        }
        // mBound prevents a second bind while the first is still pending. It stays false if
        // bindService returns false, so a later call tries again.
        if(!mBound) {
            mBound = mContext.bindService(getServiceIntent(mContext), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbind() {
        if(mService != null) {
            // The callback is unregistered before the reference is dropped, so the service stops
            // calling into this client.
            mService.unregisterCallback(mEngineCallback);
            mService = null;
        }
        if(mBound) {
            // mBound, not mService, decides whether to unbind, so a bind that is still waiting for
            // onServiceConnected is undone too.
            mContext.unbindService(mConnection);
            mBound = false;
        }
    }
}
