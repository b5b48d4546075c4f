/*
 * Implements the setup screen's activity contract by forwarding sign-in, cache clearing,
 * self-update, remote-engine and main-state calls to a presenter. The engine comes from the
 * TvApplication singleton and engine API access from EngineApi's singleton. Notification calls go
 * to the AppNotificationManager held by IxriTraEngineBaseApplication. Channel, EPG, search, tuning
 * and player members return 0, null or empty collections, or do nothing, so their callers must
 * cope with such values.
 */
package org.ixritra.tvprovider;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.ixritra.engine.IxriTraEngineBaseApplication;
import org.ixritra.engine.appnotification.AppNotificationManager;
import org.ixritra.engine.presenters.MainContract;
import org.ixritra.sdk.appnotifications.AppNotification;
import org.ixritra.sdk.appnotifications.AppNotificationSpecificPlayer;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.Engine;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.ContentProvider;
import org.ixritra.sdk.controller.api.response.SearchProviderResponse;
import org.ixritra.sdk.state.AuthState;
import org.ixritra.sdk.state.MainState;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.TvApplication;
import org.ixritra.tvapp.TvInputService;
import org.ixritra.tvapp.main.ChannelDataManager;
import org.ixritra.tvapp.main.ChannelTuner;
import org.ixritra.tvapp.main.SearchProviderManager;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.model.EpgSource;
import org.ixritra.tvapp.model.SearchProvider;
import org.ixritra.tvapp.setup.MainActivityContract;

import rx.Completable;

public class MainTvActivityDelegate implements MainActivityContract {
    /**
     * Receives user actions and supplies the current main state; it is set once by the
     * constructor.
     */
    private final MainContract.Presenter presenter;

    public MainTvActivityDelegate(MainContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void clearCache() {

        presenter.clearEngineCacheClicked();
    }

    @Override
    public String getAuthLogin() {
        return getEngine().getAuthLogin();
    }

    @Override
    public boolean isSignedIn() {
        // Returns false rather than throwing when the auth state or its auth data is null.
        AuthState s = presenter.getState().auth;
        return s != null && s.getAuthData() != null && s.getAuthData().isSignedIn();
    }

    @Override
    public boolean hasPremium() {
        // Uses the same null chain as isSignedIn: missing auth state or data counts as no premium.
        AuthState s = presenter.getState().auth;
        return s != null && s.getAuthData() != null && s.getAuthData().hasPremium();
    }

    @Override
    public void signInGoogle() {
        presenter.signInGoogle();
    }

    @Override
    public int getChannelsCount() {
        // Constant 0 no matter what channels exist; getCurrentChannelId and getLockedChannelCount
        // do the same.
        return 0;
    }

    @Override
    public long getCurrentChannelId() {
        return 0;
    }

    @Override
    public void removeEpgSource(String name, boolean update) {

    }

    @Override
    public void exitSetup(boolean playLastChannel) {

    }

    @Override
    public void notifySearchProviderUpdated(int position) {

    }


    @Override
    public Engine getEngine() {
        // Looked up on each call rather than cached, so it follows whatever engine the application
        // holds at that moment.
        return TvApplication.getInstance().getEngine();
    }

    @Override
    public void addEpgSource(EpgSource epgSource, boolean update) {
    }

    @Override
    public ChannelDataManager getChannelDataManager() {
        // Returns null, as do getChannelTuner, getSearchProviderManager, the search provider
        // getters and getCurrentSession; check the result before dereferencing it.
        return null;
    }

    @Override
    public int getLockedChannelCount() {
        return 0;
    }

    @Override
    public void resetEpgSources() {
    }

    @Override
    public void updateEpgSource(String id, String title, boolean update) {
    }


    @Override
    public Collection<EpgSource> getEpgSources() {
        // A fresh empty list on each call, never null.
        return new ArrayList<>();
    }

    @Override
    public ContentProvider[] getContentProviders() {
        // An empty array rather than null, so callers can iterate it directly.
        return new ContentProvider[0];
    }

    @Override
    public ChannelTuner getChannelTuner() {
        return null;
    }

    @Override
    public void tuneToChannel(Channel channel) {

    }

    @Override
    public void tuneToChannel(long channelId) {

    }

    @Override
    public void enterPictureInPictureMode() {

    }

    @Override
    public void onLanguageChanged() {

    }

    @Override
    public Completable selfUpdateClicked() {
        // Completable here is the RxJava 1 type from the rx package, while observeMainState
        // returns an RxJava 3 Observable; the two need an adapter to be combined.
        return presenter.selfUpdateClicked();
    }

    @Override
    public Completable checkSelfUpdate() {
        return presenter.checkSelfUpdate();
    }

    @Override
    public Observable<MainState> observeMainState() {
        return presenter.observeMainState();
    }

    @Override
    public List<SearchProvider> getAvailableSearchProviders() {
        return new ArrayList<>();
    }

    @Override
    public SearchProviderManager getSearchProviderManager() {
        return null;
    }

    @Override
    public void showSearchSettings() {
        // do nothing
    }

    @Override
    public void showSearch(boolean mic, boolean settings, boolean focusKeyboard, boolean showKeyboard) {
        // do nothing
    }

    @Override
    public void setCurrentSearchProvider(int index) {

    }

    @Override
    public SearchProviderResponse getCurrentSearchProvider() {
        return null;
    }

    @Override
    public SearchProviderResponse getSearchProvider(int index) {
        return null;
    }

    @Override
    public TvInputService.Session getCurrentSession() {
        return null;
    }

    @Override
    public void showMiniPlayer(boolean video, boolean audio) {

    }

    @Override
    public void hideMiniPlayer() {

    }

    @Override
    public void enableRemoteEngine(String user, int port, String channelName) {
        // Passes the arguments to the presenter unchanged; the port is not checked here.
        presenter.enableRemoteEngine(user, port, channelName);
    }

    @Override
    public void withEngineApi(Callback<EngineApi> callback) {
        // Runs synchronously: the callback is invoked on the calling thread before this method
        // returns. It gets onSuccess when the engine API reports running, otherwise onError with a
        // fixed message.
        EngineApi api = EngineApi.getInstance();
        if(api.isRunning()) {
            callback.onSuccess(api);
        }
        else {
            callback.onError("Engine is not running");
        }
    }

    @Override
    public Observable<EngineApi> getEngineApi() {
        // Each subscription runs the running check once, at subscribe time. It then either emits
        // the API and completes, or fails with a Throwable carrying the callback's message;
        // nothing is emitted later if the engine starts.
        return Observable.create(emitter -> {

                    withEngineApi(new Callback<EngineApi>() {
                        @Override
                        public void onSuccess(EngineApi api) {
                            emitter.onNext(api);
                            emitter.onComplete();
                        }

                        @Override
                        public void onError(String msg) {
                            emitter.onError(new Throwable(msg));
                        }
                    });

                });
    }

    @Override
    public void updateSearchProviders() {

    }

    @Override
    public int getMainTheme() {
        // A fixed theme resource, independent of any state.
        return R.style.Theme_TV_GuidedStep_Grey;
    }

    @Override
    public List<AppNotification> getPlayerNotifications() {
        // All notification calls use the manager from IxriTraEngineBaseApplication, not
        // TvApplication.
        IxriTraEngineBaseApplication app = IxriTraEngineBaseApplication.getInstance();
        AppNotificationManager manager = app.getAppNotificationManager();
        return manager.getPlayerNotifications();
    }

    @Override
    public AppNotification getAppNotification(String id) {

        IxriTraEngineBaseApplication app = IxriTraEngineBaseApplication.getInstance();
        AppNotificationManager manager = app.getAppNotificationManager();
        return manager.getNotification(id);
    }

    @Override
    public void registerNotificationImpression(String source, AppNotification notification) {
        IxriTraEngineBaseApplication app = IxriTraEngineBaseApplication.getInstance();
        AppNotificationManager manager = app.getAppNotificationManager();
        manager.registerNotificationImpression(source, notification);
    }

    @Override
    public void appNotificationClicked(String source, String id) {
        IxriTraEngineBaseApplication app = IxriTraEngineBaseApplication.getInstance();
        AppNotificationManager manager = app.getAppNotificationManager();
        // The lookup comes first, so an unknown id does nothing instead of reaching
        // notificationClicked; the final argument is always null here.
        AppNotification notification = manager.getNotification(id);

        if(notification != null) {
            manager.notificationClicked(source, notification, null);
        }
    }

    @Override
    public List<AppNotificationSpecificPlayer> getSpecificPlayers() {
        // Uses the same manager as the other notification methods, reached through one chained
        // call.
        return IxriTraEngineBaseApplication.getInstance().getAppNotificationManager().getSpecificPlayers();
    }
}
