/*
 * Keeps the DVR scheduler running inside a started foreground service. Creating the service posts
 * a notification, puts the service in the foreground when that notification exists, and runs the
 * scheduler's onAlarm; every start command runs onAlarm again. The static performStartCommand and
 * performStopCommand let any Context start or stop the service and print, rather than throw, any
 * exception. Binding is not supported.
 */
package org.ixritra.tvapp.dvr.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.TvApplication;
import org.ixritra.tvapp.dvr.DvrScheduler;

public class DvrSchedulerService extends Service {
    private static final String TAG = "AS/DvrSS";
    private DvrScheduler dvrScheduler;

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        Notification notification = createForegroundNotification();
        if (notification != null) {
            // Uses the fixed notification id 1; when no notification could be built, the scheduler
            // still starts, but without foreground status.
            startForeground(1, notification);
        }
        startDvrScheduler();
    }

    private Notification createForegroundNotification() {
        NotificationChannel channel;
        Notification.Builder builder;

        // Android O and later require a notification channel, so one is created and the builder is
        // tied to its id; older versions use the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "acetv_foreground";
            channel = new NotificationChannel(
                    channelId,
                    "Acetv",
                    NotificationManager.IMPORTANCE_HIGH
            );

            NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Without the notification service no channel can be created, so null is returned and
            // onCreate skips startForeground.
            if (service == null) {
                return null;
            }

            service.createNotificationChannel(channel);
            builder = new Notification.Builder(getApplicationContext(), channelId)
                    .setChannelId(channelId);
        }
        else {
            builder = new Notification.Builder(this);
        }

        builder.setContentText(getString(R.string.foreground_notification));
        builder.setSmallIcon(R.mipmap.ic_ixritra);
        // Turning auto-cancel off keeps a tap on the notification from dismissing it.
        builder.setAutoCancel(false);

        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    /**
     * ContextCompat starts a foreground service on Android O and later and makes a plain service
     * start on older versions.
     */
    public static void performStartCommand(Context context) {
        try {
            // As with stop, failures are only logged.
            ContextCompat.startForegroundService(context, new Intent(context, DvrSchedulerService.class));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void performStopCommand(Context context) {
        try {
            context.stopService(new Intent(TvApplication.context(), DvrSchedulerService.class));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");
        // dvrScheduler is set in onCreate, which runs before the first onStartCommand, so the
        // first start calls onAlarm from both methods.
        dvrScheduler.onAlarm();
        // START_STICKY asks the system to recreate the service after it is killed; the intent,
        // which may then be null, is never read here.
        return START_STICKY;
    }

    private void startDvrScheduler() {
        // Stored in a field so that later start commands can call the same scheduler.
        dvrScheduler = DvrScheduler.getInstance();
        dvrScheduler.onAlarm();
    }
}
