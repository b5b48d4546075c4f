/*
 * Shows an About step whose description gives the application version name and application id on
 * two lines. The step offers actions that open the license, user agreement and privacy policy
 * pages in the SDK's web view activity, plus a Back action. In webcast mode only Back is offered.
 * Opening any page also moves back to the previous step, so returning from the web view does not
 * land on this screen again.
 */
package org.ixritra.tvapp.setup.settings;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import org.ixritra.sdk.IxriTra;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.setup.BaseGuidedStepFragment;

public class AboutFragment extends BaseGuidedStepFragment {


    /**
     * Action ids that onGuidedActionClicked compares against, so they must stay distinct within
     * this step.
     */
    private static final int ACTION_LICENSE = 1;
    private static final int ACTION_USER_AGREEMENT = 2;
    private static final int ACTION_PRIVACY_POLICY = 3;
    private static final int ACTION_BACK = 5;

    public AboutFragment() {

    }

    /**
     * Produces "<version label>: <version name>", a newline, then "<id label>: <application id>",
     * with both labels taken from string resources.
     */
    @Override
    protected String getDefaultDescription() {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.application_version));
        builder.append(": ");
        builder.append(IxriTra.getApplicationVersionName());
        builder.append("\n");
        builder.append(getString(R.string.application_id));
        builder.append(": ");
        builder.append(IxriTra.getApplicationId());
        return builder.toString();
    }
    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Only the title is set; the description, breadcrumb and icon arguments are all null.
        return new GuidanceStylist.Guidance(
                getString(R.string.about),
                null,
                null,
                null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // In webcast mode the three document links are skipped, so the list holds Back alone.
        if(!IxriTra.isWebcastMode()) {
            actions.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_LICENSE)
                    .title(R.string.license)
                    .build());

            actions.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_USER_AGREEMENT)
                    .title(R.string.user_agreement)
                    .build());

            actions.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_PRIVACY_POLICY)
                    .title(getResources().getString(R.string.privacy_policy))
                    .build());
        }

        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_BACK)
                .title(getResources().getString(R.string.back))
                .build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Ids not matched by any branch fall through with no effect.
        if(action.getId() == ACTION_LICENSE) {
            startBrowser("https://streamvendor.example/about/android/core/license.html");
        }
        else if(action.getId() == ACTION_USER_AGREEMENT) {
            startBrowser("https://streamvendor.example/about/license");
        }
        else if(action.getId() == ACTION_PRIVACY_POLICY) {
            startBrowser("https://streamvendor.example/about/privacy-policy");
        }
        else if(action.getId() == ACTION_BACK) {
            moveToPrevFragment();
        }
    }

    /**
     * Launches the page through the SDK facade with the fragment's context, then leaves this step
     * with moveToPrevFragment(true, false).
     */
    private void startBrowser(String url) {
        IxriTra.openWebViewActivity(requireContext(), url);
        moveToPrevFragment(true, false);
    }
}
