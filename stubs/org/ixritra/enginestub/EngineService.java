/*
 * Stand-in for the engine app's service, which can't be had here: it runs the stand-in engine
 * server (EngineStub) on 127.0.0.1 and reports starting, connected and stopped to the clients
 * that bind it. The port is the local_engine_port setting (unset: the engine's own 6878, 0: a free port).
 */
package org.ixritra.enginestub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import org.ixritra.engine.service.v0.IIxriTraEngine;
import org.ixritra.engine.service.v0.IIxriTraEngineCallback;
import org.ixritra.sdk.controller.EngineApi;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EngineService extends Service {
    private static final String TAG = "AS/EngineStub";

    private final List<IIxriTraEngineCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private EngineStub mEngine;

    private final IIxriTraEngine.Stub mBinder = new IIxriTraEngine.Stub() {
        @Override
        public void registerCallback(IIxriTraEngineCallback callback) {
            mCallbacks.add(callback);
            if(mEngine != null) {
                callback.onConnected(mEngine.getPort(), mEngine.getAccessToken());
            }
        }

        @Override
        public void unregisterCallback(IIxriTraEngineCallback callback) {
            mCallbacks.remove(callback);
        }

        @Override
        public void startEngine() {
            if(mEngine != null) {
                return;
            }
            for(IIxriTraEngineCallback callback: mCallbacks) {
                callback.onStarting();
            }
            try {
                String port = PreferenceManager.getDefaultSharedPreferences(EngineService.this).getString("local_engine_port", null);
                mEngine = new EngineStub(new File(getFilesDir(), "engine"), port == null || port.isEmpty() ? EngineApi.DEFAULT_PORT : Integer.parseInt(port));
                mEngine.start();
            }
            catch(IOException | RuntimeException e) {
                Log.e(TAG, "failed to start the engine", e);
                mEngine = null;
                for(IIxriTraEngineCallback callback: mCallbacks) {
                    callback.onFailed();
                }
                return;
            }
            for(IIxriTraEngineCallback callback: mCallbacks) {
                callback.onConnected(mEngine.getPort(), mEngine.getAccessToken());
            }
        }

        @Override
        public void stopEngine() {
            if(mEngine != null) {
                mEngine.stop();
                mEngine = null;
                for(IIxriTraEngineCallback callback: mCallbacks) {
                    callback.onStopped();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mBinder.stopEngine();
        super.onDestroy();
    }
}
