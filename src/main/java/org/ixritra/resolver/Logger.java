/*
 * Thin static logging facade: v and e forward to android.util.Log, while both vv overloads discard
 * their message.
 */
package org.ixritra.resolver;

import android.util.Log;

public class Logger {
    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void e(String tag, String message, Throwable exception) {
        Log.e(tag, message, exception);
    }

    public static void vv(String tag, String message) {
        vv(tag, message, null);
    }

    // Extra verbose logging is disabled.
    public static void vv(String tag, String message, Throwable exc) {
    }
}
