/*
 * Runs MaintainRunnable in the background through WorkManager every four hours, whenever a network
 * is connected. init enqueues the unique periodic work once per process, with no initial delay.
 * The KEEP policy leaves an already scheduled "Maintain" work untouched, so repeated enqueue calls
 * across launches do not reset its timing. Each run executes the runnable on the worker thread and
 * then reports success.
 */
package org.ixritra.engine.workers;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.ixritra.engine.maintain.MaintainRunnable;
import org.ixritra.sdk.utils.Logger;

public class MaintainWorker extends Worker {
    private static final String TAG = "AS/Worker/M";
    private static final String WORK_NAME = "Maintain";

    /**
     * A process-wide flag: it is set before enqueuing, so even a failed attempt is not repeated in
     * the same process.
     */
    private static boolean initialized = false;

    public static void init(final Context context) {
        if (!initialized) {
            initialized = true;

            try {
                MaintainWorker.enqueue(context, 0);
            }
            catch (IllegalStateException e) {
                Logger.vv(TAG, "failed to enqueue work: " + e.getMessage());
            }
        }
    }

    public static void enqueue(Context context, int delay) {
        Logger.vv(TAG, "enqueue: delay=" + delay);

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest
                        .Builder(MaintainWorker.class, 4, TimeUnit.HOURS)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.MINUTES)
                        .setConstraints(constraints)
                        .setInitialDelay(delay, TimeUnit.MINUTES)
                        .build();

        WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork(
                        WORK_NAME,
                        ExistingPeriodicWorkPolicy.KEEP,
                        workRequest);
    }

    public MaintainWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        MaintainRunnable runnable = new MaintainRunnable(getApplicationContext(), null, null, null);
        runnable.run();
        // Reports success after run returns; whatever the runnable did is not passed on to
        // WorkManager.
        return ListenableWorker.Result.success();
    }
}
