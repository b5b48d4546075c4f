/*
 * Keeps the list of all channels, its browsable subset and the current channel in step with the
 * ChannelDataManager. start registers a data listener, and every data event calls reload. reload
 * numbers its request, fetches all channels and, when the answer arrives, replaces the list,
 * recomputes the browsable subset, refreshes the current channel and notifies each Listener. The
 * browsable subset is also recomputed whenever the favourites or category filter changes. Moving
 * between channels always goes through moveToChannel, which reports the previous and the new
 * channel.
 */
package org.ixritra.tvapp.main;

import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.exceptions.ChannelNotParsedException;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.preferences.TvPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * The channel list the screen browses: all channels from the ChannelDataManager, the browsable
 * ones under the favourites and category filters, and the current channel.
 */
public class ChannelTuner {
    private static final String TAG = "AS/TV/ChannelTuner";

    /**
     * Called from reload's answer, from moveToChannel and from the filter setters. onLoadFinished
     * fires once, on the first successful load.
     */
    public interface Listener {
        void onLoadFinished();
        void onBrowsableChannelListChanged();
        void onChannelsUpdated();
        void onChannelChanged(Channel previousChannel, Channel currentChannel);
        void onCurrentChannelUnavailable(Channel channel);
        void onCurrentChannelUpdated(Channel channel);
    }

    private final MainActivity mActivity;
    /**
     * Listeners are called in the order they were added. addListener does not check for
     * duplicates, so a listener added twice is called twice.
     */
    private final List<Listener> mListeners = new ArrayList<>();
    /**
     * reload replaces this list and never changes it in place, so a list returned earlier by
     * getChannels stays a snapshot of its own load.
     */
    private List<Channel> mChannels = new ArrayList<>();
    /**
     * Recomputed from mChannels by updateBrowsableChannels on every answered reload and on every
     * filter change.
     */
    private List<Channel> mBrowsableChannels = new ArrayList<>();
    /**
     * Null until moveToChannel is first called. reload swaps it for the channel object with the
     * same id from the new list.
     */
    private Channel mCurrentChannel;
    private boolean mLoaded;
    /**
     * Counts reload requests. mShownReload holds the number of the newest request whose list is in
     * mChannels, and is 0 before any answer.
     */
    private int mReloads;
    private int mShownReload;
    private boolean mStarted;
    private boolean mSearchMode;
    /**
     * Null means no category filter, so every category passes.
     */
    private String mCategoryFilter;

    /**
     * Only onChannelsUpdated passes its ids on. Every other event triggers a plain reload with
     * null ids.
     */
    private final ChannelDataManager.Listener mDataListener = new ChannelDataManager.Listener() {
        @Override
        public void onChannelListUpdated() {
            reload(null);
        }

        @Override
        public void onChannelsAdded(long[] channelIds) {
            reload(null);
        }

        @Override
        public void onChannelsUpdated(long[] channelIds) {
            reload(channelIds);
        }

        @Override
        public void onChannelsDeleted(long[] channelIds) {
            reload(null);
        }

        @Override
        public void onReady() {
            reload(null);
        }
    };

    public ChannelTuner(MainActivity activity) {
        mActivity = activity;
    }

    public void start() {
        // The flag stops the data listener from being registered twice. stop removes the listener
        // whether or not start ran.
        if(!mStarted) {
            mStarted = true;
            mActivity.getChannelDataManager().addListener(mDataListener);
        }
    }

    public void stop() {
        mStarted = false;
        mActivity.getChannelDataManager().removeListener(mDataListener);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * A plain reload that answers after a later one has been shown is dropped. An update reload
     * that does so keeps the later list and only tells its listeners of the update. A reload
     * whose later reload has not answered (or fails) is shown.
     */
    private void reload(final long[] updatedIds) {
        // The counter is pre-incremented, so the first request is 1. That puts it above the
        // initial mShownReload of 0, and it gets shown.
        final int reload = ++mReloads;
        mActivity.getChannelDataManager().getAllChannels(new Callback<List<Channel>>() {
            @Override
            public void onSuccess(List<Channel> channels) {
                // Example: requests 1 and 2 are out, and 2 answers first, setting mShownReload to
                // 2. When request 1 then answers with null ids, it returns here and changes
                // nothing.
                if(reload < mShownReload && updatedIds == null) {
                    return;
                }
                // Read before mLoaded is set, so only the first answer that gets past the check
                // above fires onLoadFinished.
                boolean firstLoad = !mLoaded;
                // An update request older than the shown one skips this block. It keeps the newer
                // list, and everything below runs against that list.
                if(reload > mShownReload) {
                    mShownReload = reload;
                    mChannels = new ArrayList<>(channels);
                }
                mLoaded = true;
                updateBrowsableChannels();

                Channel current = mCurrentChannel;
                // Looked up by id, because the new list holds new channel objects.
                Channel fresh = current == null ? null : findById(current.getId());
                // The current channel is missing from the new list. It is reported as unavailable,
                // but mCurrentChannel keeps the old object.
                if(current != null && fresh == null) {
                    // The listener list is copied so that a listener can add or remove listeners
                    // during the callback without a ConcurrentModificationException.
                    for(Listener l: new ArrayList<>(mListeners)) l.onCurrentChannelUnavailable(current);
                }
                else if(fresh != null) {
                    mCurrentChannel = fresh;
                    // onCurrentChannelUpdated fires only when the update ids include the current
                    // channel's id.
                    if(updatedIds != null && contains(updatedIds, fresh.getId())) {
                        for(Listener l: new ArrayList<>(mListeners)) l.onCurrentChannelUpdated(fresh);
                    }
                }

                // Callbacks fire in a fixed order: load finished, then channels updated, then
                // browsable list changed. The last one fires on every answer that gets this far.
                if(firstLoad) {
                    for(Listener l: new ArrayList<>(mListeners)) l.onLoadFinished();
                }
                if(updatedIds != null) {
                    for(Listener l: new ArrayList<>(mListeners)) l.onChannelsUpdated();
                }
                for(Listener l: new ArrayList<>(mListeners)) l.onBrowsableChannelListChanged();
            }

            @Override
            public void onError(String err) {
                // On error only a log line is written. The lists, the flags and mShownReload are
                // left as they were.
                Logger.e(TAG, "reload: " + err);
            }
        });
    }

    private static boolean contains(long[] ids, long id) {
        // A linear scan. An empty array gives false.
        for(long value: ids) {
            if(value == id) {
                return true;
            }
        }
        return false;
    }

    private Channel findById(long id) {
        // Returns the first channel with a matching id, or null when no channel has that id.
        for(Channel channel: mChannels) {
            if(channel.getId() == id) {
                return channel;
            }
        }
        return null;
    }

    private void updateBrowsableChannels() {
        // Applies both the stored category filter and the favourites preference.
        mBrowsableChannels = getBrowsableChannels(mCategoryFilter, true);
    }

    public boolean areAllChannelsLoaded() {
        return mLoaded;
    }

    // Lists

    public List<Channel> getChannels() {
        // Returns the live field rather than a copy; the next answered reload replaces it rather
        // than changing it.
        return mChannels;
    }

    public List<Channel> getBrowsableChannels() {
        return mBrowsableChannels;
    }

    /**
     * The browsable channels of a category (null: all), under the favourites filter when asked.
     */
    public List<Channel> getBrowsableChannels(String category, boolean applyFavoritesFilter) {
        // The favourites preference is read on every call, so a change elsewhere takes effect at
        // the next recompute.
        boolean favoritesOnly = applyFavoritesFilter && isFavoritesFilterEnabled();
        List<Channel> result = new ArrayList<>();
        for(Channel channel: mChannels) {
            // The category test calls hasCanonicalGenre on each channel. A null category lets
            // every browsable channel through.
            if(channel.isBrowsable()
                    && (!favoritesOnly || channel.isFavorite())
                    && (category == null || channel.hasCanonicalGenre(category))) {
                result.add(channel);
            }
        }
        return result;
    }

    public int getChannelCount() {
        return mChannels.size();
    }

    public int getBrowsableChannelCount() {
        return mBrowsableChannels.size();
    }

    public int getLockedChannelCount() {
        int count = 0;
        // Counts over all channels, not only the browsable ones.
        for(Channel channel: mChannels) {
            if(channel.isLocked()) {
                count++;
            }
        }
        return count;
    }

    // Current channel

    public Channel getCurrentChannel() {
        return mCurrentChannel;
    }

    public long getCurrentChannelId() {
        // Gives -1 when there is no current channel.
        return mCurrentChannel != null ? mCurrentChannel.getId() : -1;
    }

    public boolean moveToChannel(Channel channel) {
        // The channel is not checked against either list. Moving to the channel that is already
        // current still notifies the listeners.
        if(channel == null) {
            return false;
        }
        Channel previous = mCurrentChannel;
        mCurrentChannel = channel;
        for(Listener l: new ArrayList<>(mListeners)) l.onChannelChanged(previous, channel);
        return true;
    }

    /**
     * The browsable channel at the index, or the nearest one; null when there are none.
     */
    public Channel findNearestBrowsableChannel(int index) {
        if(mBrowsableChannels.isEmpty()) {
            return null;
        }
        // The index is clamped into range. With 4 channels, index 10 gives position 3 and index -2
        // gives position 0.
        return mBrowsableChannels.get(Math.max(0, Math.min(index, mBrowsableChannels.size() - 1)));
    }

    /**
     * Moves to the next (up) or previous browsable channel, wrapping around the list.
     */
    public boolean moveToAdjacentBrowsableChannel(boolean up) {
        int size = mBrowsableChannels.size();
        if(size == 0) {
            return false;
        }
        // The index is -1 when there is no current channel, or when the current channel is not
        // browsable, for example after a filter removed it.
        int index = mCurrentChannel == null ? -1 : indexOf(mBrowsableChannels, mCurrentChannel.getId());
        // Example with size 5: index 0 moving down gives (0-1+5)%5 = 4, and index 4 moving up
        // gives 0. An index of -1 goes to position 0 in either direction.
        int next = index == -1 ? 0 : (index + (up ? 1 : -1) + size) % size;
        return moveToChannel(mBrowsableChannels.get(next));
    }

    private static int indexOf(List<Channel> channels, long id) {
        for(int i = 0; i < channels.size(); i++) {
            if(channels.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The browsable channels around the current one: count before it and count after it.
     */
    public List<Channel> getNeighborChannels(int count) {
        int index = mCurrentChannel == null ? -1 : indexOf(mBrowsableChannels, mCurrentChannel.getId());
        // When the current channel is not browsable, it has no neighbours.
        if(index == -1) {
            return Collections.emptyList();
        }
        // Example: count 2, index 1, size 5 gives from 0 and to 4. The four channels at positions
        // 0 to 3, minus the current one, leave three.
        int from = Math.max(0, index - count);
        int to = Math.min(mBrowsableChannels.size(), index + count + 1);
        List<Channel> result = new ArrayList<>(mBrowsableChannels.subList(from, to));
        // remove(Object) takes the current channel out by equals, leaving only its neighbours. A
        // count of 0 therefore gives an empty list.
        result.remove(mBrowsableChannels.get(index));
        return result;
    }

    // Modes and filters

    public boolean getSearchMode() {
        return mSearchMode;
    }

    public void setSearchMode(boolean searchMode) {
        mSearchMode = searchMode;
    }

    public boolean isFavoritesFilterEnabled() {
        return TvPreferences.getFavoritesFilterEnabled(mActivity);
    }

    public void toggleFavoritesFilter() {
        // Flips the stored preference, then recomputes the browsable list and notifies even though
        // the channels themselves did not change.
        TvPreferences.setFavoritesFilterEnabled(mActivity, !isFavoritesFilterEnabled());
        updateBrowsableChannels();
        for(Listener l: new ArrayList<>(mListeners)) l.onBrowsableChannelListChanged();
    }

    public String getCategoryFilter() {
        return mCategoryFilter;
    }

    public void setCategoryFilter(String category) {
        // There is no check for an unchanged value, so setting the same category again still
        // recomputes and notifies.
        mCategoryFilter = category;
        updateBrowsableChannels();
        for(Listener l: new ArrayList<>(mListeners)) l.onBrowsableChannelListChanged();
    }

    public List<String> getAvailableTags() {
        return tags(false);
    }

    public List<String> getAvailableFavoriteTags() {
        return tags(true);
    }

    private List<String> tags(boolean favoritesOnly) {
        // The TreeSet drops duplicate genres and sorts the rest in case-sensitive natural string
        // order.
        TreeSet<String> tags = new TreeSet<>();
        for(Channel channel: mChannels) {
            // Channels with no genre array are skipped. Only the favourites flag passed in is
            // applied; the favourites preference and the category filter are not.
            if(channel.isBrowsable() && (!favoritesOnly || channel.isFavorite()) && channel.getCanonicalGenres() != null) {
                Collections.addAll(tags, channel.getCanonicalGenres());
            }
        }
        return new ArrayList<>(tags);
    }

    // Playlist membership

    public boolean isCurrentChannelInPlaylist() {
        return mCurrentChannel != null && mCurrentChannel.isInPlaylist();
    }

    public boolean hasInfohash(String infohash) {
        for(Channel channel: mChannels) {
            try {
                // The comparison ignores case, and a null infohash matches nothing.
                if(infohash != null && infohash.equalsIgnoreCase(channel.getInfohash())) {
                    return true;
                }
            }
            catch(ChannelNotParsedException e) {
                // A channel not parsed yet has no infohash to compare.
            }
        }
        return false;
    }

    public boolean hasDirectUrl(String url) {
        for(Channel channel: mChannels) {
            try {
                // Unlike hasInfohash, the URL comparison is exact and case-sensitive. A null URL
                // matches nothing.
                if(url != null && url.equals(channel.getDirectMediaUrl())) {
                    return true;
                }
            }
            catch(ChannelNotParsedException e) {
                // A channel not parsed yet has no URL to compare.
            }
        }
        return false;
    }
}
