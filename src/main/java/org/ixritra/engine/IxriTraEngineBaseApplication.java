/*
 * Holds the engine side's process-wide state in one static instance: the application context, the
 * activity classes registered for web view, login and resolver screens, the notification manager
 * and an optional discovery server. Construction registers a local broadcast receiver and
 * schedules a repeating main-thread task. Both end in doMaintain, which reaches doInternalMaintain
 * only while a PlaybackManager exists. That hook is empty here and overridable, as is the
 * interval. Static helpers read sign-in and premium state from PlaybackManager and start content
 * through an intent to the app's own package.
 */
package org.ixritra.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.ixritra.engine.acecast.server.IxriTraDiscoveryServer;
import org.ixritra.engine.acecast.server.IxriTraDiscoveryServerClient;
import org.ixritra.engine.acecast.server.IxriTraDiscoveryServerListener;
import org.ixritra.engine.appnotification.AppNotificationManager;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.IxriTraSettings;
import org.ixritra.sdk.SelectedPlayer;
import org.ixritra.sdk.controller.api.TransportFileDescriptor;
import org.ixritra.sdk.utils.AuthUtils;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.ThreadManager;

import java.util.Map;

/**
 * The engine side's application singleton (not an Android Application): the activities it
 * opens, the app notifications, and the internal maintenance that runs every
 * internalMaintainInterval() and on a local "do_internal_maintain" broadcast.
 */
public class IxriTraEngineBaseApplication {
    private static final String TAG = "AS/BaseApp";

    /**
     * Assigned inside the constructor, so context() works during a subclass constructor. context()
     * and getMainWebViewActivityClass() need it set, while getInstance() simply returns null
     * before construction.
     */
    protected static IxriTraEngineBaseApplication sInstance;

    private final Context mContext;
    private final AppNotificationManager mAppNotificationManager = new AppNotificationManager();
    private Class<?> mWebViewActivityClass;
    private Class<?> mLoginActivityClass;
    private Class<?> mResolverActivityClass;
    private IxriTraDiscoveryServer mAceCastServer;

    /**
     * Runs maintenance, then re-posts itself with internalMaintainInterval(), so an overridden
     * interval applies from the next run; nothing in this class removes it.
     */
    private final Runnable mMaintainRunnable = new Runnable() {
        @Override
        public void run() {
            doMaintain("scheduled");
            ThreadManager.getInstance().postOnMainThread(this, internalMaintainInterval(), true);
        }
    };

    protected IxriTraEngineBaseApplication(Context context) {
        // The application context outlives any activity passed in, so the singleton can hold it
        // for the process's life.
        mContext = context.getApplicationContext();
        // Set at once: the subclass's constructor already asks for context().
        sInstance = this;
        // The receiver is never unregistered. It passes the reason broadcast, which is not apply,
        // so doInternalMaintain gets notifySuccess false.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                doMaintain("broadcast");
            }
        }, new IntentFilter("do_internal_maintain"));
        // The first run comes one full interval after construction, not at once.
        ThreadManager.getInstance().postOnMainThread(mMaintainRunnable, internalMaintainInterval(), true);

        // The Ace Cast receiver, when its setting is on.
        Map<String, Object> setting = IxriTraSettings.getEnableAceCastServerSetting();
        // The default is unboxed from the map, so the map must hold a Boolean there. The server is
        // created and started only when the stored value, or that default, is true.
        if(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean((String) setting.get("name"), (Boolean) setting.get("defaultValue"))) {
            mAceCastServer = new IxriTraDiscoveryServer(mContext, new IxriTraDiscoveryServerListener() {
                @Override
                public void onConnected(IxriTraDiscoveryServerClient client) {
                    Logger.v(TAG, "Ace Cast client connected: " + client.getId());
                }

                @Override
                public void onDisconnected(IxriTraDiscoveryServerClient client) {
                    Logger.v(TAG, "Ace Cast client disconnected: " + client.getId());
                }
            });
            mAceCastServer.start();
        }
    }

    /**
     * This device's Ace Cast receiver, or null when its setting is off.
     */
    public IxriTraDiscoveryServer getAceCastServer() {
        return mAceCastServer;
    }

    /**
     * Creates the singleton once, without the purchase checks that IxriTraEngineBaseApplicationPrivate
     * adds; later calls are ignored.
     */
    public static synchronized void initialize(Context context) {
        // Also does nothing once a subclass constructor has set sInstance, since the constructor
        // assigns it directly.
        if(sInstance == null) {
            sInstance = new IxriTraEngineBaseApplication(context);
        }
    }

    public static IxriTraEngineBaseApplication getInstance() {
        return sInstance;
    }

    public static Context context() {
        return sInstance.mContext;
    }

    public static boolean showTvUi() {
        return IxriTra.isAndroidTv();
    }

    /**
     * Any auth level above 0 counts as signed in; with no PlaybackManager, which means no client
     * is connected, the answer is false.
     */
    public static boolean isSignedIn() {
        PlaybackManager pm = PlaybackManager.getInstance();
        return pm != null && pm.getAuthLevel() > 0;
    }

    public static boolean hasPremium() {
        PlaybackManager pm = PlaybackManager.getInstance();
        return pm != null && AuthUtils.hasPremiumOptions(pm.getAuthLevel());
    }

    /**
     * Runs the internal maintenance now, when the engine is connected.
     */
    public static void doMaintain(String reason) {
        PlaybackManager pm = PlaybackManager.getInstance();
        Logger.v(TAG, "doMaintain: reason=" + reason + " connected=" + (pm != null));
        if(pm != null && sInstance != null) {
            // Only the reason apply asks doInternalMaintain to report success; scheduled and
            // broadcast runs stay quiet. The PlaybackManager is passed as its IxriTraManagerImpl
            // base.
            sInstance.doInternalMaintain(pm, "apply".equals(reason));
        }
    }

    /**
     * Opens the resolver, which asks where to play the content.
     */
    public static void startPlaybackByInfohash(String infohash) {
        startPlaybackByInfohash(infohash, new Bundle());
    }

    /**
     * Starts the content with no player: the start_content handler asks the resolver for one,
     * handing on the caller's extras.
     */
    public static void startPlaybackByInfohash(String infohash, Bundle extras) {
        TransportFileDescriptor descriptor = new TransportFileDescriptor.Builder().setInfohash(infohash).build();
        Intent intent = new Intent("org.ixritra.action.start_content");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limiting the intent to the app's own package keeps the start_content action from
        // resolving to another app's activity.
        intent.setPackage(IxriTra.getApplicationId());
        intent.putExtra("org.ixritra.EXTRA_TRANSPORT_DESCRIPTOR", descriptor.toJson());
        // NEW_TASK is needed because an application context, not an activity, starts it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Caller extras go in last, so one that uses the descriptor's key replaces the descriptor.
        intent.putExtras(extras);
        context().startActivity(intent);
    }

    public static Class<?> getMainWebViewActivityClass() {
        return sInstance.mWebViewActivityClass;
    }

    public Class<?> getLoginActivityClass() {
        return mLoginActivityClass;
    }

    public Class<?> getResolverActivityClass() {
        return mResolverActivityClass;
    }

    public void setWebViewActivityClass(Class<?> activityClass) {
        mWebViewActivityClass = activityClass;
    }

    public void setLoginActivityClass(Class<?> activityClass) {
        mLoginActivityClass = activityClass;
    }

    public void setResolverActivityClass(Class<?> activityClass) {
        mResolverActivityClass = activityClass;
    }

    public AppNotificationManager getAppNotificationManager() {
        return mAppNotificationManager;
    }

    public void logEvent(String name, Bundle params) {
        Logger.v(TAG, "event: " + name + " " + params);
    }

    public void logPlayRequest(SelectedPlayer player, boolean hasPremium) {
        Bundle params = new Bundle();
        params.putString("player", player.getId());
        params.putBoolean("premium", hasPremium);
        logEvent("play_request", params);
    }

    public long internalMaintainInterval() {
        // 15 minutes in milliseconds: 15 × 60 × 1000 = 900000.
        return 15L * 60L * 1000L;
    }

    /**
     * Empty here; an override receives the PlaybackManager and whether the run was an explicit
     * apply.
     */
    public void doInternalMaintain(IxriTraManagerImpl manager, boolean notifySuccess) {
    }
}
