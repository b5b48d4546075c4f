/*
 * Hosts the in-process engine as an Android service. onCreate registers the service with
 * EngineCallbacks.INSTANCE, and onDestroy detaches it. Each start command runs startEngine, which
 * builds the environment map only once, so later starts keep the first map. The package-private
 * environment() and queryCallback() give other classes in the package that map and the query
 * callback. The anonymous query callback answers from Android system services, the SDK's static
 * helpers and the application singleton. broadcastEvent wraps an engine event into an EngineEvent
 * and publishes it through the SDK.
 */
package org.ixritra.engine.inproc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;

import org.ixritra.engine.IxriTraEngineBaseApplication;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.api.event.EngineEvent;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The service of the in-process engine: it gives the embedded engine its environment, answers
 * the engine's callbacks through EngineCallbacks while it runs, and passes the engine's events
 * and RPC calls on to the app's engine events.
 */
public class EngineService extends Service {
    /**
     * Keys of the environment map that startEngine fills; each value is an absolute path.
     */
    public static final String ENV_HOME = "IXRITRA_HOME";
    public static final String ENV_APP_DIR = "APP_DIR";
    public static final String ENV_UPLOAD_DIR = "UPLOAD_DIR";

    /**
     * Null until the first startEngine call, so environment() returns null before that call.
     */
    private Map<String, String> mEnvironment;

    private final IEngineQueryCallback mQueryCallback = new IEngineQueryCallback() {
        @Override
        public String getExternalStoragePublicDirectory(String type) {
            return Environment.getExternalStoragePublicDirectory(type).getAbsolutePath();
        }

        @Override
        public String getAceCastStatus() {
            IxriTraEngineBaseApplication app = IxriTraEngineBaseApplication.getInstance();
            // Answers with the fixed JSON status only when the application singleton exists, has a
            // cast server and that server's state reports running; every other case gives null.
            return app != null && app.getAceCastServer() != null && app.getAceCastServer().getState().running
                    ? "{\"status\":\"running\"}" : null;
        }

        @Override
        public String getDisplayLanguage() {
            return IxriTra.getCurrentLanguage();
        }

        @Override
        public String getAppInfo() {
            return null;
        }

        @Override
        public int getAppVersionCodeById(String appId) {
            try {
                // Flags 0 asks for the bare package info; an app that isn't installed gives -1
                // instead of the exception.
                return getPackageManager().getPackageInfo(appId, 0).versionCode;
            }
            catch(PackageManager.NameNotFoundException e) {
                return -1;
            }
        }

        @Override
        public boolean isMobileNetwork() {
            // getActiveNetworkInfo is null when no network is active, which counts as not mobile;
            // wifi or ethernet also give false.
            NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
        }

        @Override
        public int getEngineVersionCode() {
            return IxriTra.getApplicationVersionCode();
        }

        @Override
        public String getLocale() {
            // Locale.toString joins language and country with an underscore, such as en_US.
            return Locale.getDefault().toString();
        }

        @Override
        public String signRequest(String requestHash) {
            return null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this service with the engine callbacks as soon as it is created, before any
        // start command builds the environment.
        EngineCallbacks.INSTANCE.init(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startEngine();
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until a
        // new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; clients reach the service only through start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        // Detaches from the engine callbacks before the service itself is torn down.
        EngineCallbacks.INSTANCE.detach(this);
        super.onDestroy();
    }

    /**
     * Makes the engine's environment: its home, the app's folder and the folder for uploads.
     */
    public void startEngine() {
        // The null check makes repeated start commands keep the first environment, so it is built
        // only once per service instance.
        if(mEnvironment == null) {
            Map<String, String> env = new HashMap<>();
            // HOME is "engine" under the private files dir and UPLOAD_DIR is "upload" under the
            // cache dir; the folders are only named here, not created.
            env.put(ENV_HOME, new File(getFilesDir(), "engine").getAbsolutePath());
            env.put(ENV_APP_DIR, getApplicationInfo().dataDir);
            env.put(ENV_UPLOAD_DIR, new File(getCacheDir(), "upload").getAbsolutePath());
            mEnvironment = env;
        }
    }

    Map<String, String> environment() {
        return mEnvironment;
    }

    IEngineQueryCallback queryCallback() {
        return mQueryCallback;
    }

    public void broadcastEvent(String name, String caller, String params) {
        // The three strings go unchanged into the EngineEvent.
        IxriTra.publishEngineEvent(new EngineEvent(name, caller, params));
    }
}
