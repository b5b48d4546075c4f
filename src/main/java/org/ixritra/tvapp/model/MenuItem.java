/*
 * Holds one menu entry: an action or option code, a label, an icon given as a string or a resource
 * id, an optional channel and a badge flag. The Builder takes the code and label, collects the
 * optional fields and copies them in on build. The icon is the only field that can change after
 * that. Channel-derived getters fall back to -1 or null when no channel is set.
 */
package org.ixritra.tvapp.model;

import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.exceptions.ChannelNotParsedException;

public class MenuItem {
    /**
     * Option codes run from 101 to 107 and action codes from 0 to 10, so the two groups never
     * overlap.
     */
    public static final int OPTION_ADD_CONTENT = 101;
    public static final int OPTION_ACCOUNT = 103;
    public static final int OPTION_TV_SETTINGS = 104;
    public static final int OPTION_SEARCH_SETTINGS = 105;
    public static final int OPTION_APP_SETTINGS = 106;
    public static final int OPTION_SYNC = 107;

    public static final int ACTION_PROGRAM_GUIDE = 0;
    public static final int ACTION_CHANNEL = 1;
    public static final int ACTION_RECORD_AND_SCHEDULE = 6;
    public static final int ACTION_ADD_TO_FAVORITES = 7;
    public static final int ACTION_REMOVE_FROM_FAVORITES = 8;
    public static final int ACTION_SEARCH = 9;
    public static final int ACTION_ADD_TO_PLAYLIST = 10;

    private static final String TAG = "AS/MenuItem";

    private final int mAction;
    private final String label;
    private final boolean mShowBadge;

    private String icon;
    private String cardImage;
    private final int iconId;

    /**
     * Because it is transient, the channel is left out of default Java serialization.
     */
    private final transient Channel mChannel;

    private MenuItem(Builder builder) {
        mAction = builder.mAction;
        label = builder.mLabel;
        icon = builder.icon;
        iconId = builder.iconId;
        cardImage = builder.cardImage;
        mChannel = builder.mChannel;
        mShowBadge = builder.mShowBadge;
    }

    public int getAction() {
        return mAction;
    }

    public boolean needShowBadge() {
        return mShowBadge;
    }

    public long getChannelId() {
        // -1 equals Channel.INVALID_CHANNEL_ID.
        return mChannel == null ? -1 : mChannel.getId();
    }

    public String getInfohash() {
        // Returns null in two cases, no channel or an unparsed one, so a caller cannot tell them
        // apart by the result.
        try {
            return mChannel == null ? null : mChannel.getInfohash();
        }
        catch(ChannelNotParsedException e) {
            Logger.e(TAG, "getInfohash: got unparsed channel");
            return null;
        }
    }

    public Channel getChannel() {
        return mChannel;
    }

    public String getLabel() {
        return label;
    }

    public String getIcon() {
        return icon;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIcon(String val) {
        icon = val;
    }

    public boolean isEnabled() {
        return true;
    }

    public final static class Builder {
        private final int mAction;
        private final String mLabel;
        private String icon;
        /**
         * Stays 0 when setIconId is never called.
         */
        private int iconId;
        private String cardImage;
        private Channel mChannel;
        private boolean mShowBadge;

        /**
         * The action and label are required here; all other fields are optional.
         */
        public Builder(int action, String label) {
            mAction = action;
            mLabel = label;
        }

        public Builder setChannel(Channel val) {
            mChannel = val;
            return this;
        }

        public Builder setIcon(String val) {
            icon = val;
            return this;
        }

        public Builder setCardImage(String val) {
            cardImage = val;
            return this;
        }

        public Builder setIconId(int val) {
            iconId = val;
            return this;
        }

        public Builder setShowBadge(boolean val) {
            mShowBadge = val;
            return this;
        }

        /**
         * Each call makes a new MenuItem from the builder's current values, so one builder can
         * produce several items, and they share the same Channel reference.
         */
        public MenuItem build() {
            return new MenuItem(this);
        }
    }
}
