package org.ixritra.sdk.utils;

import android.util.Log;

import org.ixritra.sdk.config.DebugFlags;

/**
 * The app's log: v, d, i, w and e go to logcat; vv (extra verbose) only when
 * DebugFlags.DEBUG_ALWAYS_LOG_VERBOSE_MESSAGES is on.
 */
public class Logger {
    private static final String TAG = "AS/Logger";

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void v(String tag, String message, Throwable exception) {
        Log.v(tag, message, exception);
    }

    public static void vv(String tag, String message) {
        vv(tag, message, null);
    }

    public static void vv(String tag, String message, Throwable exception) {
        if(DebugFlags.DEBUG_ALWAYS_LOG_VERBOSE_MESSAGES) {
            Log.v(tag, message, exception);
        }
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * @param important also logged as a warning, so that it stands out in a filtered log
     */
    public static void i(String tag, String message, boolean important) {
        Log.i(tag, message);
        if(important) {
            Log.w(tag, message);
        }
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable exception) {
        Log.e(tag, message, exception);
    }

    /**
     * For Rx error consumers: subscribe(onNext, Logger::e).
     */
    public static void e(Throwable exception) {
        Log.e(TAG, "error", exception);
    }
}
