/*
 * Schedules Resolver.update to run in the background through WorkManager. init enqueues the job
 * once per process, and enqueue sets up a unique periodic request that runs every four hours when
 * a network is connected, with an initial delay in minutes. Each run calls update on the Resolver
 * singleton, using the application context.
 */
package org.ixritra.resolver;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;
import org.ixritra.sdk.utils.Logger;

public class ResolverWorker extends Worker {
    private static final String TAG = "AS/Worker/R";

    private static final String WORK_NAME = "UpdateResolver";

    private static boolean initialized = false;

    public static void init(Context context) {
        if(!initialized) {
            initialized = true;
            try {
                enqueue(context, 0);
            }
            catch(IllegalStateException e) {
                Logger.vv(TAG, "failed to enqueue work: " + e.getMessage());
            }
        }
    }

    public static void enqueue(Context context, int delayMinutes) {
        Logger.vv(TAG, "enqueue: delay=" + delayMinutes);

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                ResolverWorker.class, 4, TimeUnit.HOURS)
                .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        15,
                        TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
                .build();

        WorkManager workManager = WorkManager.getInstance(context);
        // With KEEP, if work named UpdateResolver is already scheduled, this request, including
        // its delay, is dropped and the existing schedule stays.
        workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public ResolverWorker(Context context, WorkerParameters workParams) {
        super(context, workParams);
    }

    @Override
    public Result doWork() {
        Resolver.getInstance(getApplicationContext()).update();
        // Reports success whatever update returns, so a failed refresh simply waits for the next
        // period.
        return Result.success();
    }
}
