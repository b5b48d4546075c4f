/*
 * Checks and requests Android runtime permissions for recording audio and posting notifications,
 * branching on the device API level. Every method is static and keeps no state. A record-audio
 * request issued here reports its outcome through the activity's permission callback, tagged with
 * the given request code.
 */
package org.ixritra.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

public class PermissionUtils {
    public static boolean canRecordAudio(Context context) {
        // Before API 23, permissions are granted at install time, so recording is reported as
        // allowed without any check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        if (isPermissionGranted(context, Manifest.permission.RECORD_AUDIO))
            return true;

        return false;
    }

    public static boolean requestRecordAudioPermissions(Activity activity, int requestCode) {
        // Returns true only when a request was actually sent. On older devices it returns false
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isPermissionGranted(Context context, String permissionName) {
        return ActivityCompat.checkSelfPermission(
                context,
                permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public static boolean areNotificationsAllowed(Context context, String channelId) {
        // The notification permission exists only from API 33, so older devices go straight to the
        // app-wide enabled check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !isPermissionGranted(context, Manifest.permission.POST_NOTIFICATIONS)) {
            // permission not granted
            return false;
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        if(!notificationManagerCompat.areNotificationsEnabled()) {
            // notifications disabled at all
            return false;
        }

        if(channelId == null) {
            // notifications allowed and we didn't ask about any specific channel
            return true;
        }

        // check whether we can post to the specified channel
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26. A channel set to IMPORTANCE_NONE stays blocked even
            // when app notifications are on.
            NotificationChannel channel = notificationManagerCompat.getNotificationChannel(channelId);
            if(channel != null) {
                // For Android >=8.0 requests the importance of a given notification channel.
                return channel.getImportance() != NotificationManagerCompat.IMPORTANCE_NONE;
            }
            else {
                // Notifications are enabled, so a missing channel is treated as allowed.
                return true;
            }
        }
        else {
            return true;
        }
    }

    public static boolean hasStorageAccess() {
        return true;
    }
}
