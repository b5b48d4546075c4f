/*
 * Requests the external-storage read and write permissions that DVR uses and relays the result to
 * waiting callbacks, through one shared instance from getInstance. requestPermissions adds the
 * listener and then asks the platform through the fragment or activity with REQUEST_CODE. The host
 * has to call publishResult from its permission-result handler, which calls each waiting listener
 * once and then drops it. The static checkPermissions is true only when both permissions are
 * granted.
 */
package org.ixritra.tvapp.dvr;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.HashSet;

public final class DvrPermissions {
    /**
     * Request code that the host's permission-result handler matches to recognise this request
     * before calling publishResult.
     */
    public static final int REQUEST_CODE = 1001;
    private static volatile DvrPermissions dvrPermissions;
    private static final String[] permissions = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    /**
     * A set, so a listener subscribed twice before a result is notified only once.
     */
    private volatile HashSet<DvrPermissionCallbackListener> listeners = new HashSet<>();

    public interface DvrPermissionCallbackListener {
        void result(boolean isGranted);
    }

    public static DvrPermissions getInstance() {
        synchronized (DvrPermissions.class) {
            if (dvrPermissions == null) {
                synchronized (DvrPermissions.class) {
                    if (dvrPermissions == null) {
                        dvrPermissions = new DvrPermissions();
                    }
                }
            }
            return dvrPermissions;
        }
    }

    public static boolean checkPermissions(Context context) {
        return  ActivityCompat.checkSelfPermission(context, permissions[0]) ==
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, permissions[1]) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions(Fragment fragment, DvrPermissionCallbackListener listener) {
        // With a null fragment the method returns before subscribing, so the listener is never
        // called.
        if (fragment == null) return;
        subscribe(listener);
        fragment.requestPermissions(permissions, REQUEST_CODE);
    }

    public void requestPermissions(Activity activity, DvrPermissionCallbackListener listener) {
        if (activity == null) return;
        subscribe(listener);
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    public void publishResult(boolean isGranted) {
        // iterate over a copy, listeners are removed while notifying
        for (DvrPermissionCallbackListener listener : new HashSet<>(listeners)) {
            // Each listener is removed after its call; one subscribed during notification is not
            // in the copy and waits for the next result.
            listener.result(isGranted);
            remove(listener);
        }
    }

    private void subscribe(DvrPermissionCallbackListener listener) {
        listeners.add(listener);
    }

    private void remove(DvrPermissionCallbackListener listener) {
        listeners.remove(listener);
    }
}
