/*
 * Handles notification action intents by reading the intent's action and notification id, doing
 * the matching work, then finishing the activity. Every recognised action cancels the notification
 * by id. App-update actions forward an update signal to the main activity or record a snooze. Info
 * and maintenance actions decode JSON extras into notification objects and hand them to their
 * managers. A missing intent or action ends the activity at once.
 */
package org.ixritra.engine.notification;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import org.ixritra.engine.IxriTraEngineBaseApplication;
import org.ixritra.engine.BaseActivity;
import org.ixritra.engine.helpers.IntentHelper;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.utils.android.SnoozeManager;

public class NotificationReceiverActivity extends BaseActivity {

    private final static String TAG = "AS/NRA";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String action = intent.getAction();
        if(action == null) {
            finish();
            return;
        }

        // When the extra is absent the id is -1, and that value is still passed to cancel and to
        // the snooze manager.
        int id = intent.getIntExtra("android.intent.extra.NOTIFICATION_ID", -1);

        Log.d(TAG, "got msg: id=" + id + " action=" + action);

        NotificationManagerCompat nm = NotificationManagerCompat.from(this);

        switch (action) {
            case "app_update_install":
                nm.cancel(id);
                IntentHelper.notifyMainActivity(this, "org.ixritra.got_self_update");
                break;
            case "app_update_snooze":
                // The snooze is recorded under the id before the notification is cancelled.
                snoozeNotification(id);
                nm.cancel(id);
                break;
            case "org.ixritra.ACTION_INFO_NOTIFICATION_SNOOZE":
            // Both info actions share the cancel and decode steps; the check below picks running
            // or snoozing the decoded notification.
            case "org.ixritra.ACTION_INFO_NOTIFICATION_SHOW": {
                nm.cancel(id);
                String data = intent.getStringExtra("org.ixritra.EXTRA_INFO_NOTIFICATION_DATA");
                if(data == null) {
                    Logger.e(TAG, "missing info notification data");
                    // Breaking here skips to finish, so the notification is already cancelled but
                    // no manager is called.
                    break;
                }
                InfoNotificationManager manager = InfoNotificationManager.from(this);
                InfoNotification notification = InfoNotification.fromJson(data);
                if (TextUtils.equals(action, "org.ixritra.ACTION_INFO_NOTIFICATION_SHOW")) {
                    manager.run(notification);
                }
                else if (TextUtils.equals(action, "org.ixritra.ACTION_INFO_NOTIFICATION_SNOOZE")) {
                    manager.snooze(notification);
                }
                break;
            }
            case "org.ixritra.ACTION_NOTIFICATION_MAINTAIN_APPLY":
                nm.cancel(id);
                IxriTraEngineBaseApplication.doMaintain("apply");
                break;
            case "org.ixritra.ACTION_NOTIFICATION_MAINTAIN_SNOOZE": {
                nm.cancel(id);
                String data = intent.getStringExtra("org.ixritra.EXTRA_PENDING_NOTIFICATION_DATA");
                if(data == null) {
                    Logger.e(TAG, "missing notification data");
                    break;
                }
                PendingNotification notification = PendingNotification.fromJson(data);
                PendingNotificationManager manager = PendingNotificationManager.from(this);
                manager.snooze(notification);
                break;
            }
        }

        // Also reached for unrecognised actions, which cancel nothing.
        finish();
	}

    /**
     * Keys the snooze only by the notification id.
     */
    private void snoozeNotification(int id) {
        SnoozeManager snoozeManager = SnoozeManager.from(this);
        snoozeManager.snooze(id);
    }
}
