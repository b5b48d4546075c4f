/*
 * Keeps two lists, each capped at 11 and ordered oldest first. Recent channels come from the
 * database, are matched by id and are saved through LegacyPreferences. Last-searched channels are
 * not from the database, are matched by infohash and live only in memory. The recent list starts
 * empty and is filled by mUpdateDataTask, which data-manager events and addRecentChannel post to
 * the main thread; mLoaded records the first successful load. Both readers leave out the tuner's
 * current channel.
 */
package org.ixritra.tvapp.main;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.utils.DeviceFeatures;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.MiscUtils;
import org.ixritra.sdk.utils.ThreadManager;
import org.ixritra.tvapp.exceptions.ChannelNotParsedException;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.preferences.LegacyPreferences;

class RecentChannelsManager {
    private static final String TAG = "AS/RCManager";

    private Context mContext;
    private ChannelDataManager mDataManager;
    private ChannelTuner mTuner;

    private List<Channel> mRecentChannels;
    // Whether mRecentChannels has been loaded from the stored ids.
    private boolean mLoaded;
    private List<Channel> mLastSearchedChannels = new ArrayList<>();

    RecentChannelsManager(Context context, ChannelDataManager dataManager, ChannelTuner tuner) {
        mContext = context;
        mDataManager = dataManager;
        mTuner = tuner;

        mRecentChannels = new ArrayList<>();
        // Registering here lets onReady trigger the first load of the stored ids.
        mDataManager.addListener(mDataListener);
    }

    private void loadDataLazy() {
        ThreadManager.getInstance().postOnMainThread(mUpdateDataTask, 1, true);
    }

    /**
     * Reloads only if one of the changed ids is among the stored recent ids; one match is enough,
     * hence the break.
     */
    private void updateChannelsLazy(long[] ids) {
        List<Long> list = LegacyPreferences.getRecentChannels(mContext);
        for(long channelId: ids) {
            if(list.contains(channelId)) {
                loadDataLazy();
                break;
            }
        }
    }

    private ChannelDataManager.Listener mDataListener = new ChannelDataManager.Listener() {
        @Override
        public void onReady() {
            loadDataLazy();
        }

        @Override
        public void onChannelListUpdated() {
            loadDataLazy();
        }

        @Override
        public void onChannelsAdded(long[] ids) {
        }

        @Override
        public void onChannelsDeleted(long[] ids) {
            updateChannelsLazy(ids);
        }

        @Override
        public void onChannelsUpdated(long[] ids) {
            updateChannelsLazy(ids);
        }
    };

    /**
     * Replaces the whole list with the channels for the stored ids. Null or non-browsable entries
     * are dropped, so the list can be shorter than the stored ids. On error, both the list and
     * mLoaded are left as they were.
     */
    private Runnable mUpdateDataTask = () -> {
        List<Long> recentChannelIds = LegacyPreferences.getRecentChannels(mContext);
        mDataManager.getChannels(MiscUtils.toArray(recentChannelIds), new Callback<List<Channel>>() {
            @Override
            public void onSuccess(List<Channel> result) {
                mLoaded = true;
                mRecentChannels.clear();
                for(Channel ch: result) {
                    if(ch != null && ch.isBrowsable()) {
                        mRecentChannels.add(ch);
                    }
                }
            }

            @Override
            public void onError(String err) {
                Logger.e(TAG, "Failed to load recent channels: " + err);
            }
        });
    };

    /**
     * Only accepts channels that are not from the database; unparsed channels and channels without
     * an infohash are silently ignored. isParsed is checked first, so getInfohash is not expected
     * to throw, and if it does, the exception is rethrown as IllegalStateException.
     */
    void addLastSearchedChannel(Channel channel) {
        if(channel.isFromDb()) {
            throw new IllegalStateException("bad channel");
        }

        if(!channel.isParsed()) {
            return;
        }

        final int NUM_LAST_SEARCHED_CHANNELS = 11;
        try {
            if (TextUtils.isEmpty(channel.getInfohash())) {
                Logger.d(TAG, "addLastSearchedChannel: skip item without infohash");
                return;
            }

            // remove from current position
            Iterator<Channel> iterator = mLastSearchedChannels.iterator();
            while (iterator.hasNext()) {
                Channel storedChannel = iterator.next();
                if (storedChannel != null) {
                    if (TextUtils.equals(storedChannel.getInfohash(), channel.getInfohash())) {
                        iterator.remove();
                    }
                }
            }

            // Appended at the end, so the last element is the newest. Example: 11 entries plus a
            // new infohash gives 12, and index 0, the oldest, is dropped.
            mLastSearchedChannels.add(channel);

            while (mLastSearchedChannels.size() > NUM_LAST_SEARCHED_CHANNELS) {
                mLastSearchedChannels.remove(0);
            }
        }
        catch(ChannelNotParsedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Requires a database channel with an assigned id, because both the list and the saved ids are
     * matched by id.
     */
    void addRecentChannel(Channel channel) {
        if(!channel.isFromDb()) {
            throw new IllegalStateException("bad channel");
        }
        if(channel.getId() == -1) {
            throw new IllegalStateException("bad channel");
        }

        final int NUM_RECENT_CHANNELS = 11;

        // remove from current position
        Iterator<Channel> iterator = mRecentChannels.iterator();
        while(iterator.hasNext()) {
            Channel storedChannel = iterator.next();
            if(storedChannel != null) {
                if (storedChannel.getId() == channel.getId()) {
                    iterator.remove();
                }
            }
        }

        mRecentChannels.add(channel);

        while(mRecentChannels.size() > NUM_RECENT_CHANNELS) {
            mRecentChannels.remove(0);
        }

        // Ids are saved oldest first, so the reload in mUpdateDataTask restores the same order.
        // Until the list has loaded (the engine was not ready), the stored ids are kept with this
        // channel last, and the list is loaded from them.
        List<Long> list = new ArrayList<>(mRecentChannels.size());
        if(mLoaded) {
            for(Channel ch: mRecentChannels) {
                list.add(ch.getId());
            }
        }
        else {
            list.addAll(LegacyPreferences.getRecentChannels(mContext));
            list.remove(channel.getId());
            list.add(channel.getId());
            // Example: 11 stored ids without this channel become 12 after the append, and the
            // oldest is removed.
            while(list.size() > NUM_RECENT_CHANNELS) {
                list.remove(0);
            }
        }
        LegacyPreferences.saveRecentChannels(mContext, list);
        // Before the first load, a load is started and recommendations are skipped, so they are
        // only built from a loaded list.
        if(!mLoaded) {
            loadDataLazy();
            return;
        }

        // Recommendations are updated only on Android TV at API level 26 (O) or higher. Any
        // Throwable is caught, so a failure there never undoes the recent-list update.
        if(DeviceFeatures.with(mContext).isAndroidTv() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                RecommendationUtils.update(mContext, mRecentChannels);
            }
            catch(Throwable e) {
                Logger.e(TAG, "Failed to update recommendations", e);
            }
        }
    }

    /**
     * Calls the callback synchronously, oldest first. The current channel is left out, and when
     * the favorites filter is on, only favorites are kept.
     */
    void getRecentChannelsList(final Callback<List<Channel>> cb) {
        List<Channel> list = new ArrayList<>(mRecentChannels.size());
        for(Channel ch: mRecentChannels) {
            if (!mTuner.isFavoritesFilterEnabled() || ch.isFavorite()) {
                Channel currentChannel = mTuner.getCurrentChannel();
                if (currentChannel == null || currentChannel.getId() != ch.getId()) {
                    list.add(ch);
                }
            }
        }
        cb.onSuccess(list);
    }

    /**
     * An entry is left out only when the current channel is parsed and has the same infohash; with
     * no current channel or an unparsed one, every entry is returned.
     */
    List<Channel> getLastSearchedChannelsList() {
        List<Channel> res = new ArrayList<>(mLastSearchedChannels.size());
        try {
            for (Channel ch : mLastSearchedChannels) {
                Channel currentChannel = mTuner.getCurrentChannel();
                if(currentChannel == null || !currentChannel.isParsed() || !TextUtils.equals(currentChannel.getInfohash(), ch.getInfohash())) {
                    res.add(ch);
                }
            }
        }
        catch(ChannelNotParsedException e) {
            throw new IllegalStateException(e);
        }
        return res;
    }
}
