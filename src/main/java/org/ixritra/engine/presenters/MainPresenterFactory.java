/*
 * Drives the main screen from the playback manager's engine events. start counts the screen's
 * starts to decide on the rate prompt, then subscribes to a PlaybackManagerClient; once the
 * manager arrives, the presenter registers as its callback and starts the engine, and stop undoes
 * both. Engine callbacks and account actions edit one shared MainState held in a BehaviorSubject.
 * Each change goes through publish, which adds the discovery server's state, emits the MainState
 * and renders it.
 */
package org.ixritra.engine.presenters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import org.ixritra.engine.IxriTraEngineBaseApplication;
import org.ixritra.engine.IxriTraManagerImpl;
import org.ixritra.engine.MainActivity;
import org.ixritra.engine.PlaybackManager;
import org.ixritra.engine.ReportProblemFragment;
import org.ixritra.engine.acecast.server.IxriTraDiscoveryServer;
import org.ixritra.engine.helpers.IntentHelper;
import org.ixritra.engine.webview.BillingClientDelegate;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.AuthData;
import org.ixritra.sdk.controller.api.response.VersionResponse;
import org.ixritra.sdk.state.AppUpdateState;
import org.ixritra.sdk.state.AuthState;
import org.ixritra.sdk.state.MainState;
import org.ixritra.sdk.state.RemoteEngineState;
import org.ixritra.sdk.state.SelectedEngineState;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.TvApplication;

import rx.Completable;

public class MainPresenterFactory {
    /**
     * The presenter of the engine app's main screen over the playback manager and the engine.
     */
    public static MainContract.Presenter create(Context context, MainContract.Activity activity, boolean isNightMode) {
        return new MainPresenter(context, activity, isNightMode);
    }

    /**
     * Serves as both the screen's presenter and the playback manager's callback; engine events
     * arrive only while it is registered, between the manager's arrival after start and the call
     * to stop.
     */
    private static class MainPresenter implements MainContract.Presenter, IxriTraManagerImpl.Callback {
        private static final String TAG = "AS/MainPresenter";
        // pages of the account and of the agreement, on the maker's site
        private static final String UPGRADE_URL = "https://streamvendor.example/about/premium";
        private static final String TOPUP_URL = "https://streamvendor.example/about/topup";
        private static final String LICENSE_AGREEMENT_URL = "https://streamvendor.example/about/license";
        /**
         * The start count and the rate answer are kept in the default shared preferences, so they
         * last across runs.
         */
        private static final String PREF_STARTS = "main_screen_starts";
        private static final String PREF_RATE_ANSWERED = "rate_answered";
        // the rate prompt shows from this start of the screen on, until it is answered
        private static final int RATE_PROMPT_STARTS = 5;

        private final Context mContext;
        private final MainContract.Activity mActivity;
        private final SharedPreferences mPrefs;
        /**
         * Holds a single MainState object that every method edits in place and then republishes;
         * getState returns that same object, so an edit is visible even before publish is called.
         */
        private final BehaviorSubject<MainState> mState;
        private Disposable mConnection;
        private PlaybackManager mPlaybackManager;
        /**
         * The email given at the last engine sign-in; AuthState shows it only while the engine's
         * AuthData says the user is signed in.
         */
        private String mEngineLogin;

        MainPresenter(Context context, MainContract.Activity activity, boolean isNightMode) {
            mContext = context;
            mActivity = activity;
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            MainState state = MainState.create(isNightMode, IxriTra.isEngineActivated());
            // The auth starts empty and not in progress, so auth is never null when
            // onEngineConnected or signInEngine read getAuthData().
            state.auth = new AuthState(null, false, null, null, false, null, null);
            mState = BehaviorSubject.createDefault(state);
        }

        @Override
        public void start() {
            // Example: after three earlier starts the count becomes 4 and no prompt shows; on the
            // fifth start 5 >= RATE_PROMPT_STARTS, so the prompt shows unless rateClicked has
            // stored an answer.
            int starts = mPrefs.getInt(PREF_STARTS, 0) + 1;
            mPrefs.edit().putInt(PREF_STARTS, starts).apply();
            MainState state = getState();
            state.showRateDialog = starts >= RATE_PROMPT_STARTS && !mPrefs.getBoolean(PREF_RATE_ANSWERED, false);
            publish(state);

            // The lambda runs once the service connects, which may be after start returns; the
            // subscription is kept so that stop can dispose it, which disconnects the client.
            mConnection = PlaybackManagerClient.connect(mContext).subscribe(pm -> {
                mPlaybackManager = pm;
                // Set without a publish; the value reaches the screen with the next published
                // state.
                getState().googleServiceAvailable = pm.isGoogleApiAvailable();
                pm.addCallback(this);
                pm.startEngine();
            });
        }

        @Override
        public void stop() {
            // Removing the callback first keeps engine events from publishing after the screen
            // stops, and disposing the connection disconnects the client.
            if(mPlaybackManager != null) {
                mPlaybackManager.removeCallback(this);
                mPlaybackManager = null;
            }
            if(mConnection != null) {
                mConnection.dispose();
            }
        }

        @Override
        public MainState getState() {
            return mState.getValue();
        }

        @Override
        public Observable<MainState> observeMainState() {
            return mState;
        }

        private void publish(MainState state) {
            // publish is the single route to the screen, and it refreshes aceCastServer each time,
            // so every render carries the discovery server's current state, or null when the
            // application has no server.
            IxriTraDiscoveryServer aceCastServer = IxriTraEngineBaseApplication.getInstance().getAceCastServer();
            state.aceCastServer = aceCastServer != null ? aceCastServer.getState() : null;
            mState.onNext(state);
            mActivity.render(state, false);
        }

        private void setEngineState(MainState.EngineState engineState) {
            MainState state = getState();
            state.engineState = engineState;
            publish(state);
        }

        private void setAuth(AuthData authData, boolean inProgress) {
            MainState state = getState();
            // The login is shown only when authData reports a signed-in user; a null authData, as
            // after a failed lookup or a sign-out, gives a signed-out state.
            state.auth = new AuthState(authData, false, null, authData != null && authData.isSignedIn() ? mEngineLogin : null,
                    inProgress, null, null);
            publish(state);
        }

        // Engine

        @Override
        public void onEngineConnected(EngineApi engineApi) {
            MainState state = getState();
            state.engineState = MainState.EngineState.RUNNING;
            state.engineHost = engineApi.getHost();
            state.enginePort = engineApi.getPort();
            // Host and port have no publish of their own; setAuth publishes them together with the
            // auth marked in progress, keeping the previous AuthData while the engine is asked.
            setAuth(state.auth.getAuthData(), true);
            // Either answer ends the in-progress mark: success stores the engine's AuthData, and
            // an error stores none.
            engineApi.getAuthData(new Callback<AuthData>() {
                @Override
                public void onSuccess(AuthData result) {
                    setAuth(result, false);
                }

                @Override
                public void onError(String err) {
                    Logger.e(TAG, "getAuthData: " + err);
                    setAuth(null, false);
                }
            });
            // The version check runs after a connect and after a failure alike, so the update
            // state follows the engine's latest outcome.
            publishUpdateState();
        }

        @Override
        public void onEngineFailed() {
            setEngineState(MainState.EngineState.FAILED);
            publishUpdateState();
        }

        /** The engine's answer is known: the install step gets its version, or the error. */
        private void publishUpdateState() {
            // Errors are only logged here, because checkSelfUpdate has already published them as
            // appUpdateError.
            checkSelfUpdate().subscribe(() -> {}, e -> Logger.v(TAG, "update check: " + e.getMessage()));
        }

        @Override
        public void onEngineUnpacking() {
            setEngineState(MainState.EngineState.UNPACKING);
        }

        @Override
        public void onEngineStarting() {
            setEngineState(MainState.EngineState.STARTING);
        }

        @Override
        public void onEngineStopped() {
            setEngineState(MainState.EngineState.IDLE);
        }

        /**
         * Activating the engine is having it run: once it answers, or fails, the callbacks publish
         * its version (active) or the error as the app's update state.
         */
        @Override
        public Completable selfUpdateClicked() {
            // fromAction defers the work until subscription; without a connected manager the
            // Completable fails with IllegalStateException and the engine is not started.
            return Completable.fromAction(() -> {
                if(mPlaybackManager == null) {
                    throw new IllegalStateException("not connected");
                }
                mPlaybackManager.startEngine();
            });
        }

        @Override
        public Completable checkSelfUpdate() {
            // Bridges the version Observable into the rx Completable that the contract returns;
            // the cancellation disposes the inner subscription when the caller unsubscribes.
            return Completable.fromEmitter(emitter -> {
                EngineApi api = mPlaybackManager != null ? mPlaybackManager.getEngineApi() : null;
                // With no engine the check fails as an engine error does.
                Observable<VersionResponse> versions = api != null ? api.getVersion() : Observable.error(new IllegalStateException("engine is not running"));
                Disposable d = versions.subscribe(version -> {
                    MainState state = getState();
                    // A version sets the update state from the engine's version name and code,
                    // clears any earlier error, and completes the Completable.
                    state.appUpdate = AppUpdateState.createInstallable(version.version, version.code, 100, "ACTIVE");
                    state.appUpdateError = null;
                    publish(state);
                    emitter.onCompleted();
                }, e -> {
                    MainState state = getState();
                    // Only the error message changes; appUpdate keeps whatever value it had
                    // before.
                    state.appUpdateError = e.getMessage();
                    publish(state);
                    emitter.onError(e);
                });
                emitter.setCancellation(d::dispose);
            });
        }

        @Override
        public void enableRemoteEngine(String host, int port, String token) {
            IxriTra.setSelectedEngineState(new SelectedEngineState(!IxriTra.isBaseApp(), true, new RemoteEngineState(host, port, token)));
        }

        // Account

        @Override
        public void signInEngine(String email, String password) {
            // Without a connected manager the sign-in is refused with a toast, and the auth state
            // stays untouched.
            if(mPlaybackManager == null) {
                IxriTra.toast("Engine is not running");
                return;
            }
            // Stored before the request so that setAuth can show the email once the result says
            // signed in.
            mEngineLogin = email;
            setAuth(getState().auth.getAuthData(), true);
            // A null AuthData in the callback means failure: the auth is cleared and a toast is
            // shown; any other result shows the main screen.
            mPlaybackManager.signInIxriTra(email, password, false, authData -> {
                setAuth(authData, false);
                if(authData == null) {
                    IxriTra.toast(mContext.getString(org.ixritra.engine.R.string.sign_in_failed));
                }
                else {
                    mActivity.showMainScreen();
                }
            });
        }

        @Override
        public void signInGoogle() {
            // Google sign-in needs a connected manager and an Activity to start it from; if either
            // is missing, or the manager gives no intent, the attempt is only logged.
            Intent intent = mPlaybackManager != null && mActivity instanceof android.app.Activity
                    ? mPlaybackManager.getGoogleSignInIntent((android.app.Activity) mActivity) : null;
            if(intent == null) {
                Logger.v(TAG, "signInGoogle: Google sign-in is not available");
                return;
            }
            ((android.app.Activity) mActivity).startActivityForResult(intent, MainActivity.REQUEST_CODE_SIGN_IN);
        }

        @Override
        public void signOut() {
            // Sign-out needs a running engine; the login and the auth are cleared only after the
            // engine confirms, and an error leaves them as they were.
            EngineApi api = mPlaybackManager != null ? mPlaybackManager.getEngineApi() : null;
            if(api == null) {
                return;
            }
            api.signOut(new Callback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    mEngineLogin = null;
                    setAuth(null, false);
                }

                @Override
                public void onError(String err) {
                    Logger.e(TAG, "signOut: " + err);
                }
            });
        }

        @Override
        public void upgradeClicked() {
            openPage(UPGRADE_URL);
        }

        @Override
        public void topupClicked() {
            openPage(TOPUP_URL);
        }

        private void openPage(String url) {
            // FLAG_ACTIVITY_NEW_TASK lets the page start from mContext even when that is not an
            // Activity context.
            Intent intent = new Intent(mContext, IxriTraEngineBaseApplication.getMainWebViewActivityClass()).setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }

        @Override
        public void rateClicked(boolean rate) {
            // The answer is stored either way, so a declined prompt does not come back on later
            // starts either.
            mPrefs.edit().putBoolean(PREF_RATE_ANSWERED, true).apply();
            if(rate) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + IxriTra.getApplicationId()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
            MainState state = getState();
            // Hides the prompt at once in this session; later starts read PREF_RATE_ANSWERED
            // instead.
            state.showRateDialog = false;
            publish(state);
        }

        @Override
        public void licenseAgreementClicked() {
            IxriTra.openWebViewActivity(mContext, LICENSE_AGREEMENT_URL);
        }

        @Override
        public void logoClicked() {
            showAboutClicked();
        }

        /**
         * No remote device is played to from this screen (state.showRemoteControl stays off).
         */
        @Override
        public void showRemoteControl() {
            Logger.v(TAG, "showRemoteControl: no remote device");
        }

        // Menu

        @Override
        public void showPreferencesClicked(String type) {
            showFragment(MainActivity.FRAGMENT_PREFERENCES, type);
        }

        @Override
        public void showAboutClicked() {
            showFragment(MainActivity.FRAGMENT_ABOUT, null);
        }

        private void showFragment(String id, String data) {
            // The fragment is requested through an intent to MainActivity; SINGLE_TOP hands it to
            // a MainActivity already on top rather than stacking another one.
            Intent intent = IntentHelper.getMainActivityIntent(mContext, MainActivity.ACTION_SHOW_FRAGMENT, null, null)
                    .putExtra(MainActivity.EXTRA_FRAGMENT_ID, id)
                    .putExtra(MainActivity.EXTRA_DATA, data)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mContext.startActivity(intent);
        }

        @Override
        public void clearEngineCacheClicked() {
            TvApplication.getInstance().getEngine().clearCache();
        }

        @Override
        public void reportProblemClicked(String comment) {
            ReportProblemFragment.sendReport("main", comment, true);
        }

        @Override
        public void stopAppClicked() {
            IxriTra.stopApp();
        }

        @Override
        public void setPreference(String preferenceFile, String key, Object value) {
            // After the engine takes the value, the same state is published again so that the
            // screen renders once more.
            TvApplication.getInstance().getEngine().setPreference(key, value);
            publish(getState());
        }

        @Override
        public void doInAppPurchase(String skuType, String productId) {
            BillingClientDelegate delegate = mActivity.getBillingClientDelegate();
            // A screen without a billing delegate ignores the purchase.
            if(delegate != null) {
                delegate.initInAppPurchaseWhenReady(skuType, productId);
            }
        }
    }
}
