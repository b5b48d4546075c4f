/*
 * Shows the closing screen after a remote engine is set up, with success guidance, an info row
 * that cannot take focus and a Home button. On each resume it posts a task that gives focus to the
 * first button, retries once after 200 ms if that button's view is not there yet, and otherwise
 * makes the info row focusable.
 */
package org.ixritra.tvapp.activation;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import org.ixritra.sdk.utils.ThreadManager;
import org.ixritra.tvapp.R;

public class RemoteEngineSuccessFragment extends EngineActivationBaseFragment {
    private final static String TAG = "AS/TV/EA";

    private static final int ACTION_INFO = 1;
    private static final int ACTION_HOME = 2;

    @Override
    protected String getDefaultTitle() {
        return getString(R.string.remote_engine_success_title);
    }

    @Override
    protected String getDefaultDescription() {
        return getString(R.string.remote_engine_success_text);
    }

    @Override
    protected int getDefaultIcon() {
        return R.drawable.task_alt_24px;
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(@Nullable Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getDefaultTitle(),
                getDefaultDescription(),
                null,
                ContextCompat.getDrawable(requireContext(), getDefaultIcon()));
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // Info-only and unfocusable, so focus starts on the buttons; requestFocus makes it
        // focusable only when no button view is found.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_INFO)
                .title(R.string.initialization)
                .infoOnly(true)
                .focusable(false)
                .build());
    }

    @Override
    public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateButtonActions(actions, savedInstanceState);
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_HOME)
                .title(R.string.go_home)
                .build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested from a posted task with no delay instead of inline, so it runs after
        // the current work on the main thread.
        ThreadManager.getInstance().postOnMainThread(() -> requestFocus(true), 0);
    }

    /**
     * first is true on the initial call and false on the retry, which limits retries to one.
     */
    private void requestFocus(boolean first) {
        View view = null;

        List<GuidedAction> buttonActions = getButtonActions();
        if(!buttonActions.isEmpty()) {
            // Index 0 is the first button, which is Home unless super.onCreateButtonActions adds
            // any.
            view = getButtonActionItemView(0);
        }

        if(view != null) {
            view.requestFocus();
        }
        else if(first) {
            // button views may not be laid out yet, retry once later
            ThreadManager.getInstance().postOnMainThread(() -> requestFocus(false), 200);
        }
        else {
            // After the retry also finds no view, the info row is made focusable so the screen
            // still has a focus target.
            updateActionFocusable(ACTION_INFO, true);
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if(action.getId() == ACTION_HOME) {
            moveToPrevFragment(true, false);
        }
    }
}
