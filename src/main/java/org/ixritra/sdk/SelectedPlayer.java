/*
 * Identifies the player that content opens in by a type code and an id, with an optional display
 * name and notification id. Factories build it from a remote device, a resolved Android activity,
 * a notification or a stored id string. toJson and fromJson round-trip all four fields through a
 * JSON object, and fromIntentExtra reads that JSON back from an Intent extra. The ids "our" and
 * "auto" are reserved for the own and automatic players, and fromId takes any other id as an
 * Android app.
 */
package org.ixritra.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.ixritra.sdk.appnotifications.AppNotification;
import org.ixritra.sdk.interfaces.IRemoteDevice;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player that content opens in: an Android app (type 0), a remote device (1 Ace Cast,
 * 2 Chromecast), this app's own player (3) or the automatic choice (4).
 */
public class SelectedPlayer {
    public static final int TYPE_ANDROID_APP = 0;
    public static final int TYPE_ACECAST = 1;
    public static final int TYPE_CHROMECAST = 2;
    public static final int TYPE_OUR_PLAYER = 3;
    public static final int TYPE_AUTO = 4;

    public static final String EXTRA_SELECTED_PLAYER = "org.ixritra.EXTRA_SELECTED_PLAYER";

    public int type;
    public String id;
    public String name;
    public String notificationId;

    /**
     * For an app, the id is "package/class", or just the package when className is null. For
     * example, ("pkg", null) gives "pkg" and ("pkg", "Act") gives "pkg/Act". The name and
     * notification id stay null.
     */
    public SelectedPlayer(int type, String packageName, String className) {
        this.type = type;
        this.id = className == null ? packageName : packageName + "/" + className;
    }

    /**
     * Used by every factory, which passes the id already formed.
     */
    private SelectedPlayer(int type, String id, String name, String notificationId) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.notificationId = notificationId;
    }

    public static SelectedPlayer getOurPlayer() {
        // These fixed ids are what fromId matches to hand back the own and automatic players.
        return new SelectedPlayer(TYPE_OUR_PLAYER, "our", null, null);
    }

    public static SelectedPlayer getAutoPlayer() {
        return new SelectedPlayer(TYPE_AUTO, "auto", null, null);
    }

    public static SelectedPlayer fromDevice(IRemoteDevice device) {
        // The device decides between the two remote types; no other type is produced here.
        return new SelectedPlayer(device.isChromecast() ? TYPE_CHROMECAST : TYPE_ACECAST,
                device.getId(), device.getName(), null);
    }

    public static SelectedPlayer fromResolveInfo(Context context, ResolveInfo info) {
        // Uses the same "package/activity" id form as the public constructor, named with the
        // activity's label from the package manager.
        return new SelectedPlayer(TYPE_ANDROID_APP,
                info.activityInfo.packageName + "/" + info.activityInfo.name,
                String.valueOf(info.loadLabel(context.getPackageManager())), null);
    }

    /**
     * A player that a notification promotes: choosing it opens the notification's offer.
     */
    public static SelectedPlayer fromAppNotification(AppNotification notification) {
        // The id is the notification's package id alone, and the notification id makes
        // isPromotedPlayer true.
        return new SelectedPlayer(TYPE_ANDROID_APP, notification.getPackageId(),
                notification.getTitle(), notification.getId());
    }

    /**
     * @throws IllegalArgumentException for an id that names no player
     */
    public static SelectedPlayer fromId(String id) {
        // Both null and "" fail here.
        if(TextUtils.isEmpty(id)) {
            throw new IllegalArgumentException("empty player id");
        }
        if("our".equals(id)) {
            return getOurPlayer();
        }
        if("auto".equals(id)) {
            return getAutoPlayer();
        }
        // Any other non-empty id becomes an unnamed app player, so getName returns the id itself.
        return new SelectedPlayer(TYPE_ANDROID_APP, id, null, null);
    }

    public static SelectedPlayer fromIntentExtra(Intent intent) {
        try {
            // A missing extra reaches fromJson as null, and that and malformed JSON both come out
            // as IllegalArgumentException.
            return fromJson(intent.getStringExtra(EXTRA_SELECTED_PLAYER));
        }
        catch(JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static SelectedPlayer fromJson(String json) throws JSONException {
        if(json == null) {
            throw new JSONException("no player");
        }
        JSONObject root = new JSONObject(json);
        // type and id are required, since getInt and getString throw when they are absent; name
        // and notificationId fall back to null.
        return new SelectedPlayer(root.getInt("type"), root.getString("id"),
                root.optString("name", null), root.optString("notificationId", null));
    }

    public static String toJson(SelectedPlayer player) {
        // A null player gives null, so an absent choice stays absent.
        return player == null ? null : player.toJson();
    }

    public String toJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("type", type);
            root.put("id", id);
            // putOpt skips null values, so a missing name or notificationId leaves its key out,
            // and fromJson reads it back as null.
            root.putOpt("name", name);
            root.putOpt("notificationId", notificationId);
        }
        catch(JSONException e) {
            throw new IllegalStateException(e);
        }
        return root.toString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        // Falls back to the id when no label is known, as for players from fromId or the public
        // constructor.
        return name != null ? name : id;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public boolean isOurPlayer() {
        return type == TYPE_OUR_PLAYER;
    }

    public boolean isAutoPlayer() {
        return type == TYPE_AUTO;
    }

    public boolean isRemotePlayer() {
        return type == TYPE_ACECAST || type == TYPE_CHROMECAST;
    }

    public boolean isPromotedPlayer() {
        // True only for players built with a notification id, as fromAppNotification does or as
        // JSON carrying a notificationId restores.
        return notificationId != null;
    }

    @NonNull
    @Override
    public String toString() {
        return "SelectedPlayer(type=" + type + " id=" + id + ")";
    }
}
