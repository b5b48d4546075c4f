/*
 * Adds PendingIntent.FLAG_IMMUTABLE to the given flags on API 23 and later, and returns the flags
 * unchanged on older releases.
 */
package org.ixritra.sdk.utils;

import android.app.PendingIntent;
import android.os.Build;

public class CompatUtils {
    public static int pendingIntentFlagsImmutable(int value) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            value |= PendingIntent.FLAG_IMMUTABLE;
        }
        return value;
    }
}
