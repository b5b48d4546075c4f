/*
 * Drives scheduled recordings from an in-memory map of schedule items loaded from the database.
 * While any item starts within 15 minutes, a single-thread executor runs a check every 2 seconds
 * under a partial wake lock, and each check moves items through their recording states by calling
 * DvrRecorder. When no item is that close, it sets an exact wake-up alarm 10 minutes before the
 * closest schedule, then stops the executor, releases the wake lock and stops the service. onAlarm
 * starts polling again. Data change notices update the map, flag the running check to abort and
 * start the service.
 */
package org.ixritra.tvapp.dvr;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.ixritra.sdk.utils.CompatUtils;
import org.ixritra.tvapp.TvApplication;
import org.ixritra.tvapp.dvr.items.ScheduleSimpleItem;
import org.ixritra.tvapp.dvr.services.DvrSchedulerService;
import org.ixritra.tvapp.receivers.AlarmReceiver;

/**
 * Should run as long as we have planned dvr records
 * Should run one instance.
 */
public final class DvrScheduler {

    private final static String TAG = "IxriTra/DvrS";
    /**
     * A fixed request code, so the PendingIntent built to set the alarm matches the one built to
     * cancel it.
     */
    private final static int requestCode = 1;

    private static volatile DvrScheduler dvrScheduler;
    private final AlarmManager alarmManager;
    private ScheduledThreadPoolExecutor stpe;
    private DvrRecorder dvrRecorder;

    /**
     * When true, insert notices are dropped in notifyItemChanged, while updates and deletes still
     * apply.
     */
    private volatile boolean ignoreInserts;
    /**
     * Set by every data change. The next check sees it, clears it and abandons that pass so it
     * does not act on the old item list.
     */
    private volatile boolean isChanged;

    /**
     * Schedule items keyed by the string form of their URI, so a later notice for the same URI
     * replaces the entry.
     */
    private volatile HashMap<String, ScheduleSimpleItem> scheduledItems = new HashMap<>();
    private PowerManager pm;
    private PowerManager.WakeLock wl;
    /**
     * Seconds between executor checks.
     */
    private static final int TIME_BETWEEN_ITERATIONS = 2;

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Exceptions are caught here because a periodic task that throws is never run again by
            // the executor.
            try {
                checkSchedule();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private DvrScheduler() {
        // Loads the items and starts the service as soon as the singleton is created.
        notifyDataChanged();
        alarmManager = (AlarmManager) TvApplication.context().getSystemService(Context.ALARM_SERVICE);
        pm = (PowerManager) TvApplication.context().getSystemService(Context.POWER_SERVICE);
    }

    private void startJobSchedulerAndCancelAlarm() {
        Log.v(TAG, "startJobSchedulerAndCancelAlarm");
        turnWakeLockIn();
        // Only one executor is ever made, so repeated calls while polling only renew the wake lock
        // and cancel the alarm. The first check runs at once, then every 2 seconds.
        if (stpe == null) {
            stpe = new ScheduledThreadPoolExecutor(1);
            stpe.scheduleAtFixedRate(runnable, 0, TIME_BETWEEN_ITERATIONS, TimeUnit.SECONDS);
        }
        // Polling now covers the closest schedule, so the pending wake-up alarm is dropped.
        cancelAlarm();
    }

    private void startFromService() {
        DvrSchedulerService.performStartCommand(TvApplication.context());
    }

    private void stopJobSchedulerAndSetAlarm() {
        Log.v(TAG, "stopJobSchedulerAndSetAlarm");
        boolean created = setAlarmOnTheClosestSchedule();
        // If the closest schedule is too near for an alarm, polling keeps running instead of
        // stopping.
        if(!created) return;
        if(stpe != null)
            stpe.shutdown();
        stpe = null;
        turnWakeLockOff();
        DvrSchedulerService.performStopCommand(TvApplication.context());
    }


    public static DvrScheduler getInstance() {
        if (dvrScheduler == null) {
            synchronized (DvrScheduler.class) {
                if (dvrScheduler == null)
                    dvrScheduler = new DvrScheduler();
            }
        }
        return dvrScheduler;
    }

    /**
     * Runs on the executor thread. It shares the object lock with the notify methods, so the map
     * cannot change during a pass.
     */
    private synchronized void checkSchedule() {
        Log.v(TAG, "checkSchedule");
        if (dvrRecorder == null)
            dvrRecorder = DvrRecorder.getInstance();

        boolean itemsExists = false;
        Iterator<Map.Entry<String, ScheduleSimpleItem>> entries = new HashMap<>(scheduledItems).entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, ScheduleSimpleItem> entry = entries.next();
            // After a change, this pass returns before reaching the stop step below, and the next
            // tick works with the new items.
            if (isChanged) {
                isChanged = false;
                return;
            }
            ScheduleSimpleItem item = entry.getValue();
            long currentTime = System.currentTimeMillis();
            // Any item starting within 15 minutes, or already started, keeps polling alive. An
            // item starting in 20 minutes does not, so if it is the only one the pass ends by
            // setting the alarm.
            if(item.getStartRecordTimeMillis() - currentTime <= TimeUnit.MINUTES.toMillis(15))
                itemsExists = true;
            int generalState = item.getState();
            Uri itemUri = item.getUri();
            switch (generalState) {
                // An item past its end is dropped. One 30 seconds or less from its start is tuned.
                case 0: // scheduled
                    if (currentTime > item.getEndRecordTimeMillis()) {
                        dvrRecorder.removeSchedule(item.getUri());
                    } else if( item.getStartRecordTimeMillis() - currentTime <= TimeUnit.SECONDS.toMillis(30)) {
                        dvrRecorder.tune(itemUri);
                    }
                    break;
                // If the end has passed the tuner is released, otherwise recording starts once the
                // start time is reached.
                case 1: // tuned
                    if (currentTime > item.getEndRecordTimeMillis()) {
                        dvrRecorder.release(item.getUri());
                    } else if (currentTime >= item.getStartRecordTimeMillis()) {
                        dvrRecorder.startRecording(itemUri);
                    }
                    break;
                // Recording stops at the end time. Before that, each tick confirms the started
                // state.
                case 2: // recording
                    if (currentTime >= item.getEndRecordTimeMillis())
                        dvrRecorder.stopRecording(itemUri);
                    else if (currentTime >= item.getStartRecordTimeMillis())
                        dvrRecorder.confirmStartedState(itemUri);
                    break;
                // State 3 items are removed outright. States not listed here are left untouched.
                case 3:
                    dvrRecorder.removeSchedule(itemUri);
                    break;
            }
        }
        // An empty map also ends here, so having nothing to record stops polling.
        if(!itemsExists)
            stopJobSchedulerAndSetAlarm();
    }

    public void setDvrRecorder(DvrRecorder dvrRecorder) {
        this.dvrRecorder = dvrRecorder;
    }

    //reloads all scheduled items from the database
    public synchronized void notifyDataChanged() {
        // Replaces the whole map, then flags the change and starts the service, as
        // notifyItemChanged does.
        scheduledItems.clear();
        scheduledItems.putAll(DvrDbHelper.getScheduledItemsSimple());
        isChanged = true;
        startFromService();
    }

    public synchronized void notifyItemChanged(Uri uri, int operation) {
        // Code 3 removes the item by URI without reading the database. Code 1 is handled unless
        // ignoreInserts is on, code 2 always is, and other codes are ignored.
        switch (operation) {
            case 3: // delete
                scheduledItems.remove(uri.toString());
                isChanged = true;
                startFromService();
                return;
            case 1: // insert
                if(ignoreInserts)
                    return;
                break;
            case 2: // update
                break;
            default:
                return;
        }
        // Insert and update both reread the item. A null result leaves the map and the flag
        // untouched.
        ScheduleSimpleItem item = DvrDbHelper.getScheduleItemSimple(uri);
        if(item == null)
            return;
        // An item marked as a removed episode is dropped from the map rather than stored.
        if(item.isRemovedEpisode())
            scheduledItems.remove(item.getStringUri());
        else scheduledItems.put(item.getStringUri(), item);
        isChanged = true;
        startFromService();
    }


    public synchronized void setIgnoreInserts(boolean ignoreInserts) {
        this.ignoreInserts = ignoreInserts;
    }



    //return false if alarm was not created (the closest schedule starts too soon)
    private boolean setAlarmOnTheClosestSchedule() {
        Log.v(TAG, "setAlarmOnTheClosestSchedule");
        long dateNow = System.currentTimeMillis();
        // The closest schedule comes from the database, not from the in-memory map.
        ScheduleSimpleItem scheduleSimpleItem = DvrDbHelper.getClosestSchedule();
        if(scheduleSimpleItem == null) {
            Log.v(TAG, "setAlarmOnTheClosestSchedule: no closest schedule");
            // Having no schedule counts as success, so polling stops with no alarm set.
            return true;
        }
        long timeStartRecord = scheduleSimpleItem.getStartRecordTimeMillis();
        Log.v(TAG, "setAlarmOnTheClosestSchedule: got closest schedule: channel_id=" + scheduleSimpleItem.getChannelId()
                + " title=" + scheduleSimpleItem.getTitle() + " start=" + scheduleSimpleItem.getStartRecordTimeMillis());
        // The alarm is set only when the start is more than 10 minutes and 1 second away. A start
        // 12 minutes away gives an alarm in 2 minutes, while a start 5 minutes away returns false.
        if(dateNow < timeStartRecord - TimeUnit.MINUTES.toMillis(10) - TimeUnit.SECONDS.toMillis(1)) {
            //wake up 10 minutes before the recording starts
            setAlarm(timeStartRecord - TimeUnit.MINUTES.toMillis(10));
            return true;
        }
        return false;
    }

    private void setAlarm(long timeInMillis) {
        Log.v(TAG, "setAlarm: time=" + timeInMillis);
        if(alarmManager == null) return;
        // RTC_WAKEUP fires at wall-clock time and wakes the device.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, createPendingIntent());
    }

    private void cancelAlarm() {
        Log.v(TAG, "cancelAlarm");
        if(alarmManager == null) return;
        alarmManager.cancel(createPendingIntent());
    }

    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(TvApplication.context(), AlarmReceiver.class);
        // The same context, request code and intent are used on every call, so cancel matches the
        // alarm set earlier.
        return PendingIntent.getBroadcast(
                TvApplication.context(),
                requestCode,
                intent,
                CompatUtils.pendingIntentFlagsImmutable(0));
    }

    public void onAlarm() {
        Log.v(TAG, "onAlarm");
        startJobSchedulerAndCancelAlarm();
    }

    private void turnWakeLockIn() {
        Log.v(TAG, "turnWakeLockIn");
        if(pm == null) return;
        // A new lock is acquired only when none is held. It has no timeout and stays held until
        // turnWakeLockOff.
        if(this.wl == null || !this.wl.isHeld()) {
            if(pm != null) {
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "org.ixritra.live:DvrScheduler");
                wl.acquire();
            }
        }
    }

    private void turnWakeLockOff() {
        Log.v(TAG, "turnWakeLockOff");
        if(this.wl != null && this.wl.isHeld())
            this.wl.release();
        // Cleared so the next turnWakeLockIn makes a fresh lock.
        this.wl = null;
    }
}
