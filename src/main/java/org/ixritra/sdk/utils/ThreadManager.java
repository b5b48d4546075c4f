package org.ixritra.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the main thread or on a background pool.
 */
public class ThreadManager {
    private static ThreadManager sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mBackground = Executors.newCachedThreadPool();

    public static synchronized ThreadManager getInstance() {
        if(sInstance == null) {
            sInstance = new ThreadManager();
        }
        return sInstance;
    }

    /**
     * Runs at once when called on the main thread, else posts it there.
     */
    public void runOnMainThread(Runnable runnable) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        }
        else {
            mMainHandler.post(runnable);
        }
    }

    public void postOnMainThread(Runnable runnable, long delayMs) {
        postOnMainThread(runnable, delayMs, false);
    }

    /**
     * @param replacePending drop the earlier posts of this runnable that have not run yet
     */
    public void postOnMainThread(Runnable runnable, long delayMs, boolean replacePending) {
        if(replacePending) {
            mMainHandler.removeCallbacks(runnable);
        }
        mMainHandler.postDelayed(runnable, delayMs);
    }

    public void runBackground(Runnable runnable) {
        mBackground.execute(runnable);
    }
}
