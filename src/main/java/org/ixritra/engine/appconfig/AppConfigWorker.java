/*
 * Schedules and runs the periodic app-config refresh with WorkManager. init enqueues, once per
 * process, a unique job that first runs after one minute and then every four hours while a network
 * is connected. Each run calls AppConfigService.update and asks WorkManager to retry when it
 * returns false.
 */
package org.ixritra.engine.appconfig;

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

public class AppConfigWorker extends Worker {
    private static final String TAG = "AS/Worker/ACW";

    private static final String WORK_NAME = "UpdateAppConfig";

    /**
     * Set before enqueueing, so a failed attempt is not repeated by later init calls in the same
     * process.
     */
    private static boolean initialized = false;

    private static final int INITIAL_DELAY_MINS = 1;

    public static void init(Context context) {
        if(!initialized) {
            initialized = true;

            try {
                enqueue(context, INITIAL_DELAY_MINS);
            }
            catch (IllegalStateException e) {
                // WorkManager.getInstance throws IllegalStateException when WorkManager has not
                // been initialized; the error is logged and scheduling is skipped.
                Logger.vv(TAG, "failed to enqueue work: " + e.getMessage());
            }
        }
    }

    public static void enqueue(Context context, int delayMins) {
        Logger.vv(TAG, "enqueue: delayMins=" + delayMins);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Runs every 4 hours. Linear backoff waits 15 minutes times the attempt count, so retries
        // come after 15, 30 and 45 minutes.
        PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(
                AppConfigWorker.class, 4, TimeUnit.HOURS
        ).setBackoffCriteria(
                BackoffPolicy.LINEAR,
                15,
                TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setInitialDelay(delayMins, TimeUnit.MINUTES)
                .build();

        // KEEP leaves already scheduled work with this name in place, so a later enqueue with a
        // different delay has no effect until that work is cancelled.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                periodicWork
        );
    }

    public AppConfigWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // Runs on WorkManager's background thread, so the blocking network call is allowed here.
        // retry() applies the backoff set in enqueue.
        return AppConfigService.getInstance().update() ? Result.success() : Result.retry();
    }
}
