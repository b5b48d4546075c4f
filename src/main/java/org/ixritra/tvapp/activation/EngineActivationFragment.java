/*
 * Shows the first activation screen, with actions to install the engine, set up a remote engine,
 * get help or report a problem. From onCreate it follows the main state and keeps two flags:
 * whether the app update has an error, and whether its progress has reached 100. The Install
 * action's title and where a click on it leads both follow those flags. Clicking Install opens the
 * error screen when the update has failed, starts the self-update when it is ready, and otherwise
 * opens the install screen. Starting a ready update also sets waitingForUpdate, which makes the
 * next onPause move on to the continue screen.
 */
package org.ixritra.tvapp.activation;

import android.content.Context;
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

public class EngineActivationFragment extends EngineActivationBaseFragment {
    private final static String TAG = "AS/TV/EA";
    /**
     * Action ids. ACTION_HELP and ACTION_REPORT_PROBLEM also serve as keys for the extra texts
     * registered in onAttach.
     */
    private static final int ACTION_INSTALL = 1;
    private static final int ACTION_SETUP_REMOTE = 2;
    private static final int ACTION_HELP = 3;
    private static final int ACTION_REPORT_PROBLEM = 4;

    /**
     * Set only when a ready update is started from the Install click; onPause reads it and clears
     * it.
     */
    private boolean waitingForUpdate;
    /**
     * Both flags are recomputed on every main-state emission in watchUpdateState.
     */
    private boolean gotUpdateError;
    private boolean isUpdateReady;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Registers extra title, description and icon entries with the base class, keyed by action
        // id. This runs in onAttach, which comes before onCreate and onCreateActions.
        addActionTitle(ACTION_HELP, getString(R.string.engine_activation_help_title));
        addActionDescription(ACTION_HELP, getString(R.string.engine_activation_help_text));
        addActionIcon(ACTION_HELP, R.drawable.contact_support_24px);
        addActionTitle(ACTION_REPORT_PROBLEM, getString(R.string.report_problem));
        addActionDescription(ACTION_REPORT_PROBLEM, "");
    }

    @Override
    protected String getDefaultTitle() {
        return getString(R.string.engine_activation_welcome_title);
    }

    @Override
    protected String getDefaultDescription() {
        return getString(R.string.engine_activation_welcome_text);
    }

    /**
     * The webcast mode check picks the cast logo; every other mode uses the app logo.
     */
    @Override
    protected int getDefaultIcon() {
        return IxriTra.isWebcastMode()
                ? R.drawable.send_cast_logo
                : R.drawable.ixritra_logo_vector_no_margins;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Watching starts at creation, so the Install title and its click target follow update
        // progress from then on.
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
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_INSTALL)
                .title(R.string.engine_activation_action_install)
                .multilineDescription(true)
                .build());
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_SETUP_REMOTE)
                .title(R.string.engine_activation_action_setup_remote)
                .multilineDescription(true)
                .build());
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_HELP)
                .title(getResources().getString(R.string.engine_activation_action_help))
                .multilineDescription(true)
                .build());
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_REPORT_PROBLEM)
                .title(getResources().getString(R.string.report_problem))
                .multilineDescription(true)
                .build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Error takes priority: with gotUpdateError set, the error screen opens even when the
        // update also counts as ready.
        if(action.getId() == ACTION_INSTALL) {
            if(gotUpdateError) {
                moveToNextFragment(new EngineInstallErrorFragment());
            }
            else {
                if (isUpdateReady) {
                    // onPause() moves on to EngineInstallContinueFragment
                    waitingForUpdate = true;
                    installUpdate();
                }
                else {
                    moveToNextFragment(new EngineInstallFragment());
                }
            }
        } else if(action.getId() == ACTION_SETUP_REMOTE) {
            moveToNextFragment(new RemoteEngineConnectFragment());
        }
        else if(action.getId() == ACTION_REPORT_PROBLEM) {
            IxriTra.openReportProblemActivity(requireContext(), false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A failure while moving on is logged, not rethrown, so it cannot escape the pause
        // callback.
        try {
            if (waitingForUpdate) {
                // Cleared before moving on, so a later pause does not open the continue screen a
                // second time.
                waitingForUpdate = false;
                moveToNextFragment(new EngineInstallContinueFragment());
            }
        }
        catch(Throwable e) {
            Logger.e(TAG, "ASDEBUG:onPause:error: " + e.getMessage(), e);
        }
    }

    private void watchUpdateState() {
        disposables.add(activity.observeMainState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mainState -> {
                    Logger.vv(TAG, "ASDEBUG:state-updated: appUpdate=" + mainState.appUpdate + " appUpdateError=" + mainState.appUpdateError);
                    gotUpdateError = (mainState.appUpdateError != null);
                    // Ready only when an update exists and its progress is at least 100. For
                    // example, progress 99 keeps the install title and 100 switches to the
                    // continue-button title.
                    isUpdateReady = (mainState.appUpdate != null && mainState.appUpdate.getProgress() >= 100);
                    updateActionTitle(ACTION_INSTALL, getString(isUpdateReady
                            ? R.string.engine_activation_install_continue_button
                            : R.string.engine_activation_action_install
                    ));
                }, e -> {
                    Logger.e(TAG, "observeMainState:error: " + e.getMessage());
                }));
    }

    private void installUpdate() {
        // Completion and errors are only logged here; the move to the continue screen comes from
        // onPause.
        subscriptions.add(activity.selfUpdateClicked()
                .subscribe(() -> {
                    Logger.vv(TAG, "selfUpdate: completed");
                }, e -> {
                    Logger.e(TAG, "selfUpdate:error: " + e.getMessage());
                }));
    }
}
