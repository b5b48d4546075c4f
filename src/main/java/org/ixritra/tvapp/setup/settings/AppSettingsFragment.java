/*
 * Builds the top-level settings menu: a titled guidance plus actions that open the settings
 * sub-step, open problem reporting, restart the app, or open the About step. The breadcrumb shows
 * the login returned by the hosting activity. It is written once the activity is created and again
 * after every sign-in, so it follows account changes while the menu is open.
 */
package org.ixritra.tvapp.setup.settings;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.api.response.AuthData;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.setup.BaseGuidedStepFragment;

public class AppSettingsFragment extends BaseGuidedStepFragment {

    private static final String TAG = "AS/TV/AppSettings";

    /**
     * Ids that onGuidedActionClicked matches. They are independent of the order the actions are
     * added in onCreateActions.
     */
    private static final int ACTION_SETTINGS = 1;
    private static final int ACTION_UPDATE = 2;
    private static final int ACTION_RESTART_APP = 3;
    private static final int ACTION_REPORT_PROBLEM = 4;
    private static final int ACTION_ABOUT = 5;

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                getString(R.string.settings_menu_title),
                null,
                null,
                null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Leanback creates the guidance views in onCreateView, which runs before
        // onActivityCreated, so the breadcrumb view exists when updateAccount writes to it.
        super.onActivityCreated(savedInstanceState);
        updateAccount();
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // Actions appear in the order added. Only Settings has hasNext set, because it is the only
        // entry that opens a further guided step.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_SETTINGS)
                .title(R.string.settings)
                .hasNext(true)
                .build());

        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_REPORT_PROBLEM)
                .title(getResources().getString(R.string.report_problem))
                .build());

        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_RESTART_APP)
                .title(getResources().getString(R.string.restart_application))
                .build());

        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_ABOUT)
                .title(getResources().getString(R.string.about))
                .build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if(action.getId() == ACTION_SETTINGS) {
            moveToNextFragment(new SettingsFragment());
        }
    else if(action.getId() == ACTION_UPDATE) {
        }
        else if(action.getId() == ACTION_RESTART_APP) {
            // Restart is delegated entirely to the SDK facade. This fragment does nothing after
            // the call.
            IxriTra.restartApp();
        }
        else if(action.getId() == ACTION_REPORT_PROBLEM) {
            IxriTra.openReportProblemActivity(requireContext());
        }
        else if(action.getId() == ACTION_ABOUT) {
            moveToNextFragment(new AboutFragment());
        }
    }

    @Override
    public void onSignIn(AuthData authData) {
        Logger.v(TAG, "onSignIn: authData=" + authData);
        // The base handling runs first, and then the breadcrumb is refreshed so it shows the login
        // that belongs to the new auth data.
        super.onSignIn(authData);
        updateAccount();
    }

    private void updateAccount() {
        // activity is an inherited field. The breadcrumb text is whatever getAuthLogin returns at
        // the time of the call.
        getGuidanceStylist().getBreadcrumbView().setText(activity.getAuthLogin());
    }
}
