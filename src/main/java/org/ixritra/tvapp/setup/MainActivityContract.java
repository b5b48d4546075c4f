/*
 * Declares what the setup fragments need from their host activity: engine access, EPG source list
 * editing, channel data and tuning, search providers, app notifications, self-update, sign-in and
 * mini-player control. Engine access comes in two styles, an RxJava 3 Observable from getEngineApi
 * and a callback through withEngineApi, while the self-update calls return the older rx
 * Completable type.
 */
package org.ixritra.tvapp.setup;

import io.reactivex.rxjava3.core.Observable;

import java.util.Collection;
import java.util.List;

import org.ixritra.sdk.appnotifications.AppNotification;
import org.ixritra.sdk.appnotifications.AppNotificationSpecificPlayer;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.Engine;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.ContentProvider;
import org.ixritra.sdk.controller.api.response.SearchProviderResponse;
import org.ixritra.sdk.state.MainState;
import org.ixritra.tvapp.TvInputService;
import org.ixritra.tvapp.exceptions.EpgSourceExistsException;
import org.ixritra.tvapp.main.ChannelDataManager;
import org.ixritra.tvapp.main.ChannelTuner;
import org.ixritra.tvapp.main.SearchProviderManager;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.model.EpgSource;
import org.ixritra.tvapp.model.EpgSourceManager;
import org.ixritra.tvapp.model.SearchProvider;

import rx.Completable;

public interface MainActivityContract {
    int getMainTheme();
    Observable<EngineApi> getEngineApi();
    Engine getEngine();
    List<AppNotificationSpecificPlayer> getSpecificPlayers();
    /**
     * ImportPlaylistFragment reads this to draw EPG rows and to attach sources after import.
     */
    Collection<EpgSource> getEpgSources();
    void exitSetup(boolean success);
    boolean isSignedIn();
    String getAuthLogin();
    Observable<MainState> observeMainState();
    void signInGoogle();
    void onLanguageChanged();
    void appNotificationClicked(String notificationId, String payload);
    void registerNotificationImpression(String notificationId, AppNotification notification);
    AppNotification getAppNotification(String id);
    void resetEpgSources();
    /**
     * ImportPlaylistFragment calls this with ignoreMissingId false and skips sources that throw
     * either exception.
     */
    void addEpgSource(EpgSource epgSource, boolean ignoreMissingId) throws EpgSourceExistsException, EpgSourceManager.UnsupportedFormatException;
    /**
     * The import step removes sources with resetId true.
     */
    void removeEpgSource(String id, boolean resetId);
    void updateEpgSource(String oldId, String newUrl, boolean ignoreMissingId) throws EpgSourceExistsException;
    Completable checkSelfUpdate();
    Completable selfUpdateClicked();
    boolean hasPremium();
    List<AppNotification> getPlayerNotifications();
    ContentProvider[] getContentProviders();
    void showSearch(boolean immediateSearch, boolean forceVoiceSearch, boolean skipPremiumCheck, boolean resetProvider);
    void showSearchSettings();

    ChannelDataManager getChannelDataManager();
    ChannelTuner getChannelTuner();

    TvInputService.Session getCurrentSession();
    void tuneToChannel(long channelId);
    /**
     * LockChannelsFragment tunes by Channel once the focus delay has passed.
     */
    void tuneToChannel(Channel channel);
    /**
     * LockChannelsFragment treats -1 as no current channel.
     */
    long getCurrentChannelId();

    int getLockedChannelCount();
    int getChannelsCount();

    SearchProviderManager getSearchProviderManager();
    void updateSearchProviders();
    List<SearchProvider> getAvailableSearchProviders();
    SearchProviderResponse getSearchProvider(int itemId);
    void setCurrentSearchProvider(int providerId);
    void notifySearchProviderUpdated(int providerId);
    SearchProviderResponse getCurrentSearchProvider();
    void enableRemoteEngine(String host, int port, String token);
    void enterPictureInPictureMode();
    void showMiniPlayer(boolean switchChannel, boolean isPreview);
    void hideMiniPlayer();
    void clearCache();

    /**
     * ImportPlaylistFragment uses this for parsing and import, handling both onSuccess and
     * onError.
     */
    public void withEngineApi(Callback<EngineApi> callback);
}
