/*
 * Declares both sides of the main screen: Activity is what the presenter drives (rendering a
 * MainState, showing screens, sending JS events, reporting installer state), and Presenter is what
 * the screen calls, from start and stop around its lifetime to the handlers of its menus, account
 * and purchases.
 */
package org.ixritra.engine.presenters;

import com.getcapacitor.JSObject;

import io.reactivex.rxjava3.core.Observable;

import org.ixritra.engine.state.InstallerState;
import org.ixritra.engine.webview.BillingClientDelegate;
import org.ixritra.sdk.state.MainState;

import rx.Completable;

/**
 * The engine app's main screen and its presenter.
 */
public interface MainContract {
    interface Activity {
        void showMainScreen();
        Presenter getPresenter();
        /**
         * reloadPreferences asks the screen to reload its preference views as well; MainPresenter
         * passes false each time.
         */
        void render(MainState state, boolean reloadPreferences);
        boolean isActivityResumed();
        void homeScreenReady();
        void webAppReady();
        void showBoundDevices();
        void sendJsEvent(String eventName, JSObject eventData);
        void reloadUi();
        BillingClientDelegate getBillingClientDelegate();
        void notifyAppInstalledOrRemoved();
        void crashWebView();
        void purchaseFinished();
        void emitInstallerState(InstallerState state);
    }

    interface Presenter {
        void start();
        void stop();
        MainState getState();
        Observable<MainState> observeMainState();
        void signInEngine(String email, String password);
        void signInGoogle();
        void signOut();
        void upgradeClicked();
        void topupClicked();
        void rateClicked(boolean rate);
        void licenseAgreementClicked();
        void logoClicked();
        void showRemoteControl();
        void showPreferencesClicked(String type);
        void showAboutClicked();
        void clearEngineCacheClicked();
        void reportProblemClicked(String comment);
        void stopAppClicked();
        /**
         * selfUpdateClicked completes once the engine start has been requested; checkSelfUpdate
         * completes once the engine's version is known, or fails with its error.
         */
        Completable selfUpdateClicked();
        Completable checkSelfUpdate();
        void enableRemoteEngine(String user, int port, String channelName);
        void setPreference(String preferenceFile, String key, Object value);
        void doInAppPurchase(String skuType, String productId);
    }
}
