/*
 * Shows the app's main screen inside MainActivity and redraws it from each MainState the
 * activity's presenter passes to render. render picks a panel by engine state: engine activation
 * when the engine is not installed, a progress message while it is idle, unpacking, starting,
 * failed or authenticating, and the account view once it runs. Button clicks, options menu items
 * and the TV popup menu are all forwarded to the presenter or the activity. A Handler created in
 * onCreateView runs two timed tasks: a two-second lockout of the activate button and a ten-second
 * swap of the upgrade button's label, and onPause cancels only the swap. Unless forced, render
 * does nothing before the fragment is resumed, and onResume forces one render from the presenter's
 * current state.
 */
package org.ixritra.engine;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Random;

import org.ixritra.sdk.state.AppUpdateState;
import org.ixritra.tvapp.activation.EngineActivationFragment;
import org.ixritra.sdk.state.MainState;
import org.ixritra.sdk.utils.AuthUtils;
import org.ixritra.sdk.utils.Logger;

/**
 * The fragment is the click listener for its own buttons, and onClick dispatches by view id.
 */
public class MainFragment extends Fragment implements View.OnClickListener {
    private final static String TAG = "AS/MainFragment";

    /**
     * Milliseconds between swaps of the upgrade button's label: 10 * 1000 = 10,000, so while
     * mRotateUpgradeButton stays posted the label alternates every ten seconds.
     */
    private static final int UPGRADE_BUTTON_ROTATE_INTERVAL = 10 * 1000;

    private FrameLayout btnGoogleSignIn;
    private Button btnEngineSignIn;
    private Button btnSignOut;
    private Button btnTopup;
    private Button btnUpgrade;
    private TextView txtUserLogin;
    private TextView txtUserLevel;
    private TextView txtSignInPrompt;
    private TextView txtPackageDaysLeft;
    private View userLevelCircle;

    private View layoutUserLevel;

    private TextView txtRateText;
    private Button btnRateNo;
    private Button btnRateYes;
    private TextView txtLicenseAgreement;
    private View bottomContainer;
    private FloatingActionButton mFabMenu;
    private AppCompatButton btnActivateEngine;
    private AppCompatTextView engineActivationError;

    /**
     * Set in onAttach and cleared in onDetach; every handler reaches the presenter through it, so
     * it is null while the fragment is detached.
     */
    private MainActivity mainActivity;
    /**
     * Captured in onCreateOptionsMenu and null until the host builds the menu, which is why the
     * menu helpers check it first.
     */
    private Menu mMenu;
    /**
     * Created in onCreateView, so onPause and the click and render paths that post to it need the
     * view to have been created.
     */
    private Handler mHandler;
    /**
     * Last update state passed to setAppUpdateState; its status decides whether the activate
     * button is enabled and whether the error text changes.
     */
    private AppUpdateState appUpdateState;
    /**
     * True for two seconds after the activate button is pressed; while set,
     * updateActivateButtonState keeps the button disabled whatever the update state says.
     */
    private boolean activateButtonDisabled = false;

    private View mMainContainer;
    private View mInitProgressContainer;
    private View engineActivationContainer;
    private TextView mInitProgressMessage;
    private ImageView mLogo;

    /**
     * Set on each resume and cleared by the next renderMainScreen, so focus is requested once per
     * resume rather than on every state change.
     */
    private boolean mFirstUiUpdate = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast unless the host is MainActivity, because every handler calls its presenter.
        if(!(context instanceof MainActivity))
            throw new IllegalStateException("MainFragment must be attached to MainActivity");

        this.mainActivity = (MainActivity)getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mainActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View rootView = inflater.inflate(R.layout.l_fragment_main, container, false);
        initLayoutElements(rootView);
        // Without this the host would not call onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment.
        setHasOptionsMenu(true);
        mHandler = new Handler();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
        mMenu = menu;
    }

    /**
     * Shows or hides the remote control entry; does nothing before the menu exists or if the menu
     * has no such item.
     */
    private void showRemoteControlMenu(boolean show) {
        if(mMenu != null) {
            MenuItem mi = mMenu.findItem(R.id.action_remote_control);
            if(mi != null)
                mi.setVisible(show);
        }
    }

    /**
     * Each known item is forwarded to the presenter and true marks it handled; any other id falls
     * through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_remote_control) {
            mainActivity.getPresenter().showRemoteControl();
        }
        else if(id == R.id.action_prefs) {
            mainActivity.getPresenter().showPreferencesClicked(null);
        }
        else if(id == R.id.action_about) {
            mainActivity.getPresenter().showAboutClicked();
        }
        else if(id == R.id.action_clear_cache) {
            mainActivity.getPresenter().clearEngineCacheClicked();
        }
        else if(id == R.id.action_report_problem) {
            mainActivity.getPresenter().reportProblemClicked(null);
        }
        else if (id == R.id.action_exit) {
            mainActivity.getPresenter().stopAppClicked();
        }
        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
        // Stops the upgrade label swap so it does not keep rescheduling itself off screen; the
        // activate button's delayed release stays posted.
        mHandler.removeCallbacks(mRotateUpgradeButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        // Arms the one-time focus request, so the first main-screen render after resuming places
        // focus, for example on the sign-in or top-up button.
        mFirstUiUpdate = true;
        if(mainActivity != null) {
            // Forced because an unforced render returns until the lifecycle reports RESUMED, which
            // may not yet be the case while onResume runs.
            render(mainActivity.getPresenter().getState(), true);
        }
    }

    /**
     * Looks up every view once and wires its listeners; the later methods use these fields without
     * null checks, so each id must exist in the layout.
     */
    private void initLayoutElements(View v) {
        btnGoogleSignIn = v.findViewById(R.id.btn_google_sign_in);
        btnEngineSignIn = v.findViewById(R.id.btn_engine_sign_in);
        btnSignOut = v.findViewById(R.id.btn_sign_out);
        btnUpgrade = v.findViewById(R.id.btn_upgrage);
        btnTopup = v.findViewById(R.id.btn_topup);
        txtUserLogin = v.findViewById(R.id.txt_user_login);
        txtUserLevel = v.findViewById(R.id.txt_user_level);
        txtSignInPrompt = v.findViewById(R.id.txt_sign_in_prompt);
        txtPackageDaysLeft = v.findViewById(R.id.txt_package_days_left);
        userLevelCircle = v.findViewById(R.id.user_level_circle);
        layoutUserLevel = v.findViewById(R.id.layout_user_level);
        btnRateNo = v.findViewById(R.id.btn_rate_no);
        btnRateYes = v.findViewById(R.id.btn_rate_yes);
        txtRateText = v.findViewById(R.id.rate_text);
        txtLicenseAgreement = v.findViewById(R.id.license_agreement);
        bottomContainer = v.findViewById(R.id.bottom_container);
        mFabMenu = v.findViewById(R.id.fab_menu);
        btnActivateEngine = v.findViewById(R.id.btn_activate_engine);
        engineActivationError = v.findViewById(R.id.engine_activation_error);

        // On TV the menu button is moved in by the overscan margins at top and right so it stays
        // inside the visible area; the cast requires its parent to be a FrameLayout.
        if(IxriTraEngineBaseApplication.showTvUi()) {
            int overscanH = getResources().getDimensionPixelSize(R.dimen.tv_overscan_horizontal);
            int overscanV = getResources().getDimensionPixelSize(R.dimen.tv_overscan_vertical);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mFabMenu.getLayoutParams();
            lp.setMargins(0, overscanV, overscanH, 0);
            mFabMenu.setLayoutParams(lp);
        }

        btnGoogleSignIn.setOnClickListener(this);
        btnSignOut.setOnClickListener(this);
        btnEngineSignIn.setOnClickListener(this);
        btnUpgrade.setOnClickListener(this);
        btnTopup.setOnClickListener(this);
        btnRateNo.setOnClickListener(this);
        btnRateYes.setOnClickListener(this);
        mFabMenu.setOnClickListener(this);
        btnActivateEngine.setOnClickListener(this);

        if(IxriTraEngineBaseApplication.showTvUi()) {
            // With no touch on TV, focus is the sign-in button's only cue, so its label switches
            // to grey750 when focused and back to grey50 when focus leaves.
            btnGoogleSignIn.setOnFocusChangeListener((v1, hasFocus) -> {
                TextView txtSignIn = btnGoogleSignIn.findViewById(R.id.sign_in_text);
                if(hasFocus)
                    txtSignIn.setTextColor(getResources().getColor(R.color.grey750));
                else
                    txtSignIn.setTextColor(getResources().getColor(R.color.grey50));
            });
        }

        mMainContainer = v.findViewById(R.id.main_container);
        mInitProgressContainer = v.findViewById(R.id.init_progress_container);
        engineActivationContainer = v.findViewById(R.id.engine_activation_container);
        mInitProgressMessage = v.findViewById(R.id.init_progress_message);
        mLogo = v.findViewById(R.id.logo);
        mLogo.setOnClickListener(this);
        // The license link uses its own lambda rather than onClick; it reads mainActivity at click
        // time.
        txtLicenseAgreement.setOnClickListener(
            __ -> mainActivity.getPresenter().licenseAgreementClicked()
        );
    }

    /**
     * Most ids go to the presenter; engine sign-in goes to the activity itself, and the menu
     * button opens the popup locally.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id  == R.id.logo) {
            mainActivity.getPresenter().logoClicked();
        }
        else if(id == R.id.btn_google_sign_in) {
            mainActivity.getPresenter().signInGoogle();
        }
        else if(id == R.id.btn_engine_sign_in) {
            mainActivity.engineSignIn();
        }
        else if(id == R.id.btn_sign_out) {
            mainActivity.getPresenter().signOut();
        }
        else if(id == R.id.btn_upgrage) {
            mainActivity.getPresenter().upgradeClicked();
        }
        else if(id == R.id.btn_topup) {
            mainActivity.getPresenter().topupClicked();
        }
        else if(id == R.id.btn_rate_no) {
            mainActivity.getPresenter().rateClicked(false);
        }
        else if(id == R.id.btn_rate_yes) {
            mainActivity.getPresenter().rateClicked(true);
        }
        else if(id == R.id.fab_menu) {
            showPopupMenu();
        }
        else if(id == R.id.btn_activate_engine) {
            // Locks the button at once and schedules its release two seconds later, so further
            // presses in that window are blocked; the release re-checks the button against the
            // latest update state. A failed self update is only logged.
            activateButtonDisabled = true;
            mHandler.postDelayed(() -> {
                activateButtonDisabled = false;
                updateActivateButtonState();
            }, 2000);
            updateActivateButtonState();

            //noinspection ResultOfMethodCallIgnored
            mainActivity.getPresenter().selfUpdateClicked()
                .subscribe(
                    () -> {},
                    e -> Logger.e(TAG, "Self update failed: " + e.getMessage())
                );
        }
    }

    /**
     * Stores the new update state and refreshes the activate button. The error text changes only
     * when a known previous status differs from the new one: ACTIVE to ERROR shows it, ERROR to
     * ACTIVE hides it, and a repeated status or a first state (previous null) leaves it as it was.
     */
    private void setAppUpdateState(AppUpdateState state) {
        final String previousStatus = appUpdateState != null ? appUpdateState.getStatus() : null;
        final String newStatus = state != null ? state.getStatus() : null;

        if(previousStatus != null && !previousStatus.equals(newStatus)) {
            engineActivationError.setVisibility("ERROR".equals(newStatus) ? View.VISIBLE : View.INVISIBLE);
        }

        appUpdateState = state;
        updateActivateButtonState();
    }

    /**
     * Enabled only when no lockout is running, an update state is known and its status is not
     * ACTIVE; a null state or an ACTIVE status both disable it.
     */
    private void updateActivateButtonState() {
        if(activateButtonDisabled) {
            btnActivateEngine.setEnabled(false);
        }
        else if(appUpdateState == null) {
            btnActivateEngine.setEnabled(false);
        }
        else if("ACTIVE".equals(appUpdateState.getStatus())) {
            btnActivateEngine.setEnabled(false);
        }
        else {
            btnActivateEngine.setEnabled(true);
        }
    }

    /**
     * Unforced form, ignored unless the fragment is resumed.
     */
    public void render(MainState state) {
        render(state, false);
    }

    /**
     * The update state and menu enablement are applied before the branching, so they stay current
     * in every case. An engine state not listed below leaves both panels as they were.
     */
    public void render(MainState state, boolean force) {
        if(!force && !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return;
        }

        setAppUpdateState(state.appUpdate);

        // Preferences and clear cache stay disabled until the engine is installed.
        setMenuItemsEnabled(state.isEngineInstalled);
        if(!state.isEngineInstalled) {
            // engine not installed - show engine activation
            hideInitUi();
            showEngineActivation();
        }
        else if(state.engineState == MainState.EngineState.IDLE) {
            updateInitMessage(R.string.dialog_start);
            showInitUi();
        }
        else if(state.engineState == MainState.EngineState.UNPACKING) {
            updateInitMessage(R.string.dialog_unpack);
            showInitUi();
        }
        else if(state.engineState == MainState.EngineState.STARTING) {
            updateInitMessage(R.string.dialog_start);
            showInitUi();
        }
        else if(state.engineState == MainState.EngineState.FAILED) {
            updateInitMessage(R.string.start_fail);
            showInitUi();
        }
        else if(state.engineState == MainState.EngineState.RUNNING) {
            // A running engine keeps the progress panel with the starting message until
            // authentication finishes; only then is the main screen drawn.
            if(state.auth.isAuthInProgress()) {
                showInitUi();
                updateInitMessage(R.string.dialog_start);
            }
            else {
                hideInitUi();
                renderMainScreen(state);
            }
        }
    }

    /**
     * Draws the account view: sign-in controls, package details, upgrade and top-up buttons, the
     * rating prompt and the license link. It also picks the view that takes focus on the first
     * render after resume: engine sign-in when signed out, top-up when shown, otherwise upgrade.
     */
    private void renderMainScreen(MainState state) {
        View requestFocusView = null;
        // Level 0 stands in for missing auth data; any level above 0 is treated as signed in to
        // the engine.
        int authLevel = state.auth != null && state.auth.getAuthData() != null
                ? state.auth.getAuthData().auth_level
                : 0;
        showRemoteControlMenu(state.showRemoteControl);
        mMainContainer.setVisibility(View.VISIBLE);

        Resources resources = getResources();
        int circleBgResId = 0;

        // Google sign-in is checked first, so its login is shown even when an engine level is also
        // present.
        if(state.auth.getGoogleSignedIn()) {
            btnGoogleSignIn.setVisibility(View.GONE);
            btnEngineSignIn.setVisibility(View.GONE);
            btnSignOut.setVisibility(View.VISIBLE);
            txtUserLogin.setText(state.auth.getGoogleLogin());
            txtUserLogin.setVisibility(View.VISIBLE);
            txtSignInPrompt.setVisibility(View.GONE);
        }
        else {
            // Signed in neither way: engine sign-in is always offered, Google sign-in only when
            // its services are available, and the login text is cleared so a previous name does
            // not linger.
            if(authLevel <= 0) {
                btnGoogleSignIn.setVisibility(state.googleServiceAvailable
                        ? View.VISIBLE
                        : View.GONE);
                btnSignOut.setVisibility(View.GONE);
                btnEngineSignIn.setVisibility(View.VISIBLE);
                txtUserLogin.setVisibility(View.GONE);
                txtUserLogin.setText("");
                txtSignInPrompt.setVisibility(View.VISIBLE);
                requestFocusView = btnEngineSignIn;
            }
            else {
                btnGoogleSignIn.setVisibility(View.GONE);
                btnEngineSignIn.setVisibility(View.GONE);
                btnSignOut.setVisibility(View.VISIBLE);
                txtUserLogin.setText(state.auth.getEngineLogin());
                txtUserLogin.setVisibility(View.VISIBLE);
                txtSignInPrompt.setVisibility(View.GONE);
            }
        }

        if(authLevel > 0) {
            if(!TextUtils.isEmpty(state.auth.getAuthData().package_name)) {
                txtUserLevel.setText(state.auth.getAuthData().package_name);
            }
            else {
                txtUserLevel.setText("");
            }
            // Known colour names map to circle drawables; a null or unknown name leaves
            // circleBgResId at 0, which hides the circle.
            if(state.auth.getAuthData().package_color != null) {
                switch (state.auth.getAuthData().package_color) {
                    case "green":
                        circleBgResId = R.drawable.circle_green;
                        break;
                    case "blue":
                        circleBgResId = R.drawable.circle_blue;
                        break;
                    case "red":
                        circleBgResId = R.drawable.circle_red;
                        break;
                    case "yellow":
                        circleBgResId = R.drawable.circle_yellow;
                        break;
                }
            }
            if(circleBgResId == 0) {
                userLevelCircle.setVisibility(View.GONE);
            }
            else {
                userLevelCircle.setVisibility(View.VISIBLE);
                userLevelCircle.setBackgroundResource(circleBgResId);
            }
            layoutUserLevel.setVisibility(View.VISIBLE);
            // A negative count hides the line; 0 and above go through the plural resource, which
            // picks the form for the count and fills in the number.
            if(state.auth.getAuthData().package_days_left >= 0) {
                txtPackageDaysLeft.setText(
                        resources.getQuantityString(
                                R.plurals.daysLeft,
                                state.auth.getAuthData().package_days_left,
                                state.auth.getAuthData().package_days_left));
                txtPackageDaysLeft.setVisibility(View.VISIBLE);
            }
            else {
                txtPackageDaysLeft.setText("");
                txtPackageDaysLeft.setVisibility(View.GONE);
            }
            btnUpgrade.setVisibility(View.VISIBLE);
            // A purse_amount of -1 hides top-up; otherwise top-up shows when the balance is
            // positive or the level is above 1. The title uses the amount divided by 100, so 1250
            // becomes 12.5, and top-up then takes focus instead of upgrade.
            if(state.auth.getAuthData().purse_amount != -1 && (
                    state.auth.getAuthData().purse_amount > 0
                    || state.auth.getAuthData().auth_level > 1)) {
                btnTopup.setVisibility(View.VISIBLE);
                btnTopup.setText(resources.getString(R.string.topup_button_title, ((double)state.auth.getAuthData().purse_amount / 100)));
                requestFocusView = btnTopup;
            }
            else {
                btnTopup.setVisibility(View.GONE);
                btnTopup.setText("");
                requestFocusView = btnUpgrade;
            }

            // At no-ads levels the label is fixed to upgrade and rotation stops; otherwise the
            // label starts at random and then alternates.
            if(AuthUtils.hasNoAds(authLevel)) {
                btnUpgrade.setText(R.string.upgrade);
                btnUpgrade.setTag(R.id.tag_name, "upgrade");
                mHandler.removeCallbacks(mRotateUpgradeButton);
            }
            else {
                // nextInt(100) yields 0 to 99 and only 51 to 99 pass, so the first label is
                // disable ads 49 times in 100.
                if(new Random().nextInt(100) > 50) {
                    btnUpgrade.setText(R.string.disable_ads);
                    btnUpgrade.setTag(R.id.tag_name, "disable_ads");
                }
                else {
                    btnUpgrade.setText(R.string.upgrade);
                    btnUpgrade.setTag(R.id.tag_name, "upgrade");
                }

                // Removing before posting keeps a single pending rotation even though render runs
                // on every state change.
                mHandler.removeCallbacks(mRotateUpgradeButton);
                mHandler.postDelayed(mRotateUpgradeButton, UPGRADE_BUTTON_ROTATE_INTERVAL);
            }
        }
        else {
            // Without engine auth the package section and both purchase buttons are hidden and
            // their texts cleared.
            layoutUserLevel.setVisibility(View.GONE);
            txtUserLevel.setText("");
            userLevelCircle.setBackgroundResource(R.drawable.circle_red);
            txtPackageDaysLeft.setText("");
            txtPackageDaysLeft.setVisibility(View.GONE);
            btnUpgrade.setVisibility(View.GONE);
            btnTopup.setVisibility(View.GONE);
            btnTopup.setText("");
        }

        // Focus moves only on the first render after resume, so later state updates do not pull
        // focus away from what the user chose.
        if(mFirstUiUpdate) {
            mFirstUiUpdate = false;
            if(requestFocusView != null) {
                requestFocusView.requestFocus();
            }
        }

        // The rating prompt replaces the license link in the bottom area; with no prompt, the link
        // shows only to users signed in neither way.
        if(state.showRateDialog) {
            txtLicenseAgreement.setVisibility(View.GONE);
            bottomContainer.setVisibility(View.VISIBLE);
            txtRateText.setVisibility(View.VISIBLE);
            btnRateNo.setVisibility(View.VISIBLE);
            btnRateYes.setVisibility(View.VISIBLE);
        }
        else {
            txtRateText.setVisibility(View.GONE);
            btnRateNo.setVisibility(View.GONE);
            btnRateYes.setVisibility(View.GONE);

            if(state.auth.getGoogleSignedIn() || authLevel > 0) {
                txtLicenseAgreement.setVisibility(View.GONE);
                bottomContainer.setVisibility(View.GONE);
            }
            else {
                txtLicenseAgreement.setVisibility(View.VISIBLE);
                bottomContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the progress panel with the logo and menu button hidden.
     */
    void showInitUi() {
        mLogo.setVisibility(View.GONE);
        updateFabMenu(false);
        mInitProgressContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Returns from progress or activation to the normal layout; the menu button comes back only on
     * TV, as updateFabMenu decides.
     */
    void hideInitUi() {
        mLogo.setVisibility(View.VISIBLE);
        mInitProgressContainer.setVisibility(View.GONE);
        engineActivationContainer.setVisibility(View.GONE);
        updateFabMenu(true);
    }

    /**
     * Hides progress and the menu button but keeps the logo. Looking for an existing child
     * fragment first keeps repeated renders from adding the guided steps again.
     */
    void showEngineActivation() {
        mLogo.setVisibility(View.VISIBLE);
        mInitProgressContainer.setVisibility(View.GONE);
        updateFabMenu(false);
        engineActivationContainer.setVisibility(View.VISIBLE);
        // On TV the activation steps run here, from their first one.
        if(IxriTraEngineBaseApplication.showTvUi() && getChildFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            GuidedStepSupportFragment.add(getChildFragmentManager(), new EngineActivationFragment(), R.id.fragment_container);
        }
    }

    /**
     * Enables or disables preferences and clear cache; ids missing from the menu are skipped.
     */
    private void setMenuItemsEnabled(boolean enabled) {
        if(mMenu == null)
            return;

        final int[] menuIds = {
                R.id.action_prefs,
                R.id.action_clear_cache,
        };

        for(int menuId: menuIds) {
            MenuItem mi = mMenu.findItem(menuId);
            if(mi != null) {
                mi.setEnabled(enabled);
            }
        }
    }

    /**
     * Outside TV the floating button stays hidden whatever show is.
     */
    void updateFabMenu(boolean show) {
        mFabMenu.setVisibility(show && IxriTraEngineBaseApplication.showTvUi() ? View.VISIBLE : View.GONE);
    }

    void updateInitMessage(int strResource) {
        mInitProgressMessage.setText(getResources().getString(strResource));
    }

    /**
     * Flips the upgrade button between its two labels, reading the tag rather than the text to
     * know the current one, then reposts itself ten seconds later; it keeps running until onPause
     * or a no-ads render removes it.
     */
    private final Runnable mRotateUpgradeButton = new Runnable() {
        @Override
        public void run() {
            if(TextUtils.equals((String)btnUpgrade.getTag(R.id.tag_name), "upgrade")) {
                btnUpgrade.setText(R.string.disable_ads);
                btnUpgrade.setTag(R.id.tag_name, "disable_ads");
            }
            else {
                btnUpgrade.setText(R.string.upgrade);
                btnUpgrade.setTag(R.id.tag_name, "upgrade");
            }
            // Removing first keeps one pending copy even if render posted one in the meantime.
            mHandler.removeCallbacks(mRotateUpgradeButton);
            mHandler.postDelayed(mRotateUpgradeButton, UPGRADE_BUTTON_ROTATE_INTERVAL);
        }
    };

    /**
     * Builds a new popup from the TV menu resource on each press, anchored to the menu button, and
     * returns early when no activity is attached. Items map to the same presenter calls as the
     * options menu except remote control; unknown items return false so default handling applies.
     */
    private void showPopupMenu(){
        if(getActivity() == null) {
            return;
        }

        PopupMenu popupMenu = new PopupMenu(getActivity(), mFabMenu);
        Menu menu = popupMenu.getMenu();
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.main_tv, menu);
        popupMenu.setOnMenuItemClickListener(item -> {
            if(item.getItemId() == R.id.action_report_problem) {
                mainActivity.getPresenter().reportProblemClicked(null);
                return true;
            }
            else if(item.getItemId() == R.id.action_about) {
                mainActivity.getPresenter().showAboutClicked();
                return true;
            }
            else if(item.getItemId() == R.id.action_exit) {
                mainActivity.getPresenter().stopAppClicked();
                return true;
            }
            else if(item.getItemId() == R.id.action_prefs) {
                mainActivity.getPresenter().showPreferencesClicked(null);
                return true;
            }
            else if(item.getItemId() == R.id.action_clear_cache) {
                mainActivity.getPresenter().clearEngineCacheClicked();
                return true;
            }

            return false;
        });
        popupMenu.show();
    }
}
