/*
 * Keeps two linked lists: a JSON file of source URLs refreshed from a remote config endpoint, and
 * the in-memory search providers parsed from each of those sources. updateSearchProvidersSources
 * asks the endpoint for sources once its interval has passed. The asynchronous reply goes through
 * setSources, which merges the URLs into the file and, when the file changed, calls
 * updateAvailableSearchProviders. That method reads the file, downloads every source in parallel,
 * parses each text into providers and appends them to mSearchProviders, sending a local broadcast
 * after each source. Replies arrive on OkHttp callback threads, so the provider list is a
 * CopyOnWriteArrayList and the busy flag is volatile.
 */
package org.ixritra.tvapp.main;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.ixritra.resolver.CustomNetworkHandler;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.AppInfo;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.model.SearchProvider;
import org.ixritra.tvapp.preferences.LegacyPreferences;
import org.ixritra.tvapp.preferences.SearchProvidersPreferences;

public class SearchProviderManager {

    private static final String TAG = "AS/SPM";
    private static final boolean VERBOSE = false;

    /**
     * Action of the local broadcast sent each time one source's providers have been appended to
     * the list.
     */
    static final String BROADCAST_ACTION_AVAILABLE_SEARCH_PROVIDERS_UPDATED = "available_search_providers_updated";

    /**
     * Intervals in milliseconds: one minute after a failed or still-pending config request and
     * between provider refreshes, one hour after a successful config reply.
     */
    private static final int UPDATE_INTERVAL_SHORT = 60000;
    private static final int UPDATE_INTERVAL_LONG = 3600000;

    private final MainActivity mContext;
    /**
     * Written from network callback threads and read through getAvailableSearchProviders; a
     * copy-on-write list lets readers iterate while sources are still being appended.
     */
    private final List<SearchProvider> mSearchProviders = new CopyOnWriteArrayList<>();
    /**
     * True from the start of a provider refresh that has at least one source until every source
     * has reported success or error.
     */
    private volatile boolean mSearchProvidersUpdating = false;
    /**
     * Time of the last successful source download, or -1 before any; it throttles
     * updateAvailableSearchProviders.
     */
    private long mSearchProvidersLastUpdate = -1;
    /**
     * Held only in memory, so a new instance starts with the short interval; setSources sets it
     * and each config request clears it.
     */
    private boolean mLastRequestSucceded = false;

    SearchProviderManager(MainActivity context) {
        mContext = context;
    }

    /**
     * One stored source entry; predefined marks URLs that came from the config endpoint, the only
     * ones delete_old_providers may remove.
     */
    private static class SearchProviderSource {
        String url;
        boolean predefined;

        SearchProviderSource(String url, boolean predefined) {
            this.url = url;
            this.predefined = predefined;
        }

        /**
         * Equality uses the URL alone, so contains and remove in setSources match entries whatever
         * their predefined flag.
         */
        @Override
        public boolean equals(Object o) {
            if(o instanceof SearchProviderSource) {
                return TextUtils.equals(url, ((SearchProviderSource)o).url);
            }
            return false;
        }
    }

    /**
     * JSON file holding the list of SearchProviderSource entries, inside the live-tv external data
     * directory.
     */
    private File getPrefsPath() {
        File dataDir = IxriTra.getExternalFilesDir("live-tv", true);
        return new File(dataDir, "channel-source-providers.json");
    }

    /**
     * Reads the stored source list; a missing file or any read or parse error yields an empty
     * list, the error being logged.
     */
    private List<SearchProviderSource> getSearchProvidersSources() {
        List<SearchProviderSource> res = new ArrayList<>();
        try {
            File path = getPrefsPath();
            if(path == null) {
                return res;
            }
            if(path.exists()) {
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
                Gson gson = new Gson();
                res = gson.fromJson(br, new TypeToken<List<SearchProviderSource>>(){}.getType());
                br.close();
            }
        }
        catch(Throwable e) {
            Logger.e(TAG, "getSearchProvidersSources", e);
        }

        return res;
    }

    /**
     * Returns the delay in milliseconds before this should be called again: the time left on the
     * current interval when it is too early, otherwise the short interval after starting a
     * request. The request is only enqueued here; its reply is handled on an OkHttp thread by
     * setSources.
     */
    public long updateSearchProvidersSources() {
        long wait = millisUntilUpdate();
        if(wait > 0) {
            if(VERBOSE) Logger.v(TAG, "updateSearchProvidersSources: wait: " + wait);
            return wait;
        }

        // Short ids of every installed app except this one go into the aa parameter, which is left
        // out when that list is empty.
        String ixritraApp = IxriTra.getApplicationId();
        List<String> appIds = new ArrayList<>();
        List<AppInfo> installedApps = IxriTra.getInstalledApps();
        for(AppInfo info: installedApps) {
            String appId = info.getApplicationId();
            if(!TextUtils.equals(appId, ixritraApp)) {
                appIds.add(IxriTra.makeShortAppId(appId));
            }
        }

        HttpUrl.Builder httpBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host("android.ixritra.net")
                .addPathSegment("config")
                .addPathSegment("sps")
                .addQueryParameter("app", ixritraApp)
                .addQueryParameter("v", String.valueOf(IxriTra.getApplicationVersionCode()))
                .addQueryParameter("auth", String.valueOf(mContext.getAuthLevel()))
                .addQueryParameter("lang", IxriTra.getCurrentLanguage())
                .addQueryParameter("fit", String.valueOf(IxriTra.getFirstInstallationTime()));

        if(appIds.size() > 0) {
            httpBuilder.addQueryParameter("aa", TextUtils.join(",", appIds));
        }

        HttpUrl httpUrl = httpBuilder.build();
        OkHttpClient client = org.ixritra.resolver.CustomNetworkHandler.makeClient(mContext, true);
        Request request = new Request.Builder()
                .url(httpUrl)
                .build();

        // The timestamp is saved before the request runs, so a failure also waits a full interval
        // before the next attempt, and clearing the success flag makes that interval the short one
        // until setSources runs.
        SearchProvidersPreferences.setLastUpdatedAt(mContext, System.currentTimeMillis());
        mLastRequestSucceded = false;

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Logger.e(TAG, "request failed: " + e.getMessage(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the body on every path; IO errors are logged and
                // rethrown to OkHttp, while Gson or other errors are only logged.
                try (ResponseBody responseBody = response.body()) {
                    if (responseBody == null) {
                        throw new IOException("Null response body");
                    }

                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }

                    String bodyString = responseBody.string();
                    SearchProviderSourcesResponse providersResp = new Gson().fromJson(bodyString, SearchProviderSourcesResponse.class);
                    setSources(providersResp);
                }
                catch (IOException e) {
                    Logger.e(TAG, "request failed: " + e.getMessage());
                    throw e;
                }
                catch (Exception e) {
                    Logger.e(TAG, "request failed", e);
                }
            }
        });

        return UPDATE_INTERVAL_SHORT;
    }

    /**
     * Time left until the next config request. Example: a request 20,000 ms ago with no success
     * since gives 60,000 - 20,000 = 40,000; after a success it is 3,600,000 - 20,000 = 3,580,000.
     * A stored -1, written by reset, means fetch now; zero or negative means due.
     */
    private long millisUntilUpdate() {
        long lastUpdatedAt = SearchProvidersPreferences.getLastUpdatedAt(mContext);
        if(lastUpdatedAt == -1)
            return 0;

        long ago = System.currentTimeMillis() - lastUpdatedAt;
        long interval = mLastRequestSucceded ? UPDATE_INTERVAL_LONG : UPDATE_INTERVAL_SHORT;
        return interval - ago;
    }

    /**
     * Merges the endpoint's source URLs into the stored list. Each URL not yet stored is added as
     * predefined; every predefined entry whose URL is absent from the reply stays in
     * predefinedSources and is removed when delete_old_providers is set. Entries not marked
     * predefined are never removed here.
     */
    private void setSources(final SearchProviderSourcesResponse response) throws IOException {
        if(VERBOSE) Logger.v(TAG, "setSources");

        // Set before any file work, so even an unchanged or unwritable list counts as success and
        // selects the long interval.
        mLastRequestSucceded = true;

        File path = getPrefsPath();
        if(path == null) {
            if(VERBOSE) Logger.v(TAG, "setSources: sources file is null");
            return;
        }

        List<SearchProviderSource> currentSources = getSearchProvidersSources();
        if(VERBOSE) Logger.v(TAG, "setSources: currentSources=" + currentSources.size());

        List<SearchProviderSource> predefinedSources = new ArrayList<>();
        for(SearchProviderSource source: currentSources) {
            if(source.predefined) {
                predefinedSources.add(source);
            }
        }
        if(VERBOSE) Logger.v(TAG, "setSources: predefinedSources=" + predefinedSources.size());

        boolean needUpdate = false;

        if(VERBOSE) Logger.v(TAG, "setSources: response.sources=" + (response.sources == null ? "null" : response.sources.length));

        if(response.sources != null) {
            // add new source
            for(String url: response.sources) {
                SearchProviderSource source = new SearchProviderSource(url, true);
                if(!currentSources.contains(source)) {
                    currentSources.add(source);
                    needUpdate = true;
                }
                // Whatever remains in predefinedSources after this loop was not listed by the
                // endpoint.
                predefinedSources.remove(source);
            }
        }

        if(VERBOSE) Logger.v(TAG, "setSources: delete_old=" + response.delete_old_providers + " predefinedSources=" + predefinedSources.size());
        if(response.delete_old_providers) {
            // delete old predefined sources
            if(predefinedSources.size() > 0) {
                needUpdate = true;
                for(SearchProviderSource source: predefinedSources) {
                    currentSources.remove(source);
                }
            }
        }

        // The file is rewritten, providers refreshed and the badge flag set only when something
        // was added or removed. Example: stored [A predefined, B not], reply [C] with
        // delete_old_providers gives [B, C].
        if(needUpdate) {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path)));
            Gson gson = new Gson();
            bw.write(gson.toJson(currentSources));
            if(VERBOSE) Logger.v(TAG, "setSources: updated: currentSources=" + currentSources.size());
            bw.close();
            updateAvailableSearchProviders();
            LegacyPreferences.setShowSearchBadge(mContext, true);
        }

        // Providers sent directly in the reply are handed to the activity whether or not the
        // source list changed.
        if(response.providers != null) {
            if(VERBOSE) Logger.v(TAG, "setSources: add providers=" + response.providers.length);
            mContext.addSearchProviders(response.providers);
        }
    }

    /**
     * Downloads one source as text and parses it into providers, reporting through callback on the
     * OkHttp thread; errors while building the request are reported the same way.
     */
    private void fetchSearchProvidersFromSource(final String url, final org.ixritra.sdk.controller.Callback<List<SearchProvider>> callback) {

        try {
            OkHttpClient client = org.ixritra.resolver.CustomNetworkHandler.makeClient(mContext, false);
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    Logger.e(TAG, "fetchSearchProvidersFromSource: failed: url=" + url, e);
                    callback.onError(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (ResponseBody responseBody = response.body()) {
                        if (responseBody == null) {
                            throw new IOException("Null response body");
                        }

                        if (!response.isSuccessful()) {
                            throw new IOException("Unexpected code " + response);
                        }

                        String bodyString = responseBody.string();
                        String[] lines = bodyString.split("\n");

                        List<SearchProvider> items = new ArrayList<>();

                        boolean sources_started = false;

                        // Lines before the marker are skipped. After it, each line starting with
                        // the 10-character prefix "* | Name: " must be followed by one starting
                        // with the 16-character "  | Source URL: "; for example "* | Name: `News`"
                        // then "  | Source URL: u" gives title News, backticks removed, and URL u.
                        // Any other next line fails the whole source, and a Name line at the very
                        // end raises an index error that is reported as a failure.
                        for(int i = 0; i < lines.length; i++) {
                            String line = lines[i];
                            if(!sources_started) {
                                if(TextUtils.equals(line.trim(), "// sources are added below this line")) {
                                    sources_started = true;
                                }
                                continue;
                            }

                            if(line.startsWith("* | Name: ")) {
                                String title = line.substring(10).trim().replace("`", "");
                                // Advances i, so the URL line is consumed here and not examined
                                // again by the loop.
                                String nextLine = lines[++i];
                                if(nextLine.startsWith("  | Source URL: ")) {
                                    String sourceUrl = nextLine.substring(16).trim();
                                    SearchProvider item = new SearchProvider(title, sourceUrl);
                                    items.add(item);
                                }
                                else {
                                    throw new Exception("Malformed source list");
                                }
                            }
                        }

                        callback.onSuccess(items);
                    }
                    catch (IOException e) {
                        callback.onError(e.getMessage());
                        throw e;
                    }
                    catch (Exception e) {
                        callback.onError(e.getMessage());
                        Logger.e(TAG, "error", e);
                    }
                }
            });
        }
        catch (Throwable e) {
            Logger.e(TAG, "fetchSearchProvidersFromSource: error", e);
            callback.onError(e.getMessage());
        }
    }

    /**
     * Rebuilds mSearchProviders from every stored source. It returns at once while a refresh is
     * running or within one minute of the last successful download. The list is cleared first and
     * filled per source as replies arrive, so readers may see a partial list; the pending counter
     * clears the busy flag once each source has reported. With no sources the flag stays false and
     * the list ends empty.
     */
    public void updateAvailableSearchProviders() {
        if(VERBOSE) Logger.v(TAG, "updateAvailableSearchProviders: start");

        if(mSearchProvidersUpdating) {
            Logger.v(TAG, "updateAvailableSearchProviders: in progress");
            return;
        }
        if(mSearchProvidersLastUpdate != -1) {
            long sinceLastUpdate = System.currentTimeMillis() - mSearchProvidersLastUpdate;
            if(sinceLastUpdate < UPDATE_INTERVAL_SHORT) {
                Logger.v(TAG, "updateAvailableSearchProviders: skip: age=" + sinceLastUpdate);
                return;
            }
        }
        final List<SearchProviderSource> sources = getSearchProvidersSources();

        if(sources.size() > 0) {
            mSearchProvidersUpdating = true;
        }

        mSearchProviders.clear();

        Logger.v(TAG, "updateAvailableSearchProviders: start: sources=" + sources.size());

        final AtomicInteger pending = new AtomicInteger(sources.size());

        for(SearchProviderSource source: sources) {
            fetchSearchProvidersFromSource(source.url, new org.ixritra.sdk.controller.Callback<List<SearchProvider>>() {
                @Override
                public void onSuccess(List<SearchProvider> result) {
                    Logger.v(TAG, "updateAvailableSearchProviders: done: count=" + result.size());
                    onGotAvailableSearchProviders(result);
                    // Only successes move the throttle timestamp, so a refresh in which every
                    // source fails can be retried at once.
                    mSearchProvidersLastUpdate = System.currentTimeMillis();
                    if(pending.decrementAndGet() == 0) {
                        mSearchProvidersUpdating = false;
                    }
                }

                @Override
                public void onError(String err) {
                    Logger.e(TAG, "getAvailableSearchProviders: failed to get search providers: " + err);
                    if(pending.decrementAndGet() == 0) {
                        mSearchProvidersUpdating = false;
                    }
                }
            });
        }
    }

    /**
     * Appends one source's providers and tells local receivers that the list changed.
     */
    private void onGotAvailableSearchProviders(final List<SearchProvider> providers) {
        mSearchProviders.addAll(providers);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BROADCAST_ACTION_AVAILABLE_SEARCH_PROVIDERS_UPDATED));
    }

    /**
     * Returns the live shared list, not a copy, so later refreshes show through it.
     */
    List<SearchProvider> getAvailableSearchProviders() {
        return mSearchProviders;
    }

    /**
     * Clears the stored timestamp so the next updateSearchProvidersSources call sends its request
     * at once.
     */
    public void reset() {
        SearchProvidersPreferences.setLastUpdatedAt(mContext, -1);
    }
}
