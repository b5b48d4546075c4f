/*
 * Shows a warning step telling the user that the remote engine's version is not supported, with
 * one info row and an OK button that returns to the remote-engine connect step. After the view is
 * created, the step tries to put focus on the OK button and retries once after a short delay if
 * that button's view is not yet available.
 */
package org.ixritra.tvapp.activation;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import org.ixritra.sdk.utils.ThreadManager;
import org.ixritra.tvapp.R;

public class RemoteEngineUnsupportedVersionFragment extends EngineActivationBaseFragment {
    private static final String TAG = "AS/TV/REUV";

    private final static int ACTION_INFO = 1;
    private final static int ACTION_OK = 2;

    @Override
    protected String getDefaultTitle() {
        return getString(R.string.remote_engine_unsupported_version_title);
    }

    @Override
    protected String getDefaultDescription() {
        return getString(R.string.remote_engine_unsupported_version_text, "3.2.3");
    }

    @Override
    protected int getDefaultIcon() {
        return R.drawable.warning_24px;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posted rather than run directly, so the button views have a chance to be attached before
        // focus is requested.
        ThreadManager.getInstance().postOnMainThread(() -> {
            requestFocus(true);
        }, 0L);
    }

    private void requestFocus(boolean firstTry) {
        View view = null;
        if (!getButtonActions().isEmpty()) {
            view = getButtonActionItemView(0);
        }
        if (view != null) {
            view.requestFocus();
        }
        else if(firstTry) {
            // On the first miss, the focus request is tried again after 200 ms; on a second miss
            // the info row is made focusable so the screen still has something to focus.
            ThreadManager.getInstance().postOnMainThread(() -> {
                requestFocus(false);
            }, 200L);
        }
        else {
            updateActionFocusable(ACTION_INFO, true);
        }
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
            getDefaultTitle(),
            getDefaultDescription(),
            null,
            ContextCompat.getDrawable(requireContext(), getDefaultIcon())
        );
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // The info row starts unfocusable so that focus lands on OK; requestFocus can make it
        // focusable as a fallback.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_INFO)
                .title(R.string.remote_engine_connect_title)
                .multilineDescription(true)
                .infoOnly(true)
                .focusable(false)
                .build());
    }

    @Override
    public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateButtonActions(actions, savedInstanceState);

        actions.add(new GuidedAction.Builder(getActivity())
            .id(ACTION_OK)
            .title(R.string.ok)
            .build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if(action.getId() == ACTION_OK) {
            // Flags 0 pops back to the connect step without removing it, so the user can enter
            // another address there.
            popBackStackToGuidedStepSupportFragment(RemoteEngineConnectFragment.class, 0);
        }
    }
}
