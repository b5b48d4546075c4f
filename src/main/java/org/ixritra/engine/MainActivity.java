/*
 * Hosts the app's screens in one fragment holder and swaps them through a single helper that
 * applies slide animations and commits allowing state loss. On create it picks a TV or phone
 * layout, installs the toolbar as action bar, locks the drawer closed, shows MainFragment without
 * a back stack entry and handles the launching intent; later intents can open the settings or
 * about screen. A presenter is created and started in every onStart and stopped in onStop, and
 * render forwards its state to MainFragment or SettingsFragment, only while resumed. Back stack
 * changes update the up button and, outside TV mode, the toolbar elevation and background for
 * settings.
 */
package org.ixritra.engine;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.google.android.material.appbar.AppBarLayout;

import org.ixritra.engine.presenters.MainContract;
import org.ixritra.engine.presenters.MainPresenterFactory;
import org.ixritra.engine.state.InstallerState;
import org.ixritra.engine.ui.AboutFragment;
import org.ixritra.engine.webview.BillingClientDelegate;
import org.ixritra.engine.webview.PurchaseListener;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.helpers.SettingDialogFragmentCompat;
import org.ixritra.sdk.state.MainState;
import org.ixritra.sdk.utils.Logger;

public class MainActivity extends BaseAppCompatActivity implements MainContract.Activity, FragmentManager.OnBackStackChangedListener,
        SettingDialogFragmentCompat.SettingDialogListener, LoginFragment.MainPresenterHolder {
    public final static int REQUEST_CODE_SIGN_IN = 1;

    public final static String ACTION_SHOW_FRAGMENT = "show_fragment";
    public final static String EXTRA_FRAGMENT_ID = "fragment_id";
    public final static String EXTRA_DATA = "data";
    public final static String FRAGMENT_PREFERENCES = "fragment_preferences";
    public final static String FRAGMENT_ABOUT = "fragment_about";

    private static final String TAG = "AS/Main";
    /**
     * Captured in onCreate so it can be put back after leaving settings, which swaps in a blurred
     * drawable.
     */
    private Drawable drawerLayoutDefaultBackground;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    /**
     * Read from the phone layout in onCreate; in TV mode they stay 0, and
     * updateChromeForCurrentFragment returns before using them.
     */
    private float toolbarDefaultElevation;
    private float appBarDefaultElevation;
    /**
     * Replaced with a fresh instance on each onStart and null until the first one, so
     * onSaveSetting and getPresenter callers rely on onStart having run.
     */
    private MainContract.Presenter presenter;
    private BillingClientDelegate billingClientDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(IxriTraEngineBaseApplication.showTvUi()) {
            setContentView(R.layout.l_activity_main_tv);
            toolbar = findViewById(R.id.actionBar);
            // In TV mode the toolbar is still installed as the support action bar below, but
            // hidden, and there is no app bar layout.
            toolbar.setVisibility(View.GONE);
            appBarLayout = null;
        }
        else {
            setContentView(R.layout.l_activity_main);
            toolbar = findViewById(R.id.main_toolbar);
            appBarLayout = findViewById(R.id.appbar);
            toolbarDefaultElevation = toolbar.getElevation();
            appBarDefaultElevation = appBarLayout != null ? appBarLayout.getElevation() : 0;
        }

        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        if(drawerLayout != null) {
            drawerLayoutDefaultBackground = drawerLayout.getBackground();
            // Locked closed so it cannot be swiped open; only its background changes later.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // showMainFragment adds MainFragment only when the holder is empty, so a recreated
        // activity keeps its restored fragment; the intent is handled after it so a settings or
        // about request is placed on top of the main screen.
        showMainFragment();
        handleNewIntent(getIntent());
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        Logger.d(TAG, "onSupportNavigateUp");
        super.onSupportNavigateUp();
        // If SettingsFragment cannot step back within itself, the top back stack entry is popped
        // instead; true is returned in both cases.
        if(!goBack()) {
            getSupportFragmentManager().popBackStack();
        }
        return true;
    }

    @Override
    public void onBackStackChanged() {
        int size = getSupportFragmentManager().getBackStackEntryCount();
        Logger.d(TAG, "onBackStackChanged: size=" + size + " usingWebView=" + IxriTra.isUsingWebView());

        // MainFragment is added without a back stack entry, so an empty back stack means the
        // main screen is showing again.
        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar == null) {
            return;
        }

        // Empty stack hides the up arrow and clears the title; a non-empty stack shows the up
        // arrow, whose press goes to onSupportNavigateUp.
        if(size == 0) {
            supportActionBar.setDisplayHomeAsUpEnabled(false);
            supportActionBar.setHomeButtonEnabled(false);
            supportActionBar.setDisplayShowHomeEnabled(true);
            this.setTitle("");
        }
        else {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(false);
        }

        updateChromeForCurrentFragment();
    }

    /**
     * Phone layout only: settings gets zero elevation over a blurred dark background, any other
     * fragment gets the stored elevations and original background, and both bars are made
     * transparent in every case.
     */
    private void updateChromeForCurrentFragment() {
        if(IxriTraEngineBaseApplication.showTvUi()) {
            return;
        }

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);

        boolean settingsFragment = currentFragment instanceof SettingsFragment;
        if (this.toolbar != null) {
            this.toolbar.setBackgroundColor(Color.TRANSPARENT);
            this.toolbar.setElevation(settingsFragment ? 0 : toolbarDefaultElevation);
        }

        if(appBarLayout != null) {
            appBarLayout.setBackgroundColor(Color.TRANSPARENT);
            appBarLayout.setElevation(settingsFragment ? 0 : appBarDefaultElevation);
        }

        if (drawerLayout != null) {
            if (settingsFragment) {
                drawerLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.settings_background_blurred_dark));
            } else if(drawerLayoutDefaultBackground != null) {
                drawerLayout.setBackground(drawerLayoutDefaultBackground);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if(!goBack()) {
            super.onBackPressed();
        }
    }

    /**
     * True only when the current fragment is a SettingsFragment whose own goBack handled the step;
     * false lets the caller fall back to normal popping.
     */
    private boolean goBack() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (f instanceof SettingsFragment && ((SettingsFragment) f).goBack()) {
            return true;
        }
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d(TAG, "main:onNewIntent: action=" + intent.getAction() + " type=" + intent.getType() + " uri=" + intent.getData());
        handleNewIntent(intent);
    }

    private void handleNewIntent(Intent intent) {
        // Only ACTION_SHOW_FRAGMENT is acted on: a missing fragment id is ignored, a missing data
        // extra opens the "main" preferences, and an unknown id throws IllegalStateException.
        if(TextUtils.equals(intent.getAction(), ACTION_SHOW_FRAGMENT)) {
            String id = intent.getStringExtra(EXTRA_FRAGMENT_ID);
            String data = intent.getStringExtra(EXTRA_DATA);
            if(id == null) {
                return;
            }
            switch (id) {
                case FRAGMENT_PREFERENCES:
                    showPreferences(data == null ? "main" : data);
                    break;
                case FRAGMENT_ABOUT:
                    showAbout();
                    break;
                default:
                    throw new IllegalStateException("Unknown fragment id: " + id);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.d(TAG, "onStart");
        // A new presenter is built on every start, so the one stopped in onStop is never started
        // again.
        this.presenter = MainPresenterFactory.create(this, this, false);
        this.presenter.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop");
        this.presenter.stop();
    }

    @Override
    public void showMainScreen() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops one entry if any exist. Popping the only entry empties the stack, which returns to
        // the main fragment.
        if(fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        }
        else {
            showFragment(new MainFragment(), "main_fragment", false);
        }
    }

    private void showMainFragment() {
        if(getSupportFragmentManager().findFragmentById(R.id.fragment_holder) == null) {
            showFragment(new MainFragment(), "main_fragment", false);
        }
    }

    public void engineSignIn() {
        // Reuses a LoginFragment still registered under this tag, otherwise creates one; either
        // way it replaces the holder content with a back stack entry.
        Fragment f = getSupportFragmentManager().findFragmentByTag("engine_login");
        if(f == null) {
            f = new LoginFragment();
        }
        showFragment(f, "engine_login", true);
    }

    public void showPreferences(String type) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.fragment_holder);
        // Repeat requests while settings are showing are ignored, so the back stack never gets two
        // settings entries in a row.
        if(currentFragment instanceof SettingsFragment) {
            return;
        }

        Fragment fragment = new SettingsFragment();
        Bundle args = new Bundle(1);
        args.putString("type", type);
        fragment.setArguments(args);

        showFragment(fragment, "prefs", true);
        if(this.toolbar != null) {
            // The commit runs asynchronously, so the chrome update is posted to run after the
            // pending transaction, when findFragmentById finds the new SettingsFragment.
            this.toolbar.post(() -> {
                updateChromeForCurrentFragment();
            });
        }
    }

    public void showAbout() {
        showFragment(new AboutFragment(), "about", true);
    }

    private void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = createFragmentTransaction();
        // Without a back stack entry the replaced fragment is gone for good; with one, popping
        // restores it.
        fragmentTransaction.replace(R.id.fragment_holder, fragment, tag);

        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }

        // Lets the transaction run even after state has been saved, for example from onNewIntent,
        // at the cost that it can be lost if the activity is then restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private FragmentTransaction createFragmentTransaction() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Enter and exit animations for forward moves, followed by the pop enter and pop exit pair
        // used when going back.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        return fragmentTransaction;
    }

    @Override
    public void onSaveSetting(String preferenceFile, String key, Object value) {
        this.presenter.setPreference(preferenceFile, key, value);
    }

    @Override
    public MainContract.Presenter getPresenter() {
        return this.presenter;
    }

    @Override
    public void render(final MainState state, boolean reloadPreferences) {
        // States that arrive while not resumed are dropped, not queued; the screen only catches up
        // on a later render call.
        if(!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return;
        }

        runOnUiThread(() -> {
            // Looked up inside the posted block, so it is whichever fragment is current when the
            // block runs; other fragment types get no state.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
            if(fragment instanceof MainFragment) {
                ((MainFragment)fragment).render(state);
            }
            else if(fragment instanceof SettingsFragment) {
                ((SettingsFragment)fragment).render(state, reloadPreferences);
            }
        });
    }

    @Override
    public boolean isActivityResumed() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    @Override
    public void homeScreenReady() {

    }

    @Override
    public void webAppReady() {

    }

    @Override
    public void showBoundDevices() {

    }

    @Override
    public void sendJsEvent(String eventName, JSObject eventData) {

    }

    @Override
    public void reloadUi() {

    }

    /**
     * Buys in the store for this screen, which says when a purchase did not go through.
     */
    @Override
    public BillingClientDelegate getBillingClientDelegate() {
        // Created on first request and reused for the rest of the activity's life.
        if(billingClientDelegate == null) {
            billingClientDelegate = new BillingClientDelegate(this, new PurchaseListener() {
                @Override
                public void onPurchaseSuccess() {
                }

                @Override
                public void onPurchaseFailed() {
                    IxriTra.toast("Purchase failed");
                }
            });
        }
        return billingClientDelegate;
    }

    @Override
    public void notifyAppInstalledOrRemoved() {

    }

    @Override
    public void crashWebView() {

    }

    @Override
    public void purchaseFinished() {

    }

    @Override
    public void emitInstallerState(InstallerState state) {

    }
}
