/*
 * NotificationReceiverActivity handles the actions of the app's notifications. It reads the
 * notification id and optional JSON data from its intent, acts on the action, cancels the
 * notification and finishes inside onCreate. receive does the checks every case shares: it posts
 * the notification first, then asserts that it was cancelled and that the activity is finishing.
 * Each test then checks the action's own effect through a local broadcast, a started activity or
 * SnoozeManager.
 */
package org.ixritra.engine.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.ixritra.utils.android.SnoozeManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Posts notification id, then opens the receiver with the intent its action carries.
     */
    private NotificationReceiverActivity receive(int id, String action, String dataExtra, String data) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A blank Notification is enough, since only its id matters for the cancel check.
        nm.notify(id, new Notification());
        Intent intent = new Intent(app, NotificationReceiverActivity.class).setAction(action)
                .putExtra("android.intent.extra.NOTIFICATION_ID", id);
        if(dataExtra != null) {
            intent.putExtra(dataExtra, data);
        }
        // Only create() is run, which is why the activity must already be finishing when it
        // returns.
        NotificationReceiverActivity activity = Robolectric.buildActivity(NotificationReceiverActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        // The shadow counts active notifications; zero means the id posted above was cancelled.
        assertEquals(0, shadowOf(nm).size());
        return activity;
    }

    @Test
    public void theUpdateIsInstalledOrSnoozed() {
        // A one-element array, because the anonymous receiver can only capture effectively final
        // locals.
        boolean[] told = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told[0] = true;
            }
        }, new IntentFilter("org.ixritra.got_self_update"));
        receive(1, "app_update_install", null, null);
        // Local broadcasts are delivered on the main looper, so it is idled before the flag is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(told[0]);

        receive(2, "app_update_snooze", null, null);
        // Snoozing records the notification's id with SnoozeManager.
        assertTrue(SnoozeManager.from(app).isSnoozed(2));
    }

    @Test
    public void anInfoNotificationIsShownOrSnoozed() {
        String data = "{\"id\":5,\"title\":\"News\",\"url\":\"http://127.0.0.1:1/news\"}";
        NotificationReceiverActivity activity = receive(5, "org.ixritra.ACTION_INFO_NOTIFICATION_SHOW", "org.ixritra.EXTRA_INFO_NOTIFICATION_DATA", data);
        // Showing an info notification opens the URL taken from its JSON data.
        assertEquals("http://127.0.0.1:1/news", shadowOf(activity).getNextStartedActivity().getDataString());

        receive(5, "org.ixritra.ACTION_INFO_NOTIFICATION_SNOOZE", "org.ixritra.EXTRA_INFO_NOTIFICATION_DATA", data);
        assertTrue(SnoozeManager.from(app).isSnoozed(5));
    }

    @Test
    public void maintainIsAppliedOrSnoozed() {
        // Applying maintenance is checked only by receive's shared assertions.
        receive(8, "org.ixritra.ACTION_NOTIFICATION_MAINTAIN_APPLY", null, null);

        receive(9, "org.ixritra.ACTION_NOTIFICATION_MAINTAIN_SNOOZE", "org.ixritra.EXTRA_PENDING_NOTIFICATION_DATA", "{\"id\":9}");
        assertTrue(SnoozeManager.from(app).isSnoozed(9));
    }
}
