/*
 * On any broadcast it receives, such as boot completion, keeps the CPU awake for up to a minute
 * with a partial wake lock and starts the DVR scheduler through
 * DvrSchedulerService.performStartCommand.
 */
package org.ixritra.tvapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import org.ixritra.tvapp.dvr.services.DvrSchedulerService;

public class BootCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = "IxriTra/BootCompleteR";

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        Log.i(TAG, "OnReceive");

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if(pm != null)
        {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "org.ixritra.live:BootCompleteReceiver");
            // A timed acquire releases itself after 60 * 1000 = 60,000 ms. When getSystemService
            // returns null, the lock is skipped but the scheduler start below still runs.
            wl.acquire(60 * 1000L /*1 minute*/);
        }

        /* Launch DvrSchedulerService directly */
        DvrSchedulerService.performStartCommand(context);
    }
}
