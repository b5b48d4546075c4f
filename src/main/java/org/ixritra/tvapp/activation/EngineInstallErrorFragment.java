/*
 * Shows the install-failure screen, with a non-focusable status line and a Retry button. It
 * follows the main state and replaces itself with the install screen as soon as a state arrives
 * without an update error. Retry calls checkSelfUpdate and keeps the button disabled until that
 * completes or fails. After the view is created it tries to focus the first button, tries once
 * more after 200 ms if no button view is found, and otherwise makes the status line focusable.
 */
package org.ixritra.tvapp.activation;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.List;

import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.ThreadManager;
import org.ixritra.tvapp.R;

public class EngineInstallErrorFragment extends EngineActivationBaseFragment {
    private static final String TAG = "AS/TV/EIE";
    private static final int ACTION_INSTALLING = 1;
    private static final int ACTION_RETRY = 2;

    private boolean loading;

    @Override
    protected String getDefaultTitle() {
        return getString(R.string.engine_activation_install_error_title);
    }

    @Override
    protected String getDefaultDescription() {
        return getString(R.string.engine_activation_install_error_text);
    }

    @Override
    protected int getDefaultIcon() {
        return R.drawable.warning_24px;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        watchUpdateState();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Posted with zero delay, so the request runs after the current main-thread work rather
        // than inside onViewCreated.
        ThreadManager.getInstance().postOnMainThread(() -> {
            requestFocus(true);
        }, 0);
    }

    private void watchUpdateState() {
        disposables.add(activity.observeMainState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mainState -> {
                    Logger.vv(TAG, "ASDEBUG:state-updated: appUpdate=" + mainState.appUpdate + " appUpdateError=" + mainState.appUpdateError);
                    // Any emitted state without an error replaces this screen, so it stays only
                    // while the error is present.
                    if(mainState.appUpdateError == null) {
                        replaceFragment(new EngineInstallFragment());
                    }
                }, e -> {
                    Logger.e(TAG, "observeMainState:error: " + e.getMessage());
                }));
    }

    /**
     * At most two attempts. The first call may schedule one retry; the retry passes false, so if
     * the button is still missing it makes ACTION_INSTALLING focusable instead of scheduling
     * again.
     */
    private void requestFocus(boolean tryAgain) {
        View buttonView;
        // With no button actions there is nothing to focus, and this follows the same path as a
        // view that is not laid out yet.
        if (getButtonActions().isEmpty()) {
            buttonView = null;
        }
        else {
            buttonView = getButtonActionItemView(0);
        }

        if(buttonView != null) {
            buttonView.requestFocus();
        }
        else if(tryAgain) {
            // Button view may not be laid out yet
            ThreadManager.getInstance().postOnMainThread(() -> {
                requestFocus(false);
            }, 200);
        }
        else {
            updateActionFocusable(ACTION_INSTALLING, true);
        }
    }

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
        // Info-only and not focusable, so focus goes to the Retry button; requestFocus may make it
        // focusable later as a fallback.
        actions.add(
                new GuidedAction.Builder(getActivity())
                        .id(ACTION_INSTALLING)
                        .title(R.string.engine_activation_install_title)
                        .multilineDescription(true)
                        .infoOnly(true)
                        .focusable(false)
                        .build()
        );
    }

    @Override
    public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // The base class adds its buttons first and Retry is appended after them, so Retry is at
        // index 0 only if the base adds none.
        super.onCreateButtonActions(actions, savedInstanceState);

        actions.add(
                new GuidedAction.Builder(getActivity())
                        .id(ACTION_RETRY)
                        .title(R.string.retry)
                        .build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (action.getId() == ACTION_RETRY) {
            retryInstall();
        }
    }

    private void retryInstall() {
        // The button is disabled before the check starts and enabled again on both success and
        // error, so it cannot be pressed again until this check ends.
        setLoading(true);
        subscriptions.add(
                activity.checkSelfUpdate()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        () -> {
                            setLoading(false);
                        },
                        e -> {
                            setLoading(false);
                            Logger.e(TAG, "retryInstall:error: " + e.getMessage());
                        }));
    }

    /**
     * Keeps the stored flag and the Retry button's enabled state opposite to each other.
     */
    private void setLoading(boolean value) {
        loading = value;
        updateButtonActionEnabled(ACTION_RETRY, !value);
    }

}
