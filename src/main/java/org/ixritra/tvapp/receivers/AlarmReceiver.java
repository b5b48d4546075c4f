/*
 * On any broadcast delivered to it, holds a partial wake lock for up to a minute and then starts
 * the DVR scheduler directly through DvrSchedulerService.performStartCommand.
 */
package org.ixritra.tvapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import org.ixritra.tvapp.dvr.services.DvrSchedulerService;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "IxriTra/AlarmR";

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        Log.i(TAG, "OnReceive");

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if(pm != null)
        {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "org.ixritra.live:BootCompleteReceiver");
            // The timed acquire releases the lock by itself after 60,000 ms, keeping the CPU awake
            // while the scheduler starts. If PowerManager is unavailable, the scheduler still
            // starts without a wake lock.
            wl.acquire(60 * 1000L /*1 minute*/);
        }

        /* Launch DvrSchedulerService directly */
        DvrSchedulerService.performStartCommand(context);
    }
}
