/*
 * Process-wide holder for the TV app's shared objects: context, TV input service, engine factory,
 * channel data manager and promo channel manager. initialize must run before getInstance or
 * context(), which throw otherwise. Later initialize calls return the first instance and ignore
 * their arguments. The constructor subscribes to engine events: engine start and stop drive the
 * channel data manager, and user preference changes are copied into TvPreferences.
 */
package org.ixritra.tvapp;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Engine;
import org.ixritra.sdk.controller.api.response.UserPreferences;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.main.ChannelDataManager;
import org.ixritra.tvapp.main.PromoChannelManager;
import org.ixritra.tvapp.preferences.TvPreferences;

/**
 * The singleton class that is used to access the global state.
 */
public class TvApplication {
    private static final String TAG = "AS/TvApp";

    public static final int REQUEST_CODE_SELECT_PLAYER = 1;
    public static final int REQUEST_CODE_SIGN_IN_GOOGLE = 2;

    /**
     * Shortcut for getInstance().getContext(); it throws IllegalStateException before initialize.
     */
    public static Context context() {
        return getInstance().getContext();
    }

    public static TvApplication getInstance() {
        if(sInstance == null) {
            throw new IllegalStateException("Must call initialize() before using getInstance()");
        }

        return sInstance;
    }

    /**
     * Double-checked locking: the unlocked check avoids synchronizing once the instance exists,
     * and the second check inside the lock stops two threads both constructing it.
     */
    public static TvApplication initialize(
            Context context,
            TvInputService tvInputService,
            Engine.Factory engineFactory
    ) {
        if(sInstance == null) {
            synchronized (TvApplication.class) {
                if(sInstance == null) {
                    sInstance = new TvApplication(
                            context,
                            tvInputService,
                            engineFactory);
                }
            }
        }

        return sInstance;
    }

    /**
     * volatile makes a fully constructed instance visible to threads that read it outside the lock
     * in initialize and getInstance.
     */
    private static volatile TvApplication sInstance;

    private final Context mContext;
    private final TvInputService mTvInputService;
    private final Engine.Factory mEngineFactory;
    private final ChannelDataManager mChannelDataManager;
    private final PromoChannelManager mPromoChannelManager;

    private TvApplication(
            final Context appContext,
            TvInputService tvInputService,
            Engine.Factory engineFactory
    ) {
        mContext = appContext;
        mTvInputService = tvInputService;
        mEngineFactory = engineFactory;
        // Built first because the ChannelDataManager constructor takes the promo manager.
        mPromoChannelManager = new PromoChannelManager(appContext);
        mChannelDataManager = new ChannelDataManager(
                mContext,
                mTvInputService,
                mPromoChannelManager);

        // The subscription is not stored, so this handler stays registered for as long as the
        // event source keeps it; stream errors go to Logger.e.
        IxriTra.engineEvent().subscribe(event -> {
            Logger.v(TAG, "got engine event: " + event);
            // Event names not listed here are ignored.
            switch(event.getName()) {
                case "engine-started":
                    mChannelDataManager.start();
                    break;
                case "engine-stopped":
                    mChannelDataManager.stop();
                    break;
                case "user-preferences-changed":
                    // The anonymous TypeToken subclass captures the full target type for decoding
                    // the preferences object.
                    UserPreferences prefs = event.getObject("preferences", new TypeToken<UserPreferences>() {});
                    if(prefs != null) {
                        // Each preference is applied only when present; a null field means the
                        // server sent no change, so a partial update leaves the other local
                        // settings untouched.
                        Boolean newParentalControlsEnabled = prefs.getParentalControlsEnabled();
                        if(newParentalControlsEnabled != null) {
                            TvPreferences.setParentalControlsEnabled(
                                    getContext(),
                                    newParentalControlsEnabled,
                                    false);
                        }

                        Boolean newParentalControlsLockSearch = prefs.getParentalControlsLockSearch();
                        if(newParentalControlsLockSearch != null) {
                            TvPreferences.setLockSearchWhenParentalControlsEnabled(
                                    getContext(),
                                    newParentalControlsLockSearch,
                                    false);
                        }

                        Boolean newReverseDpadNavigation = prefs.getReverseDpadNavigation();
                        if(newReverseDpadNavigation != null) {
                            TvPreferences.setReverseDpadNavigation(
                                    getContext(),
                                    newReverseDpadNavigation,
                                    false);
                        }

                        Boolean newChannelEditorAutoplay = prefs.getChannelEditorAutoplay();
                        if(newChannelEditorAutoplay != null) {
                            TvPreferences.setChannelEditorAutoplay(
                                    getContext(),
                                    newChannelEditorAutoplay,
                                    false);
                        }

                        String newPin = prefs.getParentalControlsPin();
                        if(newPin != null) {
                            TvPreferences.setPin(getContext(), newPin, false);
                        }
                    }
                    break;
            }
        }, Logger::e);
    }

    public Context getContext() {
        return mContext;
    }

    public TvInputService getTvInputService() {
        return mTvInputService;
    }

    public ChannelDataManager getChannelDataManager() {
        return mChannelDataManager;
    }

    public PromoChannelManager getPromoChannelManager() {
        return mPromoChannelManager;
    }

    /**
     * Delegates to the input service on every call rather than caching the result.
     */
    public TvContractUtils getTvContractUtils() {
        return mTvInputService.getTvContractUtils();
    }

    /**
     * Asks the factory each time, so callers get whatever engine instance it currently returns.
     */
    public Engine getEngine() {
        return mEngineFactory.getInstance();
    }
}
