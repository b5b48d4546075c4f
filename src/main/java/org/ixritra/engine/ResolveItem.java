/*
 * Describes one entry a chooser can show: an installed activity, a remote device, the app's own
 * player, a tagged button or a promoted app notification. Each constructor or factory fixes the
 * numeric type and fills only the fields that type uses, leaving the rest null. Callers branch on
 * getType() to know which getters hold data. The label, subtitle and allow flag can still change
 * after creation.
 */
package org.ixritra.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.res.ResourcesCompat;

import org.ixritra.sdk.appnotifications.AppNotification;
import org.ixritra.sdk.interfaces.IRemoteDevice;

/**
 * One row of the resolver's lists. Types: 0 installed app, 1 remote device, 2 Ace Cast device,
 * 3 the app's own player, 4 button (told apart by its tag), 5 app notification (a promoted player).
 */
public class ResolveItem {
    private final int mType;
    private String mLabel;
    private String mSubtitle;
    private Drawable mIconDrawable;
    /**
     * Only app-notification items carry an icon URL, and their drawable stays null, so callers
     * must load the icon from this URL themselves.
     */
    private String mIconUrl;
    private String mPackageName;
    /**
     * For installed apps, this is the activity to launch, which may differ from the one that
     * resolved.
     */
    private String mClassName;
    private String mTag;
    private Bundle mValue;
    private IRemoteDevice mRemoteDevice;
    private AppNotification mAppNotification;
    /**
     * False unless setAllowIxriTraApp changes it; no constructor or factory sets it.
     */
    private boolean mAllowIxriTraApp;

    private ResolveItem(int type, String label) {
        mType = type;
        mLabel = label;
    }

    public ResolveItem(Context context, boolean useDarkIcons, ResolveInfo info) {
        // A null className makes the item launch the activity that resolved.
        this(context, useDarkIcons, info, null);
    }

    /**
     * An installed app; its own label and icon, started through the given activity class.
     */
    public ResolveItem(Context context, boolean useDarkIcons, ResolveInfo info, String className) {
        // Starts as type 0 with a null label, which the package manager's label then replaces.
        this(0, null);
        PackageManager pm = context.getPackageManager();
        mLabel = String.valueOf(info.loadLabel(pm));
        mIconDrawable = info.loadIcon(pm);
        mPackageName = info.activityInfo.packageName;
        // A given className overrides the resolved activity name; null keeps
        // info.activityInfo.name.
        mClassName = className != null ? className : info.activityInfo.name;
    }

    /**
     * A remote device; one that needs premium says so, since the resolver then offers it free.
     */
    public ResolveItem(Context context, boolean useDarkIcons, IRemoteDevice device, boolean showFree) {
        // isAceCast() picks type 2; any other device is type 1. The device's name becomes the
        // label.
        this(device.isAceCast() ? 2 : 1, device.getName());
        mRemoteDevice = device;
        mIconDrawable = ResourcesCompat.getDrawable(context.getResources(),
                device.isAceCast() ? R.drawable.acecast_24dp : R.drawable.ic_personal_video_white_24dp,
                context.getTheme());
        // The subtitle is set only when showFree and isAceCast() both hold; otherwise it stays
        // null.
        if(showFree && device.isAceCast()) {
            mSubtitle = context.getString(R.string.for_free);
        }
    }

    public static ResolveItem createButton(Context context, String tag, Bundle value, String label, Drawable icon) {
        // All buttons share type 4, so the tag is what tells one from another, and the value
        // bundle travels with it for the caller.
        ResolveItem item = new ResolveItem(4, label);
        item.mTag = tag;
        item.mValue = value;
        item.mIconDrawable = icon;
        return item;
    }

    public static ResolveItem getOurPlayer(Context context, String label) {
        // A null label falls back to the app_name string.
        ResolveItem item = new ResolveItem(3, label != null ? label : context.getString(R.string.app_name));
        item.mIconDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.baseline_play_arrow_24, context.getTheme());
        return item;
    }

    public static ResolveItem fromAppNotification(Context context, AppNotification notification) {
        ResolveItem item = new ResolveItem(5, notification.getTitle());
        item.mAppNotification = notification;
        item.mIconUrl = notification.getIcon();
        // Taking the package from the notification means getPackageName returns a value for type 5
        // as well as for type 0.
        item.mPackageName = notification.getPackageId();
        return item;
    }

    public int getType() {
        return mType;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public Drawable getIconDrawable() {
        return mIconDrawable;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getClassName() {
        return mClassName;
    }

    public String getTag() {
        return mTag;
    }

    public Bundle getValue() {
        return mValue;
    }

    public IRemoteDevice getRemoteDevice() {
        return mRemoteDevice;
    }

    public AppNotification getAppNotification() {
        return mAppNotification;
    }

    public boolean getAllowIxriTraApp() {
        return mAllowIxriTraApp;
    }

    public void setAllowIxriTraApp(boolean allow) {
        mAllowIxriTraApp = allow;
    }
}
