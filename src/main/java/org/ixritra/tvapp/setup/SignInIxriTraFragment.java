/*
 * Shows a guided step with editable e-mail and password fields and Sign in and Cancel buttons.
 * Sign in reads both fields, stops with a toast if either is empty, and passes them to the engine.
 * A true result returns to the previous step; a false result or an error shows a failure toast and
 * stays on this step. Cancel returns to the previous step.
 */
package org.ixritra.tvapp.setup;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidedAction;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;

import java.util.List;

/**
 * Signs in to the engine account with an e-mail and a password.
 */
public class SignInIxriTraFragment extends BaseGuidedStepFragment {
    private static final String TAG = "AS/TV/SignInIxriTra";

    /**
     * The ids must differ across fields and buttons, because findActionById and
     * onGuidedActionClicked pick actions by id alone.
     */
    private static final int INPUT_LOGIN = 1;
    private static final int INPUT_PASSWORD = 2;
    private static final int ACTION_SIGN_IN = 3;
    private static final int ACTION_CANCEL = 4;

    @Override
    protected String getDefaultTitle() {
        return getString(R.string.sign_in);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        Context context = requireContext();
        actions.add(new GuidedAction.Builder(context)
                .id(INPUT_LOGIN)
                .title(R.string.email)
                .descriptionEditable(true)
                .build());

        actions.add(new GuidedAction.Builder(context)
                .id(INPUT_PASSWORD)
                .title(R.string.password)
                .descriptionEditable(true)
                .descriptionEditInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .build());
    }

    @Override
    public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(requireContext())
                .id(ACTION_SIGN_IN)
                .title(R.string.sign_in)
                .build());

        actions.add(new GuidedAction.Builder(requireContext())
                .id(ACTION_CANCEL)
                .title(R.string.cancel)
                .build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Clicks on the two input fields match neither id and do nothing here.
        if(action.getId() == ACTION_SIGN_IN) {
            signIn();
        }
        else if(action.getId() == ACTION_CANCEL) {
            moveToPrevFragment();
        }
    }

    private void signIn() {
        // The typed text is stored as the action's editable description.
        CharSequence login = findActionById(INPUT_LOGIN).getDescription();
        CharSequence password = findActionById(INPUT_PASSWORD).getDescription();
        // The e-mail is checked first, so when both fields are empty only the e-mail toast
        // appears.
        if(TextUtils.isEmpty(login)) {
            IxriTra.toast(R.string.please_enter_email);
            return;
        }
        if(TextUtils.isEmpty(password)) {
            IxriTra.toast(R.string.please_enter_password);
            return;
        }

        // Spaces are removed from anywhere in the e-mail ("a b@x" becomes "ab@x"). The password is
        // passed exactly as typed.
        activity.getEngine().signInIxriTra(login.toString().replace(" ", ""), password.toString(), new Callback<Boolean>(this) {
            @Override
            public void onSuccess(Boolean result) {
                // A false result keeps the user on this step with a failure toast.
                if(result) {
                    moveToPrevFragment(true, false);
                }
                else {
                    IxriTra.toast(R.string.sign_in_failed);
                }
            }

            @Override
            public void onError(String err) {
                // The error text goes only to the log; the user sees the same toast as for a false
                // result.
                Logger.e(TAG, "sign_in: error=" + err);
                IxriTra.toast(R.string.sign_in_failed);
            }
        });
    }
}
