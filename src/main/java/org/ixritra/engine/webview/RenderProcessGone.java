package org.ixritra.engine.webview;

import android.app.Activity;
import android.os.Build;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.ixritra.sdk.utils.Logger;

/**
 * Recovers an activity after its WebView renderer process is gone.
 *
 * The dead WebView is discarded and the activity is recreated so that a fresh
 * WebView is created. If the renderer dies too many times within a short period,
 * the activity is finished instead.
 */
public final class RenderProcessGone {

    private static final int RESTART_LIMIT = 3;
    private static final long RESTART_WINDOW_MS = 60 * 1000;

    // activity class name -> { restart count, time of the last reset }
    private static final Map<String, long[]> restarts = new HashMap<>();

    private RenderProcessGone() {
    }

    public static void recover(Activity activity, String tag, WebView webview, RenderProcessGoneDetail detail) {
        discard(tag, webview, detail);

        if(activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        String className = activity.getClass().getName();
        long[] entry = restarts.get(className);
        if(entry == null || now - entry[1] > RESTART_WINDOW_MS) {
            entry = new long[] { 0, now };
            restarts.put(className, entry);
        }
        entry[0]++;

        if(entry[0] > RESTART_LIMIT) {
            // the renderer keeps dying, give up
            Logger.e(tag, "WebView renderer keeps dying, closing the activity");
            activity.finish();
            return;
        }

        Logger.v(tag, "recreate the activity after the renderer is gone: attempt=" + entry[0]);
        activity.recreate();
    }

    public static void discard(String tag, WebView webview, RenderProcessGoneDetail detail) {
        boolean crashed = Build.VERSION.SDK_INT >= 26 && detail != null && detail.didCrash();
        Logger.e(tag, "WebView renderer is gone: " + (crashed ? "crashed" : "killed by the system"));

        try {
            ViewParent parent = webview.getParent();
            if(parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webview);
            }
            webview.destroy();
        }
        catch(Throwable e) {
            Logger.e(tag, "failed to discard a dead WebView: " + e.getMessage(), e);
        }
    }
}
