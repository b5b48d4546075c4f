/*
 * Shown after a self-update has been started; it offers one button to continue the installation.
 * Like the activation screen, it follows the main state from onCreate and derives an update-error
 * flag and an update-ready flag. On click these decide between opening the error screen, starting
 * the self-update again, or opening the install screen. Unlike the activation screen, it never
 * changes the button title and does nothing extra in onPause.
 */
package org.ixritra.tvapp.activation;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.List;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;

public class EngineInstallContinueFragment extends EngineActivationBaseFragment {
    private static final String TAG = "AS/TV/EIC";
    private static final int ACTION_INSTALL = 1;

    /**
     * Recomputed on each main-state emission; both stay false until the first one arrives.
     */
    private boolean gotUpdateError;
    private boolean isUpdateReady;

    @Override
    protected String getDefaultTitle() {
        return getString(R.string.engine_activation_install_continue_title);
    }

    @Override
    protected String getDefaultDescription() {
        return getString(R.string.engine_activation_install_continue_text);
    }

    @Override
    protected int getDefaultIcon() {
        return IxriTra.isWebcastMode()
                ? R.drawable.send_cast_logo
                : R.drawable.ixritra_logo_vector_no_margins;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        watchUpdateState();
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                getDefaultTitle(),
                getDefaultDescription(),
                null,
                ResourcesCompat.getDrawable(getResources(), getDefaultIcon(), requireContext().getTheme())
        );
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(
                new GuidedAction.Builder(getActivity())
                .id(ACTION_INSTALL)
                .title(R.string.engine_activation_install_continue_button)
                .multilineDescription(true)
                .focusable(true)
                .enabled(true)
                .build()
        );
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if(action.getId() == ACTION_INSTALL) {
            // An error wins over readiness, the same as on the activation screen.
            if (gotUpdateError) {
                moveToNextFragment(new EngineInstallErrorFragment());
            }
            else {
                // Starting the update again keeps this screen in place; no screen change follows
                // the call here.
                if (isUpdateReady) {
                    installUpdate();
                }
                else {
                    moveToNextFragment(new EngineInstallFragment());
                }
            }
        }
    }

    private void watchUpdateState() {
        disposables.add(activity.observeMainState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mainState -> {
                    Logger.vv(TAG, "ASDEBUG:state-updated: appUpdate=" + mainState.appUpdate + " appUpdateError=" + mainState.appUpdateError);
                    gotUpdateError = (mainState.appUpdateError != null);
                    // Progress 100 or more counts as ready; a missing update or progress below 100
                    // sends the click to the install screen.
                    isUpdateReady = (mainState.appUpdate != null && mainState.appUpdate.getProgress() >= 100);
                }, e -> {
                    Logger.e(TAG, "observeMainState:error: " + e.getMessage());
                }));
    }

    private void installUpdate() {
        // The result is only logged; a failure here reaches the user only through the error flag
        // in later state emissions.
        subscriptions.add(activity.selfUpdateClicked()
                .subscribe(() -> {
                    Logger.vv(TAG, "selfUpdate: completed");
                }, e -> {
                    Logger.e(TAG, "selfUpdate:error: " + e.getMessage());
                }));
    }
}
