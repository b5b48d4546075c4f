/*
 * Caches device capabilities in a process-wide singleton, read once from PackageManager and
 * TelephonyManager in the constructor. with creates the instance lazily using double-checked
 * locking on a volatile field. As a result, only the context passed to the first call is ever
 * read, until reset clears the instance. With a null context, touchscreen and phone report true,
 * while TV and picture-in-picture report false.
 */
package org.ixritra.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class DeviceFeatures {
    private final boolean mHasTsp;
    private final boolean mIsAndroidTv;
    private final boolean mHasPiP;
    private final boolean mIsPhone;
    /**
     * Fixed values that are not read from the device.
     */
    private final boolean mHasNavBar = true;
    private final boolean mHasCombBar = false;

    private static volatile DeviceFeatures sInstance;

    static public DeviceFeatures with(Context context) {
        if (sInstance == null) {
            synchronized (DeviceFeatures.class) {
                // The second null check inside the lock keeps two threads that both saw null from
                // building two instances.
                if (sInstance == null)
                    sInstance = new DeviceFeatures(context);
            }
        }
        return sInstance;
    }

    static public void reset() {
        synchronized (DeviceFeatures.class) {
            sInstance = null;
        }
    }

    private DeviceFeatures(Context context) {
        PackageManager pm = context != null ? context.getPackageManager() : null;

        // A null package manager counts as having a touchscreen.
        mHasTsp = pm == null || pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        mIsAndroidTv = pm != null && pm.hasSystemFeature("android.software.leanback");
        // && binds tighter than ||. This is true on API 27 and later when the picture-in-picture
        // feature is present, or on API 25 and later when the device is a leanback TV.
        mHasPiP = Build.VERSION.SDK_INT > Build.VERSION_CODES.O && pm != null && pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.N && mIsAndroidTv;
        TelephonyManager tm = (TelephonyManager) (context != null ? context.getSystemService(Context.TELEPHONY_SERVICE) : null);
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE, meaning no radio,
        // makes this false.
        mIsPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public boolean hasTsp() {
        return mHasTsp;
    }

    public boolean isAndroidTv() {
        return mIsAndroidTv;
    }

    public boolean hasPiP() { return mHasPiP; }

    public boolean isPhone() { return mIsPhone; }

    public boolean hasNavBar() { return mHasNavBar; }

    public boolean hasCombBar() { return mHasCombBar; }
}
