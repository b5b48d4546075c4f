/*
 * Runs a connect screen in three phases. onResume clicks the address field so its editor opens at
 * once. Each edit or cancel is parsed into a RemoteAddress, and a successful parse enables the
 * Connect button. Connect then fetches the engine's version and navigates according to the
 * response code or error. The connecting flag, set by showProgress and cleared by hideProgress,
 * drives the title, description, progress bar, icon and input focus. onStop always clears it.
 */
package org.ixritra.tvapp.activation;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.Objects;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.RemoteAddress;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.StringUtils;
import org.ixritra.sdk.utils.ThreadManager;
import org.ixritra.tvapp.R;

/*
 Lets the user enter the address of a remote engine, checks the engine version
 and moves to the token, unsupported version or error fragment.
 */
public class RemoteEngineConnectFragment extends EngineActivationBaseFragment {
    private static final String TAG = "AS/TV/REC";

    private static final int ACTION_INPUT_ADDRESS = 1;
    private static final int ACTION_CONNECT = 2;

    /**
     * Action references are kept so that rows can be updated by id. They stay null until
     * onCreateActions and onCreateButtonActions run, so the update methods check for null.
     */
    private GuidedAction inputAction;
    private GuidedAction connectAction;
    /**
     * Read by the title, the description, the input row and the button state; true only between
     * showProgress and hideProgress.
     */
    private boolean connecting = false;
    /**
     * These three fields are always set together in setCurrentAddress. currentAddress is non-null
     * only when parsing succeeded, and canConnect depends on that alone.
     */
    private RemoteAddress currentAddress;
    private String currentAddressString;
    private String currentAddressError;
    private ProgressBar linearProgressBar;
    private View verticalFill;
    private View iconContainer;

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        return new GuidanceStylist() {
            @Override
            public int onProvideLayoutId() {
                return R.layout.lb_custom_guidance_activation_remote_connect;
            }
        };
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new GuidedActionsStylist() {
            @Override
            public int onProvideLayoutId() {
                return R.layout.lb_custom_guidedactions;
            }

            @Override
            public int onProvideItemLayoutId() {
                return R.layout.lb_custom_guideactions_item_remote_connect;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            // The icon is hidden while editing and shown only during a connect; updateProgress
            // toggles it together with the vertical fill.
            iconContainer = view.findViewById(R.id.icon_container);
            if(iconContainer != null) {
                iconContainer.setVisibility(View.GONE);
            }

            verticalFill = view.findViewById(R.id.vertical_fill);
            linearProgressBar = view.findViewById(R.id.linear_progress_bar);
        }

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Posting with a 0 delay runs the click after onResume returns, so the editor of the first
        // action opens automatically on every resume.
        ThreadManager.getInstance().postOnMainThread(this::clickInput, 0);
    }

    private void clickInput() {
        // getActionItemView can return null when the row is not laid out yet, and then nothing is
        // clicked.
        View v = getActions().size() > 0 ?
                getActionItemView(0) : null;
        if(v != null) {
            v.performClick();
        }
    }

    @Override
    protected String getDefaultTitle() {
        // showProgress and hideProgress call updateGuidance, which reads this title again when
        // connecting changes.
        return getString(connecting ? R.string.remote_engine_connect_progress_title : R.string.remote_engine_connect_title);
    }

    @Override
    protected String getDefaultDescription() {
        if(connecting) {
            return null;
        }
        else {
            return getString(R.string.remote_engine_connect_text, "3.2.3");
        }
    }

    @Override
    protected int getDefaultIcon() {
        return R.drawable.hub_24px;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getDefaultTitle(), getDefaultDescription(), null, null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        inputAction = new GuidedAction.Builder(getActivity())
                .id(ACTION_INPUT_ADDRESS)
                .title(R.string.ip_address_and_port_number)
                .description(R.string.press_ok_for_input)
                .editable(true)
                .editTitle(Objects.requireNonNullElse(currentAddressString, ""))
                .editDescription(R.string.ip_address_example)
                .build();
        actions.add(inputAction);
    }

    @Override
    public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateButtonActions(actions, savedInstanceState);

        connectAction = new GuidedAction.Builder(getActivity())
                .id(ACTION_CONNECT)
                .title(R.string.connect)
                .enabled(false)
                .build();
        actions.add(connectAction);
    }

    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        setCurrentAddress(StringUtils.getNullableString(action.getEditTitle()));
        // A parsable entry returns ACTION_CONNECT so focus jumps to the button. An unparsable one
        // keeps focus on the field, which then shows the format error.
        return  canConnect() ? ACTION_CONNECT : GuidedAction.ACTION_ID_CURRENT;
    }

    @Override
    public void onGuidedActionEditCanceled(GuidedAction action) {
        // Cancelling still applies the typed text, so the description and the button reflect what
        // is in the field.
        setCurrentAddress(StringUtils.getNullableString(action.getEditTitle()));
    }

    private void setCurrentAddress(String address) {
        currentAddressString = address;
        currentAddressError = null;
        currentAddress = null;

        // Empty text is normalized to null without an error, so the description falls back to the
        // "press OK" prompt.
        if(TextUtils.isEmpty(address)) {
            currentAddressString = null;
        }
        else {
            try {
                currentAddress = RemoteAddress.Companion.parse(currentAddressString);
                currentAddressError = null;
            }
            catch(Throwable e) {
                Logger.v(TAG, "Failed to parse address: " + e.getMessage());
                // On a parse failure currentAddress stays null, which keeps Connect disabled, and
                // the message appears in red.
                currentAddressError = getString(R.string.wrong_address_format);
            }
        }

        updateInputAction();
    }

    private boolean canConnect() {
        return currentAddress != null;
    }

    private void updateInputAction() {
        boolean hasError = currentAddressError != null;

        // update parameters
        if (inputAction != null) {
            int descColor = hasError ? R.color.ace_red : R.color.muted_text_1;
            String title;
            String description;
            if(connecting) {
                title = currentAddressString;
                description = getString(R.string.connecting_etc);
            }
            else {
                // Outside a connect, the description is chosen in this order: parse error, then
                // the "press connect" prompt when text exists, then the "press OK" prompt.
                title = TextUtils.isEmpty(currentAddressString) ?
                        getString(R.string.ip_address_and_port_number) : currentAddressString;
                description = currentAddressError;
                if(description == null) {
                    if(currentAddressString != null) {
                        description = getString(R.string.press_connect_to_continue);
                    }
                    else {
                        description = getString(R.string.press_ok_for_input);
                    }
                }
            }

            updateActionTitle(inputAction.getId(), title);
            updateActionDescriptionColor(inputAction.getId(), getResources().getColor(descColor));
            updateActionDescription(inputAction.getId(), description);
        }

        if(connectAction != null) {
            updateButtonActionEnabled(connectAction.getId(), canConnect());
        }
    }

    private void updateProgress() {
        if(linearProgressBar != null) {
            linearProgressBar.setVisibility(connecting ? View.VISIBLE : View.GONE);
        }
        if(inputAction != null) {
            updateInputAction();
            // The field is made non-focusable during a connect, so the address cannot be edited
            // mid-request.
            updateActionFocusable(inputAction.getId(), !connecting);
        }
        if(connectAction != null) {
            // This runs after updateInputAction, which enables the button purely on canConnect,
            // and overrides it so the button stays disabled while connecting.
            updateButtonActionEnabled(connectAction.getId(), !connecting && canConnect());
        }
        if(iconContainer != null) {
            iconContainer.setVisibility(connecting ? View.VISIBLE : View.GONE);
        }
        if(verticalFill != null) {
            verticalFill.setVisibility(connecting ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (action.getId() == ACTION_CONNECT)
        {
            connectRemoteEngine();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Resetting here means that on return the screen shows the editing state instead of a
        // stale progress view.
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

    private void connectRemoteEngine() {
        Logger.vv(TAG, "Connect to " + currentAddress);

        if(currentAddress == null) {
            IxriTra.toast(getString(R.string.internal_error));
            return;
        }

        showProgress();

        // A new API client is created for each attempt from the parsed address.
        EngineApi api = EngineApi.create(currentAddress);

        disposables.add(api
            .getVersion()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(response -> {
                Logger.v(TAG, "connect:remote-version: code=" + response.code + " name=" + response.version);

                // The address is checked again when the response arrives; if it is null, the
                // progress is hidden and nothing navigates.
                if(currentAddress == null) {
                    Logger.e(TAG, "connect: no current address");
                    hideProgress();
                    return;
                }

                // A response code below 3_02_03_00 goes to the unsupported-version fragment; any
                // other code goes to the token fragment.
                if (response.code < 3_02_03_00) {
                    moveToNextFragment(new RemoteEngineUnsupportedVersionFragment());
                } else {
                    moveToNextFragment(RemoteEngineTokenFragment.newInstance(currentAddress));
                }
            }, e -> {
                Logger.e(TAG, "connect:error: " + e.getMessage());
                if(currentAddress == null) {
                    Logger.e(TAG, "connect: no current address");
                    hideProgress();
                    return;
                }

                // Any failure of the version request leads to the error welcome fragment with the
                // address. The progress state stays until onStop clears it.
                moveToNextFragment(RemoteEngineErrorWelcomeFragment.newInstance(currentAddress));
            })
        );
    }
}
