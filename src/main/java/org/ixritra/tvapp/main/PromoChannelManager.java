/*
 * Keeps one promotional channel, fetched as JSON over HTTPS and saved in TvPreferences, and serves
 * it as a Channel, as EPG events and as programs. Callers poll update(), which either returns the
 * time left to wait or starts an asynchronous request and returns a one-minute delay. The response
 * callback hands the parsed object to setPromoChannel, which swaps the cached data, rebuilds the
 * wrapper Channel with its old favorite flag, saves it and posts an added, updated or deleted
 * event to the listeners on the main thread. The getters and setPromoChannel synchronize on the
 * manager because OkHttp runs the callback on its own thread.
 */
package org.ixritra.tvapp.main;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.ixritra.resolver.CustomNetworkHandler;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.api.response.ChannelIcons;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.ThreadManager;
import org.ixritra.tvapp.EPGEvent;
import org.ixritra.tvapp.TvApplication;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.model.Program;
import org.ixritra.tvapp.preferences.TvPreferences;

public class PromoChannelManager {
    private final static String TAG = "AS/PromoChannelManager";

    /**
     * 60,000 ms is one minute. It is the wait while no promo channel is cached, and update() also
     * returns it after starting a request.
     */
    private static final int UPDATE_INTERVAL_SHORT = 60 * 1000;
    /**
     * 14,400,000 ms is four hours, the wait used once a promo channel is cached.
     */
    private static final int UPDATE_INTERVAL_LONG = 4 * 60 * 60 * 1000;

    private final Context mContext;
    private PromoChannelResponse mPromoChannel;
    private Channel mPromoChannelWrapper;
    /**
     * Static, so every manager instance notifies the same listeners.
     */
    private static List<PromoChannelListener> mPromoChannelListeners = new ArrayList<>();

    public PromoChannelManager(Context context) {
        mContext = context;
        // Restores the last saved channel, so the first millisUntilUpdate call can already choose
        // the long interval.
        mPromoChannel = TvPreferences.getPromoChannel(context);
    }

    /**
     * Returns how many milliseconds the caller should wait before calling again; a request is only
     * sent once that wait has reached zero or below.
     */
    public long update() {
        long millisUntilUpdate = millisUntilUpdate();

        if(millisUntilUpdate > 0) {
            return millisUntilUpdate;
        }
        else {
            HttpUrl.Builder builder = new HttpUrl.Builder()
                    .scheme("https")
                    .host("app-config.example")
                    .addPathSegment("config")
                    .addPathSegment("promo-channel")
                    .addQueryParameter("lang", IxriTra.getCurrentLanguage());

            OkHttpClient client = CustomNetworkHandler.makeClient(mContext, true);
            Request request = new Request.Builder()
                    .url(builder.build())
                    .build();

            // The timestamp is stored before the request is sent, so a failed request also counts
            // as an attempt and the next one waits a full interval.
            TvPreferences.setPromoChannelLastUpdatedAt(mContext, System.currentTimeMillis());

            client.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    Logger.e(TAG, "request failed: " + e.getMessage());
                }

                // The body is closed by try-with-resources. A null body or a non-2xx code becomes
                // an IOException that is logged and rethrown; any other exception, such as a JSON
                // parse error, is only logged, and the current channel stays unchanged.
                @Override public void onResponse(Call call, Response response) throws IOException {
                    try (ResponseBody responseBody = response.body()) {
                        if (responseBody == null) {
                            throw new IOException("Null response body");
                        }
                        if (!response.isSuccessful()) {
                            throw new IOException("Unexpected code " + response);
                        }
                        PromoChannelResponse response_model = new Gson().fromJson(responseBody.string(), PromoChannelResponse.class);
                        setPromoChannel(response_model);
                    } catch (IOException e) {
                        Logger.e(TAG, "request failed: " + e.getMessage());
                        throw e;
                    } catch (Exception e) {
                        Logger.e(TAG, "request failed", e);
                    }
                }
            });

            // Always one minute; on the next call the stored timestamp decides the real wait.
            return UPDATE_INTERVAL_SHORT;
        }
    }

    /**
     * Example: with a channel cached and the last update three hours ago, this returns 14,400,000
     * - 10,800,000 = 3,600,000 ms. With nothing cached and the last update 90 s ago, it returns
     * 60,000 - 90,000 = -30,000, so update() fetches.
     */
    private long millisUntilUpdate() {
        long lastUpdatedAt = TvPreferences.getPromoChannelLastUpdatedAt(mContext);

        // -1 means never fetched or cleared by reset(), which forces an immediate fetch.
        if (lastUpdatedAt == -1) {
            return 0;
        }
        else {
            long diff = System.currentTimeMillis() - lastUpdatedAt;
            long interval = mPromoChannel == null ? UPDATE_INTERVAL_SHORT : UPDATE_INTERVAL_LONG;
            return interval - diff;
        }
    }

    /**
     * Builds the Channel lazily and caches it until setPromoChannel clears it. An infohash takes
     * precedence over a url. If both are empty, the wrapper stays null, so each later call tries
     * again and logs again.
     */
    public synchronized Channel getPromoChannel() {
        if(mPromoChannel == null) {
            return null;
        }
        if(mPromoChannelWrapper != null) {
            return mPromoChannelWrapper;
        }

        // Icons stay null when the response has no logo.
        ChannelIcons icons = null;
        if(!TextUtils.isEmpty(mPromoChannel.logo)) {
            icons = new ChannelIcons();
            icons.logo = new String[]{mPromoChannel.logo};
        }
        Channel channel = null;

        if(!TextUtils.isEmpty(mPromoChannel.infohash)) {
            channel = TvApplication.getInstance().getChannelDataManager()
                    .createPromoChannelFromInfohash(mPromoChannel.name, mPromoChannel.infohash, icons);
        }
        else if(!TextUtils.isEmpty(mPromoChannel.url)) {
            channel = TvApplication.getInstance().getChannelDataManager()
                    .createPromoChannelFromUrl(mPromoChannel.name, mPromoChannel.url, icons);
        }
        else {
            Logger.e(TAG, "getPromoChannel: missing both infohash and url");
            return null;
        }

        mPromoChannelWrapper = channel;
        return mPromoChannelWrapper;
    }

    /**
     * Converts each EPG item from seconds to milliseconds. The long literal makes the product
     * long-valued, for example start 1,000 s becomes 1,000,000 ms. Returns an empty list when
     * there is no channel or no EPG.
     */
    public synchronized ArrayList<EPGEvent> getPromoChannelEpgList() {
        ArrayList<EPGEvent> events = new ArrayList<>();
        if(mPromoChannel != null && mPromoChannel.epg != null) {
            for (PromoChannelEpgResponse epgItem : mPromoChannel.epg) {
                long start_ms = epgItem.start * 1000L;
                long stop_ms = epgItem.stop * 1000L;
                events.add(new EPGEvent(
                    0,
                    0,
                    start_ms,
                    stop_ms,
                    epgItem.name,
                    epgItem.description,
                    epgItem.poster_uri,
                    start_ms,
                    stop_ms,
                    false
                ));
            }
        }
        return events;
    }

    /**
     * Each EPG item is converted by ChannelDataManager. The list is empty when there is no channel
     * or no EPG.
     */
    public synchronized List<Program> getPromoChannelPrograms() {
        List<Program> programs = new ArrayList<>();
        if(mPromoChannel != null && mPromoChannel.epg != null) {
            for (PromoChannelEpgResponse epgItem : mPromoChannel.epg) {
                programs.add(TvApplication.getInstance().getChannelDataManager().createProgramFromPromoChannel(epgItem));
            }
        }
        return programs;
    }

    /**
     * The event is chosen from the old and new state: had a channel and now null gives deleted,
     * had one and now non-null gives updated, had none and now non-null gives added, and had none
     * and still none sends nothing.
     */
    private synchronized void setPromoChannel(PromoChannelResponse promoChannelResponse) {
        Logger.v(TAG, "setPromoChannel: " + promoChannelResponse);

        boolean hadPromoChannel = mPromoChannel != null;
        boolean wasFavorite = false;

        if(mPromoChannelWrapper != null) {
            wasFavorite = mPromoChannelWrapper.isFavorite();
            // Cleared first; otherwise getPromoChannel below would return the old cached wrapper
            // instead of building one from the new data.
            mPromoChannelWrapper = null;
        }

        mPromoChannel = promoChannelResponse;
        mPromoChannelWrapper = getPromoChannel();

        if(mPromoChannelWrapper != null) {
            mPromoChannelWrapper.setFavorite(wasFavorite);
        }

        // Saved even when null, so a removed promo channel stays removed after a restart.
        TvPreferences.setPromoChannel(mContext, mPromoChannel);

        if(hadPromoChannel) {
            if(mPromoChannel == null) {
                notifyPromoChannelDeleted();
            }
            else {
                notifyPromoChannelUpdated(promoChannelResponse);
            }
        }
        else {
            if(promoChannelResponse != null) {
                notifyPromoChannelAdded(promoChannelResponse);
            }
        }
    }

    void addPromoChannelListener(PromoChannelListener listener) {
        mPromoChannelListeners.add(listener);
    }

    void removePromoChannelListener(PromoChannelListener listener) {
        mPromoChannelListeners.remove(listener);
    }

    private void notifyPromoChannelAdded(final PromoChannelResponse promoChannelResponse) {
        ThreadManager manager = ThreadManager.getInstance();
        // Posted to the main thread, so listeners never run on the network thread; the loop reads
        // the list when the task runs, not when it is posted.
        manager.runOnMainThread(() -> {
            for(PromoChannelManager.PromoChannelListener listener: mPromoChannelListeners) {
                listener.onPromoChannelAdded(promoChannelResponse);
            }
        });
    }

    private void notifyPromoChannelUpdated(final PromoChannelResponse promoChannelResponse) {
        ThreadManager manager = ThreadManager.getInstance();
        manager.runOnMainThread(() -> {
            for(PromoChannelManager.PromoChannelListener listener: mPromoChannelListeners) {
                listener.onPromoChannelUpdated(promoChannelResponse);
            }
        });
    }

    private void notifyPromoChannelDeleted() {
        ThreadManager manager = ThreadManager.getInstance();
        manager.runOnMainThread(() -> {
            for(PromoChannelManager.PromoChannelListener listener: mPromoChannelListeners) {
                listener.onPromoChannelDeleted();
            }
        });
    }

    /**
     * Only clears the timestamp, so the next update() fetches at once; the cached channel is kept.
     */
    public void reset() {
        TvPreferences.setPromoChannelLastUpdatedAt(mContext, -1);
    }

    public interface PromoChannelListener {
        void onPromoChannelAdded(PromoChannelResponse promoChannelResponse);
        void onPromoChannelUpdated(PromoChannelResponse promoChannelResponse);
        void onPromoChannelDeleted();
    }
}
