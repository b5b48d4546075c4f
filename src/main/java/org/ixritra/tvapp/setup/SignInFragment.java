/*
 * Presents the sign-in choices as a guided step: a Google option when available, an account option
 * that opens a further sign-in step, and Cancel. The step closes itself if the activity already
 * reports a signed-in user. The Google option can also be inserted later, when the base class
 * reports that Google sign-in became available. A successful sign-in shows a toast with the login
 * and moves on to the syncing step.
 */
package org.ixritra.tvapp.setup;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.api.response.AuthData;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;

public class SignInFragment extends BaseGuidedStepFragment {
    private final static String TAG = "AS/TV/Setup/SignIn";

    /**
     * Action ids that onGuidedActionClicked compares against, so they must stay distinct within
     * this fragment.
     */
    private static final int ACTION_SIGN_IN_GOOGLE = 0;
    private static final int ACTION_SIGN_IN_IXRITRA = 1;
    private static final int ACTION_CANCEL = 2;

    @Override
    protected String getDefaultDescription() {
        return getString(R.string.choose_account);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                getString(R.string.sign_in),
                getDefaultDescription(),
                null,
                null
        );
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // if signed in then close fragment
        if(activity.isSignedIn()) {
            moveToPrevFragment();
        }
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // If availability is not known yet at creation, onGoogleSignInAvailable can still add the
        // option later.
        if(mGoogleSignInAvailable) {
            addGoogleSignInAction(actions);
        }

        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_SIGN_IN_IXRITRA)
                .title(R.string.ace_stream)
                .description(R.string.sign_in_ixritra_description)
                .hasNext(true)
                .build()
        );
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_CANCEL)
                .title(R.string.cancel)
                .build());
    }

    private void addGoogleSignInAction(List<GuidedAction> actions) {
        // Inserted at index 0, so the Google option is listed first whether it is added at
        // creation or later.
        actions.add(0, new GuidedAction.Builder(getActivity())
                .id(ACTION_SIGN_IN_GOOGLE)
                .title(R.string.google)
                .description(R.string.sign_in_google_description)
                .build());
    }

    @Override
    public void onGoogleSignInAvailable(boolean available) {
        super.onGoogleSignInAvailable(available);

        if(available) {
            // The -1 check keeps the option from being added twice when it already exists from
            // onCreateActions or an earlier availability report.
            if(findActionPositionById(ACTION_SIGN_IN_GOOGLE) == -1) {
                List<GuidedAction> actions = getActions();
                addGoogleSignInAction(actions);
                // Passing the list back through setActions makes the displayed actions pick up the
                // inserted entry.
                setActions(actions);
            }
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if(action.getId() == ACTION_SIGN_IN_GOOGLE) {
            activity.signInGoogle();
        }
        else if(action.getId() == ACTION_SIGN_IN_IXRITRA) {
            moveToNextFragment(new SignInIxriTraFragment());
        }
        else if(action.getId() == ACTION_CANCEL) {
            // move back to previous fragment
            moveToPrevFragment();
        }
    }

    @Override
    public void onSignIn(AuthData authData) {
        Logger.v(TAG, "onSignIn: authData=" + authData);
        super.onSignIn(authData);
        // Only a sign-in that leaves the fragment signed in, checked after the base handling in
        // super.onSignIn, shows the toast and advances to syncing.
        if(isSignedIn()) {
            IxriTra.toast(getString(R.string.signed_in_as, activity.getAuthLogin()));
            moveToNextFragment(
                    new SyncingFragment(),
                    true);
        }
    }
}
