/*
 * Opens the leanback guided-step setup screens in the activity's fragment container and forwards
 * activity events to whichever one is showing. Each show method builds its screen and goes through
 * showFragment, which posts hideHeader and hideMenu calls to MainPresenter on the main thread,
 * packs the auth data and sign-in flag into arguments and adds the fragment. mIsVisible blocks a
 * second screen until hide is called, and the notify methods act only when the container holds a
 * BaseGuidedStepFragment.
 */
package org.ixritra.tvapp.main;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.GuidedStepSupportFragment;

import org.ixritra.sdk.controller.api.response.AuthData;
import org.ixritra.sdk.utils.ThreadManager;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.setup.AddContentFragment;
import org.ixritra.tvapp.setup.BaseGuidedStepFragment;
import org.ixritra.tvapp.setup.PlaybackSettingsFragment;
import org.ixritra.tvapp.setup.RegionalSettingsFragment;
import org.ixritra.tvapp.setup.SearchSettingsFragment;
import org.ixritra.tvapp.setup.SyncingFragment;
import org.ixritra.tvapp.setup.TvSettingsFragment;
import org.ixritra.tvapp.setup.settings.AppSettingsFragment;

class SetupPresenter {
    private final MainActivity mActivity;
    /**
     * Set by showFragment and cleared only by hide; while true every show method does nothing, so
     * the code closing a setup screen must call hide.
     */
    private boolean mIsVisible = false;

    SetupPresenter(MainActivity activity) {
        mActivity = activity;
    }

    /**
     * Returns the fragment in the container only when it is a guided-step setup screen, else null,
     * so callers skip any other content.
     */
    private BaseGuidedStepFragment getCurrentGuidedStepFragment() {
        Fragment fragment = mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if(fragment instanceof BaseGuidedStepFragment) {
            return (BaseGuidedStepFragment)fragment;
        }

        return null;
    }

    /**
     * Key events are dropped when no setup screen is current.
     */
    void passthroughKeyEvent(KeyEvent keyEvent) {
        BaseGuidedStepFragment fragment = getCurrentGuidedStepFragment();
        if(fragment != null) {
            fragment.onKeyEvent(keyEvent);
        }
    }

    /**
     * Each show method below follows the same pattern and is ignored while a setup screen is
     * marked visible.
     */
    void showAddContentFragment(AuthData authData, boolean googleSigninIsAvailable) {
        if(!mIsVisible) {
            AddContentFragment fragment = new AddContentFragment();
            showFragment(fragment, authData, googleSigninIsAvailable);
        }
    }

    void showPlaybackSettings(AuthData authData, boolean googleSigninIsAvailable) {
        if(!mIsVisible) {
            PlaybackSettingsFragment fragment = new PlaybackSettingsFragment();
            showFragment(fragment, authData, googleSigninIsAvailable);
        }
    }

    void showSyncFragment(AuthData authData, boolean googleSigninIsAvailable) {
        if(!mIsVisible) {
            SyncingFragment fragment = new SyncingFragment();
            showFragment(fragment, authData, googleSigninIsAvailable);
        }
    }

    void showSearchSettingsFragment(AuthData authData, boolean googleSigninIsAvailable) {
        if(!mIsVisible) {
            SearchSettingsFragment fragment = new SearchSettingsFragment();
            showFragment(fragment, authData, googleSigninIsAvailable);
        }
    }

    void showRegionalSettingsFragment(AuthData authData, boolean googleSigninIsAvailable) {
        if(!mIsVisible) {
            RegionalSettingsFragment fragment = new RegionalSettingsFragment();
            showFragment(fragment, authData, googleSigninIsAvailable);
        }
    }

    void showAppSettingsFragment(AuthData authData, boolean googleSigninIsAvailable) {
        if(!mIsVisible) {
            AppSettingsFragment fragment = new AppSettingsFragment();
            showFragment(fragment, authData, googleSigninIsAvailable);
        }
    }

    void showTvSettingsFragment(AuthData authData, boolean googleSigninIsAvailable) {
        if(!mIsVisible) {
            TvSettingsFragment fragment = new TvSettingsFragment();
            showFragment(fragment, authData, googleSigninIsAvailable);
        }
    }

    /**
     * Called directly, it skips the visibility check that the show methods apply.
     */
    void showFragment(BaseGuidedStepFragment fragment, AuthData authData, boolean googleSigninIsAvailable) {
        // Posted with zero delay, these calls run later on the main thread, not inside this
        // method.
        ThreadManager.getInstance().postOnMainThread(() -> {
            MainPresenter.getInstance().hideHeader(false);
            MainPresenter.getInstance().hideMenu(false);
        }, 0);

        // Existing arguments on the fragment are kept and extended rather than replaced.
        Bundle args = fragment.getArguments();
        if(args == null) {
            args = new Bundle();
        }
        // The auth_data key is written only when auth data exists, so screens must handle its
        // absence; the sign-in flag is always written.
        if(authData != null) {
            args.putString("auth_data", authData.toJson());
        }
        args.putBoolean("google_sign_in_available", googleSigninIsAvailable);
        fragment.setArguments(args);

        // The flag is set before the add, so a repeated show call made meanwhile is ignored.
        mIsVisible = true;
        GuidedStepSupportFragment.add(mActivity.getSupportFragmentManager(), fragment, R.id.fragment_container);
    }

    void hide() {
        mIsVisible = false;
    }

    boolean isVisible() {
        return mIsVisible;
    }

    /**
     * The notify methods forward one event to the current setup screen and do nothing when none is
     * showing.
     */
    void notifyGoogleSignInAvailable(boolean available) {
        BaseGuidedStepFragment fragment = getCurrentGuidedStepFragment();
        if(fragment != null) {
            fragment.onGoogleSignInAvailable(available);
        }
    }

    void notifySignIn(AuthData authData) {
        BaseGuidedStepFragment fragment = getCurrentGuidedStepFragment();
        if(fragment != null) {
            fragment.onSignIn(authData);
        }
    }

    void notifyPreferenceDialogResult(String key, Object newValue) {
        BaseGuidedStepFragment fragment = getCurrentGuidedStepFragment();
        if(fragment != null) {
            fragment.onPreferenceDialogResult(key, newValue);
        }
    }

    void notifyGotContentProviders() {
        BaseGuidedStepFragment fragment = getCurrentGuidedStepFragment();
        if(fragment != null) {
            fragment.onGotContentProviders();
        }
    }

    void notifyGotAvailableSearchProviders() {
        BaseGuidedStepFragment fragment = getCurrentGuidedStepFragment();
        if(fragment != null) {
            fragment.onGotAvailableSearchProviders();
        }
    }

    void notifyEpgSourcesChanged() {
        BaseGuidedStepFragment fragment = getCurrentGuidedStepFragment();
        if(fragment != null) {
            fragment.onEpgSourcesChanged();
        }
    }
}
