/*
 * Runs the access-token step of connecting to a remote engine. The address arrives as JSON in the
 * fragment arguments, the user types a token into one editable action, and the Connect button
 * sends that token to the engine for checking. Each edit goes through setToken, which clears any
 * earlier error and re-renders both the input action and the Connect button's enabled state.
 * Clicking Connect sets the shared connecting flag through showProgress, which swaps the guidance
 * text, shows the progress bar and disables both actions until the check answers. A valid token
 * enables the remote engine on the activity and moves on to the success step. A rejected or failed
 * check stores an error that is drawn in red under the token.
 */
package org.ixritra.tvapp.activation;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.Objects;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.RemoteAddress;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.StringUtils;
import org.ixritra.tvapp.R;

public class RemoteEngineTokenFragment extends EngineActivationBaseFragment {
    private static final String TAG = "AS/TV/RET";

    private final static int ACTION_INPUT_ADDRESS = 1;
    private final static int ACTION_CONNECT = 2;
    private final static String ARG_REMOTE_ADDRESS = "remote_address";

    private RemoteAddress remoteAddress;
    private GuidedAction inputAction;
    private GuidedAction connectAction;
    /**
     * Token as last edited, null until the first edit; only a non-empty value enables Connect (see
     * canConnect).
     */
    private String currentToken;
    /**
     * Error text shown in red under the token; set when a check fails and cleared by every new
     * edit through setToken.
     */
    private String currentTokenError;
    private ProgressBar linearProgressBar;
    /**
     * True from the start of a token check until it answers or the fragment stops; it picks the
     * guidance title, removes the description and locks both actions.
     */
    private boolean connecting = false;

    /**
     * Public for the fragment manager, which re-creates the step with its saved arguments; other
     * instances come from newInstance, which sets the address argument that onCreate requires.
     */
    public RemoteEngineTokenFragment() {
    }

    public static RemoteEngineTokenFragment newInstance(RemoteAddress remoteAddress) {
        RemoteEngineTokenFragment fragment = new RemoteEngineTokenFragment();
        Bundle arguments = new Bundle();
        // The address travels as JSON in the arguments bundle, so a re-created fragment can parse
        // it back in onCreate.
        arguments.putString(ARG_REMOTE_ADDRESS, remoteAddress.toJson());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // A missing bundle and an empty address string both fail fast, because every later step
        // reads remoteAddress.
        if(arguments != null) {
            String remoteAddressJson = arguments.getString(ARG_REMOTE_ADDRESS);
            if(TextUtils.isEmpty(remoteAddressJson)) {
                throw new IllegalStateException("missing remote address");
            }
            remoteAddress = RemoteAddress.Companion.fromJson(remoteAddressJson);
            Logger.vv(TAG, "onCreate: remoteAddress=" + remoteAddress);
        }
        else {
            throw new IllegalStateException("missing arguments");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        if(root != null) {
            // May stay null if the inflated layout has no such view; updateProgress checks for
            // that before using it.
            linearProgressBar = root.findViewById(R.id.linear_progress_bar);
        }
        return root;
    }

    @Override
    protected String getDefaultTitle() {
        return getString(connecting ? R.string.remote_engine_init_progress_title : R.string.remote_engine_init_title);
    }

    @Override
    protected String getDefaultDescription() {
        // No description while connecting, so the guidance shows only the progress title.
        return connecting ? null : getString(R.string.remote_engine_init_text);
    }

    @Override
    protected int getDefaultIcon() {
        return R.drawable.hub_24px;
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
        inputAction = new GuidedAction.Builder(getActivity())
            .id(ACTION_INPUT_ADDRESS)
            .title(R.string.access_token)
            .description(R.string.press_ok_for_input)
            .editable(true)
            .editTitle("")
            .build();
        actions.add(inputAction);
    }

    @Override
    public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateButtonActions(actions, savedInstanceState);

        // Connect starts disabled; updateInputAction enables it once a non-empty token has been
        // entered.
        connectAction = new GuidedAction.Builder(getActivity())
            .id(ACTION_CONNECT)
            .title(R.string.connect)
            .enabled(false)
            .build();
        actions.add(connectAction);
    }

    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        setToken(StringUtils.getNullableString(action.getEditTitle()));
        // Returning ACTION_CONNECT moves focus straight to the Connect button; with no usable
        // token, focus stays on the input.
        return canConnect() ? ACTION_CONNECT : GuidedAction.ACTION_ID_CURRENT;
    }

    @Override
    public void onGuidedActionEditCanceled(GuidedAction action) {
        // A cancelled edit is handled like a completed one, with the edit title read back as the
        // token, but focus is not moved.
        setToken(StringUtils.getNullableString(action.getEditTitle()));
    }

    private void setToken(@Nullable String token) {
        this.currentToken = token;
        this.currentTokenError = null;

        updateInputAction();
    }

    private void updateInputAction() {
        boolean hasTokenError = (currentTokenError != null);

        if(inputAction != null) {
            int descriptionColor = R.color.lb_guidedactions_item_unselected_text_color;
            if(hasTokenError) {
                descriptionColor = R.color.ace_red;
            }
            String title;
            String description;

            // While connecting, the input shows the token and a progress note and ignores any
            // stored error.
            if(connecting) {
                title = currentToken;
                description = getString(R.string.remote_engine_initializing_etc);
            }
            else {
                if(TextUtils.isEmpty(currentToken)) {
                    title = getString(R.string.access_token);
                }
                else {
                    title = this.currentToken;
                }

                if(currentTokenError != null) {
                    description = currentTokenError;
                }
                else {
                    // A token with no error prompts the user to press Connect; with no token the
                    // user is asked to press OK to type one.
                    if (currentToken != null) {
                        description = getString(R.string.press_connect_to_continue);
                    } else {
                        description = getString(R.string.press_ok_for_input);
                    }
                }
            }

            updateActionTitle(inputAction.getId(), title);
            updateActionDescriptionColor(inputAction.getId(), getResources().getColor(descriptionColor));
            updateActionDescription(inputAction.getId(), description);
        }

        if(connectAction != null) {
            // Re-evaluated after every token change, so Connect always follows the current text.
            updateButtonActionEnabled(connectAction.getId(), canConnect());
        }
    }

    private boolean canConnect() {
        return !TextUtils.isEmpty(currentToken);
    }

    private void updateProgress() {
        if(linearProgressBar != null) {
            linearProgressBar.setVisibility(connecting ? View.VISIBLE : View.GONE);
        }
        if(inputAction != null) {
            updateActionEnabled(inputAction.getId(), !connecting);
        }
        if(connectAction != null) {
            // Connect comes back only if a token is present, so ending progress after an empty
            // edit keeps it disabled.
            updateButtonActionEnabled(connectAction.getId(), !connecting && canConnect());
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if(action.getId() == ACTION_CONNECT) {
            checkAccessToken();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping clears the connecting state, so the step is not left locked when it is shown
        // again.
        hideProgress();
    }

    private void showProgress() {
        connecting = true;
        updateProgress();
        updateGuidance();
    }

    private void hideProgress() {
        connecting = false;
        updateProgress();
        updateGuidance();
    }

    private void checkAccessToken() {

        Logger.vv(TAG, "Check token: address=" + remoteAddress);

        // onCreate sets the address or throws, so a null here means the fragment was used without
        // going through newInstance.
        Objects.requireNonNull(this.remoteAddress);
        // Connect is enabled only for a non-empty token, so a null token is reported as an
        // internal error and nothing is sent.
        if(currentToken == null) {
            IxriTra.toast(getString(R.string.internal_error));
            return;
        }

        showProgress();

        EngineApi api = EngineApi.create(this.remoteAddress);
        disposables.add(api.checkAccessToken(currentToken)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(response -> {
                Logger.v(TAG, "connect:check-token: response=" + response);
                // true means the engine accepted the token; false means it was rejected and is
                // shown as an invalid-token message under the input.
                if(response) {
                    onConnected();
                }
                else {
                    // Progress is hidden first; updateInputAction then draws the red message and
                    // re-enables Connect through canConnect.
                    hideProgress();
                    currentTokenError = getString(R.string.invalid_access_token);
                    updateInputAction();
                }
            }, error -> {
                Logger.e(TAG, "connect:check-token: " + error.getMessage());
                hideProgress();
                // Network or server failures are shown as an internal error, which is distinct
                // from a rejected token.
                currentTokenError = getString(R.string.internal_error);
                updateInputAction();
            })
        );
    }

    private void onConnected() {
        if(currentToken == null) {
            Logger.e(TAG, "onConnected: missing token");
            IxriTra.toast(R.string.internal_error);
            return;
        }

        // The activity receives the host, port and checked token to switch to the remote engine,
        // and only then does the flow move to the success step.
        activity.enableRemoteEngine(remoteAddress.getHost(), remoteAddress.getPort(), currentToken);
        moveToNextFragment(new RemoteEngineSuccessFragment());
    }
}
