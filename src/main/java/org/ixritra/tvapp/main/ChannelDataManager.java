/*
 * Serves channels and their guide programs to listeners, fetching them from the engine API and
 * caching them until the engine reports a change. start() subscribes to engine readiness and
 * engine events. Readiness emits READY or NOT_READY on a subject and calls each listener's
 * onReady, while playlist and EPG events clear the caches and tell listeners what to reload.
 * Channel lookups answer from the in-memory playlist cache once getAllChannels or sync has loaded
 * a full playlist, and otherwise query the engine. The promo channel, id -100, comes from
 * PromoChannelManager and is merged into results instead of being cached.
 */
package org.ixritra.tvapp.main;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.ChannelIcons;
import org.ixritra.sdk.controller.api.response.DeferredAnalyzeResponse;
import org.ixritra.sdk.controller.api.response.EpgProgram;
import org.ixritra.sdk.controller.api.response.Playlist;
import org.ixritra.sdk.controller.api.response.PlaylistItem;
import org.ixritra.sdk.controller.api.response.SearchEpgResponse;
import org.ixritra.sdk.controller.api.response.SearchGroupResponse;
import org.ixritra.sdk.controller.api.response.VersionResponse;
import org.ixritra.sdk.errors.GenericValidationException;
import org.ixritra.sdk.utils.ExpiringLruCache;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.MiscUtils;
import org.ixritra.sdk.utils.ThreadManager;
import org.ixritra.tvapp.TvApplication;
import org.ixritra.tvapp.TvContractUtils;
import org.ixritra.tvapp.TvInputService;
import org.ixritra.tvapp.exceptions.ValidationException;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.model.Program;
import org.ixritra.tvapp.model.TvContract;

public class ChannelDataManager implements PromoChannelManager.PromoChannelListener {
    private final static String TAG = "AS/ChannelDataManager";

    /**
     * Values emitted by ready(): NOT_READY is sent each time the engine reports itself
     * unavailable, READY only on the change into the ready state.
     */
    public static final int NOT_READY = 0;
    public static final int READY = 1;

    /**
     * Delay in milliseconds before mResyncTask runs after a playlist that arrives with errors.
     */
    private final static int PLAYLIST_RESYNC_DELAY = 10000;

    /**
     * Copy-on-write, so the notify loops keep working while a listener adds or removes itself;
     * being a set, adding the same listener twice has no effect.
     */
    private final Set<Listener> mListeners = new CopyOnWriteArraySet<>();
    /**
     * Programs per channel id, filled by getEpgEvents and emptied by clearCache; the key is only
     * the channel id, never the time window.
     */
    private ExpiringLruCache<Long, List<Program>> mProgramsCache;
    /**
     * The map gives lookup by id and the list keeps playlist order; loadChannelsFromPlaylist
     * refills both together and clearChannelsCache empties both.
     */
    private Map<Long, Channel> mChannelsCacheMap;
    private List<Long> mChannelsCacheList;
    /**
     * True only after a full playlist load, so an empty playlist still counts as loaded, while a
     * cleared cache sends lookups back to the engine.
     */
    private boolean mChannelsCacheLoaded;
    private Context mContext;
    private PromoChannelManager mPromoChannelManager;
    private TvContractUtils mTvContractUtils;
    /**
     * Guards start() and stop(), so repeated calls to either do nothing.
     */
    private boolean mStarted;
    private boolean mReady;
    private CompositeDisposable mSubscriptions;
    /**
     * Created without an initial value, so ready() subscribers get nothing until the first
     * readiness outcome and afterwards receive the latest one on subscribe.
     */
    private BehaviorSubject<Integer> mReadySubject;
    /**
     * Posted after a playlist load that reported errors: it drops both caches and asks listeners
     * to reload the list, which makes the next lookup fetch from the engine.
     */
    private Runnable mResyncTask = () -> {
        clearCache();
        notifyChannelListUpdated();
    };

    public ChannelDataManager(
            Context context,
            TvInputService tvInputService,
            PromoChannelManager promoChannelManager
    ) {
        mContext = context;
        mTvContractUtils = tvInputService.getTvContractUtils();
        mPromoChannelManager = promoChannelManager;
        mProgramsCache = new ExpiringLruCache<>(1000, 4 * 60 * 1000L);
        mChannelsCacheMap = new HashMap<>();
        mChannelsCacheList = new ArrayList<>();
        mReadySubject = BehaviorSubject.create();
    }

    public void start() {
        if(mStarted) {
            return;
        }

        Logger.v(TAG, "start");
        mStarted = true;
        mPromoChannelManager.addPromoChannelListener(this);

        // Each start gets a new CompositeDisposable, because stop() disposes the old one and a
        // disposed composite immediately disposes anything added to it later.
        mSubscriptions = new CompositeDisposable();

        Disposable d = IxriTra.engineReady()
            .flatMap(available -> {
                Logger.v(TAG, "engine ready(1): version=" + available);
                if(available) {
                    return EngineApi.getInstance().getVersion();
                }
                else {
                    VersionResponse r = new VersionResponse();
                    r.code = -1;
                    return Observable.just(r);
                }
            })
            .subscribe(r -> {
                Logger.v(TAG, "engine ready(2): version=" + r.code);
                // Caches are dropped on every readiness report, ready or not, so nothing fetched
                // under the previous engine state is served.
                clearCache();
                // Code -1 means not ready, so a real version response carrying code -1 would also
                // reset readiness.
                if(r.code != -1) {
                    notifyReady(r);
                }
                else {
                    resetReady();
                }
            }, Logger::e)
            ;
        mSubscriptions.add(d);

        Disposable d2 = IxriTra.engineEvent()
            .subscribe(e -> {
                Logger.v(TAG, "got engine event: " + e);

                // Event names not listed here are ignored.
                switch(e.getName())
                {
                    case "playlist-item-updated":
                        // Refresh channel
                        int itemId = e.getInteger("item_id", -1);
                        // A missing item_id falls back to -1 and is ignored. Otherwise the whole
                        // cache is cleared, not just that item, before listeners are told to
                        // refresh that one id.
                        if(itemId != -1) {
                            clearCache();
                            notifyChannelUpdated(itemId);
                        }
                        break;
                    case "epg-updated":
                    case "playlist-updated":
                        clearCache();
                        notifyChannelListUpdated();
                        break;
                }
            }, Logger::e)
            ;
        mSubscriptions.add(d2);
    }

    /**
     * Does nothing unless started. Only the channel cache is cleared, so cached programs stay;
     * mReadySubject gets no NOT_READY, so ready() subscribers keep the last value they saw.
     */
    public void stop() {
        if(!mStarted) {
            return;
        }

        Logger.v(TAG, "stop");
        mStarted = false;
        mReady = false;
        mPromoChannelManager.removePromoChannelListener(this);

        mSubscriptions.dispose();
        clearChannelsCache();
    }

    /**
     * -100 is the promo channel's id throughout this class, so promo changes reach listeners as
     * ordinary single-channel notifications.
     */
    @Override
    public void onPromoChannelUpdated(PromoChannelResponse promoChannelResponse) {
        notifyChannelUpdated(-100L);
    }

    @Override
    public void onPromoChannelAdded(PromoChannelResponse promoChannelResponse) {
        notifyChannelAdded(-100L);
    }

    @Override
    public void onPromoChannelDeleted() {
        notifyChannelDeleted(-100L);
    }

    /**
     * Null is ignored. A listener added after readiness gets onReady at once, because notifyReady
     * fires only on the transition and would never reach it.
     */
    public void addListener(Listener l) {
        if(l != null) {
            mListeners.add(l);
            if(isReady()) {
                l.onReady();
            }
        }
    }

    public void removeListener(Listener l) {
        if(l != null) {
            mListeners.remove(l);
        }
    }

    private void notifyChannelListUpdated() {
        for(Listener l : mListeners) {
            l.onChannelListUpdated();
        }
    }

    /**
     * The single-id helpers wrap the id in a one-element array, so listeners always receive
     * arrays.
     */
    private void notifyChannelAdded(long channelId) {
        notifyChannelsAdded(new long[] { channelId });
    }

    private void notifyChannelsAdded(long[] channelIds) {
        for(Listener l : mListeners) {
            l.onChannelsAdded(channelIds);
        }
    }

    private void notifyChannelUpdated(long channelId) {
        notifyChannelsUpdated(new long[] { channelId });
    }

    private void notifyChannelsUpdated(long[] channelIds) {
        for(Listener l : mListeners) {
            l.onChannelsUpdated(channelIds);
        }
    }

    private void notifyChannelDeleted(long channelId) {
        notifyChannelsDeleted(new long[] { channelId });
    }

    private void notifyChannelsDeleted(long[] channelIds) {
        for(Listener l : mListeners) {
            l.onChannelsDeleted(channelIds);
        }
    }

    /**
     * Delivered on the Android main thread; as a BehaviorSubject it replays the latest READY or
     * NOT_READY to each new subscriber.
     */
    public Observable<Integer> ready() {
        return mReadySubject.observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits READY and calls onReady only on the change from not ready to ready; repeated ready
     * reports are ignored. The version response is not used.
     */
    private void notifyReady(VersionResponse engineVersion) {
        if(!mReady) {
            mReady = true;
            mReadySubject.onNext(READY);
            for(Listener l : mListeners) {
                l.onReady();
            }
        }
    }

    /**
     * Unlike notifyReady, this emits NOT_READY every time, even when already not ready.
     */
    private void resetReady() {
        if(mReady) {
            mReady = false;
        }
        mReadySubject.onNext(NOT_READY);
    }

    public boolean isReady() {
        return mReady;
    }

    private void clearCache() {
        clearChannelsCache();
        clearProgramsCache();
    }

    private void clearChannelsCache() {
        // Resetting the flag sends the next lookup to the engine instead of reading the emptied
        // map.
        mChannelsCacheLoaded = false;
        mChannelsCacheMap.clear();
        mChannelsCacheList.clear();
    }

    private void addChannelToCache(Channel channel) {
        // The list is appended to, so callers must clear first or ids would repeat; for a repeated
        // id the map keeps the last channel.
        mChannelsCacheList.add(channel.getId());
        mChannelsCacheMap.put(channel.getId(), channel);
    }

    private void addProgramsToCache(Channel channel, List<Program> programs) {
        mProgramsCache.put(channel.getId(), programs);
    }

    /**
     * The DVR schedules, records and re-checks the guide's programs through the app's provider.
     */
    private void savePrograms(List<Program> programs) {
        // Upserts each program: it updates the row at the program's URI, and if no row changed it
        // inserts with _id set to the program id. It runs on whatever thread delivers the EPG
        // callback.
        ContentResolver resolver = TvApplication.context().getContentResolver();
        for(Program program : programs) {
            ContentValues values = new ContentValues();
            values.put("channel_id", program.getChannelId());
            values.put("title", program.getTitle());
            values.put("season_display_number", program.getSeasonNumber());
            values.put("season_title", program.getSeasonTitle());
            values.put("episode_display_number", program.getEpisodeNumber());
            values.put("episode_title", program.getEpisodeTitle());
            values.put("short_description", program.getShortDescription());
            values.put("long_description", program.getLongDescription());
            values.put("poster_art_uri", program.getPosterArtUri());
            values.put("thumbnail_uri", program.getThumbnailUri());
            values.put("start_time_utc_millis", program.getStartTimeUtcMillis());
            values.put("end_time_utc_millis", program.getEndTimeUtcMillis());
            Uri uri = TvContract.buildProgramUri(program.getProgramId());
            if(resolver.update(uri, values, null, null) == 0) {
                values.put("_id", program.getProgramId());
                resolver.insert(uri, values);
            }
        }
    }

    private void clearProgramsCache() {
        mProgramsCache.evictAll();
    }

    private List<Channel> loadChannelsFromPlaylist(Playlist found) {
        // Errors do not stop the load. Channels are still cached now, and a resync that clears and
        // reloads is scheduled for 10000 ms later.
        if(found.got_errors) {
            Logger.v(TAG, "loadChannelsFromPlaylist: got errors, resync in " + PLAYLIST_RESYNC_DELAY + "ms");
            ThreadManager.getInstance().postOnMainThread(mResyncTask, PLAYLIST_RESYNC_DELAY, true);
        }

        clearChannelsCache();
        List<Channel> channels = new ArrayList<>();
        // Items that fail validation are logged and skipped. For example, 5 items with 1 invalid
        // leave 4 channels, a cache list of size 4, and the loaded flag true; no promo channel is
        // added here.
        for(PlaylistItem item : found.playlist) {
            try {
                Channel ch = mTvContractUtils.createChannelFromPlaylistItem(item);
                addChannelToCache(ch);
                channels.add(ch);
            }
            catch(ValidationException e) {
                Logger.e(TAG, "validate failed", e);
            }
        }

        mChannelsCacheLoaded = true;

        return channels;
    }

    public void getAllChannels(final Callback<List<Channel>> callback) {
        // The cached path puts the promo channel first, then cached channels in playlist order.
        // The engine path fills the cache and also inserts the promo channel at index 0, so both
        // paths give the same order.
        if(mChannelsCacheLoaded) {
            List<Channel> channels = new ArrayList<>();
            Channel promoChannel = mPromoChannelManager.getPromoChannel();
            if(promoChannel != null) {
                channels.add(promoChannel);
            }

            for(long channelId : mChannelsCacheList) {
                channels.add(mChannelsCacheMap.get(channelId));
            }

            callback.onSuccess(channels);
            return;
        }

        EngineApi.getInstance().getPlaylistAsync(false, -1, new Callback<Playlist>() {
            @Override
            public void onSuccess(Playlist playlist) {
                // A null playlist or null item array is reported as an error and leaves the cache
                // as it was.
                if(playlist == null || playlist.playlist == null) {
                    callback.onError("no playlist");
                    return;
                }
                List<Channel> channels = loadChannelsFromPlaylist(playlist);
                Channel promoChannel = mPromoChannelManager.getPromoChannel();
                if(promoChannel != null) {
                    channels.add(0, promoChannel);
                }
                if(callback != null) {
                    callback.onSuccess(channels);
                }
            }

            @Override
            public void onError(String err) {
                if(callback != null) {
                    callback.onError(err);
                }
                else {
                    Logger.e(TAG, "failed to load playlist: " + err);
                    IxriTra.toast(err);
                }
            }
        });
    }

    public void getChannelsCount(final Callback<Integer> callback) {
        // The cached count leaves out the promo channel, which getAllChannels includes; without a
        // cache the call goes straight to getPlaylistSize.
        if(mChannelsCacheLoaded) {
            callback.onSuccess(mChannelsCacheList.size());
        }
        else {
            EngineApi.getInstance().getPlaylistSize(callback);
        }
    }

    public void getChannel(long channelId, final Callback<Channel> callback) {
        // Id -100 returns the promo channel, which may be null, without touching the engine.
        if(channelId == -100L) {
            callback.onSuccess(mPromoChannelManager.getPromoChannel());
        }
        else {
            getChannelFromEngine(channelId, callback);
        }
    }

    public void getChannels(final long[] channelIds, final Callback<List<Channel>> callback) {
        // The result order follows channelIds. Promo ids are set aside with their indexes, normal
        // ids are resolved from the cache or the engine, and then the promo channels are inserted
        // back. For example, [5, -100, 7] gives normal [5, 7] and promo at index 1, so [c5, c7]
        // becomes [c5, promo, c7].
        long startTime = System.currentTimeMillis();

        List<Long> normalChannelIds = new ArrayList<>(channelIds.length);
        SparseArray<Channel> promoChannels = new SparseArray<>();

        for(int i = 0; i < channelIds.length; i++) {
            long channelId = channelIds[i];
            if(channelId == -100L) {
                promoChannels.append(i, mPromoChannelManager.getPromoChannel());
            }
            else {
                normalChannelIds.add(channelId);
            }
        }

        if(normalChannelIds.size() == 0) {
            List<Channel> channels = MiscUtils.asList(promoChannels);
            callback.onSuccess(channels);
            return;
        }

        if(mChannelsCacheLoaded) {
            List<Channel> channels = new ArrayList<>(channelIds.length);
            for(long channelId : normalChannelIds) {
                // An id missing from the cache yields a null entry instead of being dropped, so
                // positions stay aligned.
                channels.add(mChannelsCacheMap.get(channelId));
            }
            // Put promo channels back at their requested positions
            for(int i = 0; i < promoChannels.size(); i++) {
                channels.add(promoChannels.keyAt(i), promoChannels.valueAt(i));
            }
            callback.onSuccess(channels);
            return;
        }

        long[] engineChannelIds = new long[normalChannelIds.size()];
        for(int i = 0; i < engineChannelIds.length; i++) {
            engineChannelIds[i] = normalChannelIds.get(i);
        }

        // Readiness is checked only after the cache path, so cached channels are served even while
        // the engine is not ready.
        if(!isReady()) {
            callback.onError("engine is not ready");
            return;
        }

        EngineApi.getInstance().getPlaylistItems(engineChannelIds, new Callback<Playlist>() {
            @Override
            public void onSuccess(Playlist result) {
                long duration = System.currentTimeMillis() - startTime;
                if(result.playlist == null) {
                    callback.onError("null response");
                }
                else {
                    List<Channel> channels = new ArrayList<>(channelIds.length);
                    for(PlaylistItem item : result.playlist) {
                        try {
                            Channel channel = null;
                            if(item != null) {
                                channel = mTvContractUtils.createChannelFromPlaylistItem(item);
                            }
                            // Null items and items that fail validation become null entries,
                            // keeping one entry per returned item before the promo channels are
                            // reinserted.
                            channels.add(channel);
                        }
                        catch(ValidationException e) {
                            Logger.e(TAG, "getChannelsFromEngine: id=" + item.id + " err=" + e.getMessage());
                            channels.add(null);
                        }
                    }

                    for(int i = 0; i < promoChannels.size(); i++) {
                        channels.add(promoChannels.keyAt(i), promoChannels.valueAt(i));
                    }

                    callback.onSuccess(channels);
                }
            }

            @Override
            public void onError(String err) {
                callback.onError(err);
            }
        });
    }

    private void getChannelFromEngine(final long channelId, final Callback<Channel> callback) {
        // A loaded cache answers directly, with null for an id not in the playlist.
        if(mChannelsCacheLoaded) {
            callback.onSuccess(mChannelsCacheMap.get(channelId));
            return;
        }
        EngineApi.getInstance().getPlaylistItems(new long[] { channelId }, new Callback<Playlist>() {
            @Override
            public void onSuccess(Playlist result) {
                if(result.playlist == null) {
                    callback.onError("null response");
                    return;
                }

                // An empty result or a null first item means the channel was not found: success
                // with null, not an error, while a validation failure goes to onError.
                if(result.playlist.length == 0 || result.playlist[0] == null) {
                    Logger.v(TAG, "getChannelFromEngine: channel not found: id=" + channelId);
                    callback.onSuccess(null);
                    return;
                }

                try {
                    Channel channel = mTvContractUtils.createChannelFromPlaylistItem(result.playlist[0]);
                    callback.onSuccess(channel);
                }
                catch(ValidationException e) {
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String err) {
                callback.onError(err);
            }
        });
    }

    public void searchChannels(String query, String category, final Callback<List<Channel>> callback) {
        // Always asks the engine; null and invalid items are left out, and the results are not
        // cached.
        EngineApi.getInstance().searchPlaylist(query, category, null, null, new Callback<Playlist>() {
            @Override
            public void onSuccess(Playlist result) {
                List<Channel> channels = new ArrayList<>();
                if(result.playlist == null) {
                    callback.onError("null response");
                    return;
                }

                for(PlaylistItem item : result.playlist) {
                    if(item == null) {
                        continue;
                    }

                    try {
                        channels.add(mTvContractUtils.createChannelFromPlaylistItem(item));
                    }
                    catch(ValidationException e) {
                        Logger.e(TAG, "getChannelsFromEngine: id=" + item.id + " err=" + e.getMessage());
                    }
                }

                callback.onSuccess(channels);
            }

            @Override
            public void onError(String err) {
                callback.onError(err);
            }
        });
    }

    public Completable setFavorite(Channel channel, boolean favorite) {
        // The local object changes first, even when the engine step is skipped.
        channel.setFavorite(favorite);

        // Skip update on engine for promo channel or any channel without id
        if(channel.getId() < 0) {
            Logger.e(TAG, "setFavorite: channel without id");
            return Completable.fromCallable(() -> null);
        }

        notifyChannelUpdated(channel.getId());

        return EngineApi.getInstance().playlistItemSetFavorite(true, channel.getId(), favorite);
    }

    public void setInternalChannelData(Channel channel, DeferredAnalyzeResponse info) {
        // Local only: the analysis is stored on the channel and the channel is refreshed in
        // listeners, with no engine call.
        channel.setInternalData(info);

        // Refresh single channel
        notifyChannelUpdated(channel.getId());
    }

    public void deleteChannel(Channel channel) {
        // Notify listeners that one channel has been removed.
        notifyChannelDeleted(channel.getId());
    }

    public Completable enableChannel(Channel channel, boolean enabled) {
        // The browsable flag is set on the object at once, before the returned engine Completable
        // yields any result.
        channel.setBrowsable(enabled);
        return EngineApi.getInstance().enablePlaylistItem(
                true,
                channel.getId(),
                enabled
        );
    }

    public Completable enableChannels(List<Channel> channels, boolean enabled) {
        // The flags are set on every channel at once, and the ids keep the list order for the
        // engine request.
        long[] ids = new long[channels.size()];

        for(int i = 0; i < channels.size(); i++) {
            channels.get(i).setBrowsable(enabled);
            ids[i] = channels.get(i).getId();
        }

        return EngineApi.getInstance().enablePlaylistItems(
                true,
                ids,
                enabled);
    }

    public Completable lockChannel(Channel channel, boolean locked) {
        channel.setLocked(locked);
        return EngineApi.getInstance().playlistItemSetLocked(
                true,
                channel.getId(),
                locked
        );
    }

    public void updateChannel(Channel channel, String name, boolean isFavorite, String[] tags, String logoUrl, String logoPath) {
        // Local fields are set at once. The engine is updated only for ids >= 0, and a failure
        // there is only logged, so the local changes stay.
        channel.setDisplayName(name);
        channel.setFavorite(isFavorite);
        channel.setCanonicalGenres(tags);

        // The logo arguments go only to the engine, and listeners are not notified here.
        if(channel.getId() >= 0) {
            EngineApi.getInstance().updatePlaylistItem(
                    channel.getId(),
                    name,
                    tags,
                    logoUrl,
                    logoPath,
                    null,
                    isFavorite,
                    new Callback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean res) {
                        }

                        @Override
                        public void onError(String err) {
                            Logger.e(TAG, "update: failed update item: " + err);
                        }
                    });
        }
    }

    public Channel createChannelFromSearchGroupResponse(SearchGroupResponse response) throws GenericValidationException {
        return mTvContractUtils.createChannelFromSearchGroupResponse(response);
    }

    public Channel createChannelFromInfohash(String name, String infohash, ChannelIcons icons) {
        return mTvContractUtils.createChannelFromInfohash(infohash, name, icons);
    }

    public Channel createChannelFromUrl(String name, String url, ChannelIcons icons) {
        return mTvContractUtils.createChannelFromUrl(url, name, icons);
    }

    public Channel createPromoChannelFromInfohash(String name, String infohash, ChannelIcons icons) {
        return mTvContractUtils.createPromoChannelFromInfohash(infohash, name, icons);
    }

    public Channel createPromoChannelFromUrl(String name, String url, ChannelIcons icons) {
        return mTvContractUtils.createPromoChannelFromUrl(url, name, icons);
    }

    public Program createProgramFromSearchResponse(SearchEpgResponse response) {
        return mTvContractUtils.createProgramFromSearchResponse(response);
    }

    public Program createProgramFromPromoChannel(PromoChannelEpgResponse response) {
        return mTvContractUtils.createProgramFromPromoChannel(response);
    }

    public void getCurrentProgram(Channel channel, final Callback<Program> callback) {
        // A program already set on the channel is returned without a lookup.
        Program p = channel.getCurrentProgram();
        if(p != null) {
            callback.onSuccess(p);
            return;
        }

        Callback<List<Program>> programsCallback = new Callback<List<Program>>() {
            @Override
            public void onSuccess(List<Program> result) {
                Program found = null;
                for(Program p : result) {
                    // The first program from now on that reports isCurrent() wins; the result,
                    // null included, is stored on the channel, so a miss is looked up again on the
                    // next call.
                    if(p.isCurrent()) {
                        found = p;
                        break;
                    }
                }
                channel.setCurrentProgram(found);
                callback.onSuccess(found);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        };

        long currentTime = System.currentTimeMillis();
        getEpgEvents(channel, currentTime, programsCallback);
    }

    public void getEpgEvents(Channel channel, long minStop, Callback<List<Program>> callback) {
        // Promo programs come from PromoChannelManager and bypass the program cache.
        if(channel.isPromo()) {
            callback.onSuccess(TvApplication
                .getInstance()
                .getPromoChannelManager()
                .getPromoChannelPrograms());
            return;
        }

        // A cache hit is returned whatever minStop is, since the key is only the channel id.
        List<Program> programs = mProgramsCache.get(channel.getId());
        if(programs != null) {
            callback.onSuccess(programs);
            return;
        }

        // A miss fetches one day after minStop; for example, minStop 1,000,000 gives maxStop
        // 87,400,000.
        long maxStop = minStop + 24 * 3600 * 1000L; // +1 day
        EngineApi.getInstance().getEpgProgram(channel.getEpgId(), false, minStop, maxStop, new Callback<EpgProgram[]>() {
            @Override
            public void onSuccess(EpgProgram[] response) {
                List<Program> programs = new ArrayList<>();
                // A null response still yields an empty list, which is cached, saved and passed
                // on, so an empty guide is not refetched while that entry stays cached.
                if(response != null) {
                    for(EpgProgram in : response) {
                        programs.add(mTvContractUtils.createProgramFromEngineResponse(channel.getId(), in));
                    }
                }

                addProgramsToCache(channel, programs);
                savePrograms(programs);

                callback.onSuccess(programs);
            }

            @Override
            public void onError(String err) {
                callback.onError(err);
            }
        });
    }

    public Observable<List<Channel>> sync(boolean syncAccount, int syncExternalPlaylist) {
        // Each playlist the engine sync emits goes through loadChannelsFromPlaylist, which refills
        // the channel cache and may schedule a resync; the promo channel is not added.
        return EngineApi.getInstance()
                .sync(
                    syncAccount,
                    syncExternalPlaylist
                )
                .map(this::loadChannelsFromPlaylist)
                ;
    }

    /**
     * Listener methods are called from whichever thread triggers the notification. Channel ids
     * always arrive as arrays, with -100 standing for the promo channel.
     */
    public interface Listener {
        void onChannelListUpdated();
        void onChannelsAdded(long[] channelIds);
        void onChannelsUpdated(long[] channelIds);
        void onChannelsDeleted(long[] channelIds);
        void onReady();
    }
}
