/*
 * Guides the user through a troubleshooting checklist for a remote engine that could not be
 * reached, lets them edit its host and port, and tests the connection. The address arrives as JSON
 * in the fragment arguments and is parsed in onCreate. Each edit replaces it through
 * setCurrentAddress, which keeps the parsed address, the raw text and any parse error in step, and
 * updateInputAction redraws the row from those three. A Connect button exists only while the
 * address row has focus. Connecting sets the connecting flag, which drives the icon, title,
 * progress bar and row list, then asks the engine for its version and moves on to the token step
 * or the unsupported-version step.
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

import java.util.ArrayList;
import java.util.List;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.RemoteAddress;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.StringUtils;
import org.ixritra.tvapp.R;

public class RemoteEngineErrorFragment extends EngineActivationBaseFragment {
    private final static String TAG = "AS/TV/REE";

    private static final int ACTION_HOME = 100;
    private static final int ACTION_CONNECT = 101;

    /**
     * Step ids follow the checklist numbering, so the address row is step 3, and its id also keys
     * the step-3 description.
     */
    private static final int ACTION_INPUT_ADDRESS = 3;
    private static final int ACTION_STEP_2 = 2;
    private static final int ACTION_STEP_4 = 4;
    private static final int ACTION_STEP_5 = 5;
    private static final int ACTION_STEP_6 = 6;
    private static final int ACTION_STEP_7 = 7;
    private static final int ACTION_STEP_8 = 8;

    private static final String ARG_REMOTE_ADDRESS = "remote_address";

    /**
     * The same instance goes into both onCreateActions and updateActions, so its edit title
     * survives each rebuild of the list.
     */
    private GuidedAction inputAction;
    /**
     * Non-null exactly while the Connect button is on screen; onGuidedActionFocused creates and
     * drops it, and other methods skip button updates while it is null.
     */
    private GuidedAction connectAction;
    private GuidedAction homeAction;

    /**
     * Parsed address, or null when the typed text is empty or fails to parse; canConnect depends
     * only on this.
     */
    private RemoteAddress currentAddress;
    /**
     * Raw typed text, kept even when it fails to parse so the row title still shows it; null when
     * empty.
     */
    private String currentAddressString;
    /**
     * Shown in red under the address row; set only after a failed parse.
     */
    private String currentAddressError;
    private ProgressBar linearProgressBar;

    private boolean connecting = false;

    /**
     * Create instances through newInstance so that the address is always in the arguments.
     * onCreate throws without it. Public for the fragment manager, which re-creates the step with
     * its saved arguments.
     */
    public RemoteEngineErrorFragment() {}

    public static RemoteEngineErrorFragment newInstance(RemoteAddress remoteAddress) {
        RemoteEngineErrorFragment instance = new RemoteEngineErrorFragment();

        Bundle args = new Bundle();
        // The JSON written here is read back with fromJson in onCreate, so both sides must keep
        // the same format.
        args.putString(ARG_REMOTE_ADDRESS, remoteAddress.toJson());
        instance.setArguments(args);

        Logger.vv(TAG, "ASDEBUG:newInstance: remoteAddress=" + remoteAddress);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments == null) {
            throw new IllegalStateException("missing arguments");
        }

        String addressString = arguments.getString(ARG_REMOTE_ADDRESS);
        if(TextUtils.isEmpty(addressString)) {
            throw new IllegalStateException("missing remote address");
        }

        currentAddress = RemoteAddress.Companion.fromJson(addressString);
        // Rebuilt as host:port, so the editable row starts in that form.
        currentAddressString = currentAddress.getHost() + ":" + currentAddress.getPort();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(view != null) {
            linearProgressBar = view.findViewById(R.id.linear_progress_bar);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addActionDescription(ACTION_STEP_2, getString(R.string.remote_engine_error_step_2_text));
        addActionDescription(ACTION_STEP_4, getString(R.string.remote_engine_error_step_4_text));
        addActionDescription(ACTION_STEP_5, getString(R.string.remote_engine_error_step_5_text));
        addActionDescription(ACTION_STEP_6, getString(R.string.remote_engine_error_step_6_text));
        addActionDescription(ACTION_STEP_7, getString(R.string.remote_engine_error_step_7_text));
        addActionDescription(ACTION_STEP_8, getString(R.string.remote_engine_error_step_8_text));

        // Seeds the editor with the address from the arguments, replacing the empty edit title set
        // in onCreateActions, so the user edits the current value.
        if(inputAction != null) {
            inputAction.setEditTitle(currentAddressString);
        }
        updateInputAction();
    }

    @Override
    protected int getDefaultIcon() {
        // Hub icon while a connection test runs, warning icon otherwise.
        return connecting ? R.drawable.hub_24px : R.drawable.warning_24px;
    }

    @Override
    protected String getDefaultTitle() {
        return getString(connecting ? R.string.remote_engine_connect_progress_title : R.string.remote_engine_error_title);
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
        inputAction = new GuidedAction.Builder(getActivity())
                .id(ACTION_INPUT_ADDRESS)
                .title(R.string.remote_engine_ip_address_port)
                .description(R.string.press_ok_for_input)
                .editable(true)
                .editTitle("")
                .editDescription(R.string.ip_address_example)
                .build();
        // This order gives the visible checklist: step 2, the address row as step 3, then steps 4
        // to 8; updateActions must keep the same order.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_STEP_2)
                .title(R.string.remote_engine_error_step_2_title)
                .build());
        actions.add(inputAction);
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_STEP_4)
                .title(R.string.remote_engine_error_step_4_title)
                .build());
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_STEP_5)
                .title(R.string.remote_engine_error_step_5_title)
                .build());
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_STEP_6)
                .title(R.string.remote_engine_error_step_6_title)
                .build());
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_STEP_7)
                .title(R.string.remote_engine_error_step_7_title)
                .build());
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_STEP_8)
                .title(R.string.remote_engine_error_step_8_title)
                .build());
    }

    /**
     * During a test only the address row is left; otherwise the full checklist is restored with
     * fresh step actions and the same inputAction.
     */
    private void updateActions() {
        List<GuidedAction> items = new ArrayList<>();

        if(connecting) {
            items.add(inputAction);
        }
        else {
            items.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_STEP_2)
                    .title(R.string.remote_engine_error_step_2_title)
                    .build());
            items.add(inputAction);
            items.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_STEP_4)
                    .title(R.string.remote_engine_error_step_4_title)
                    .build());
            items.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_STEP_5)
                    .title(R.string.remote_engine_error_step_5_title)
                    .build());
            items.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_STEP_6)
                    .title(R.string.remote_engine_error_step_6_title)
                    .build());
            items.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_STEP_7)
                    .title(R.string.remote_engine_error_step_7_title)
                    .build());
            items.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_STEP_8)
                    .title(R.string.remote_engine_error_step_8_title)
                    .build());
        }

        setActions(items);
    }

    @Override
    public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateButtonActions(actions, savedInstanceState);
        // Kept so onGuidedActionFocused can put Home back first whenever it replaces the button
        // list.
        actions.add(homeAction = new GuidedAction.Builder(getActivity())
                .id(ACTION_HOME)
                .title(R.string.go_home)
                .build());
    }

    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        // The edited text is parsed before the next focus is chosen, so canConnect sees the new
        // value.
        setCurrentAddress(StringUtils.getNullableString(action.getEditTitle()));
        // Leanback moves focus to the action with the returned id: a valid address sends focus to
        // Connect, while an invalid or empty one keeps focus on the address row.
        return canConnect() ? ACTION_CONNECT : GuidedAction.ACTION_ID_CURRENT;
    }

    @Override
    public void onGuidedActionEditCanceled(GuidedAction action) {
        // Cancelled text is still applied, so leaving the editor without confirming updates the
        // address the same way.
        setCurrentAddress(StringUtils.getNullableString(action.getEditTitle()));
    }

    private boolean canConnect() {
        return this.currentAddress != null;
    }

    private void updateInputAction() {
        boolean hasError = currentAddressError != null;

        if(inputAction != null) {
            int descriptionColor = R.color.lb_guidedactions_item_unselected_text_color;
            if(hasError) {
                descriptionColor = R.color.ace_red;
            }

            String actionTitle;
            String actionDescription;

            // While connecting, the row shows the address under test and a connecting note instead
            // of any error or prompt.
            if(connecting) {
                actionTitle = currentAddressString;
                actionDescription = getString(R.string.connecting_etc);
            }
            else {
                // The title falls back to a prompt only when nothing was typed; invalid text is
                // still shown as typed.
                actionTitle = TextUtils.isEmpty(currentAddressString)
                        ? getString(R.string.ip_address_and_port_number)
                        : currentAddressString;

                // A parse error takes precedence over a typed address, which takes precedence over
                // the empty prompt.
                if(currentAddressError != null) {
                    actionDescription = currentAddressError;
                }
                else if(currentAddressString != null) {
                    actionDescription = getString(R.string.press_connect_to_continue);
                }
                else {
                    actionDescription = getString(R.string.press_ok_for_input);
                }
            }

            updateActionTitle(inputAction.getId(), actionTitle);
            updateActionDescriptionColor(inputAction.getId(), getResources().getColor(descriptionColor));
            updateActionDescription(inputAction.getId(), actionDescription);
        }

        if(connectAction != null) {
            updateButtonActionEnabled(connectAction.getId(), canConnect());
        }

        // The step-3 text gets the host and port, or "?" and 0 when nothing is parsed, so it
        // follows each edit.
        if(currentAddress == null) {
            addActionDescription(ACTION_INPUT_ADDRESS, getString(R.string.remote_engine_error_step_3_text, "?", 0));
        }
        else {
            addActionDescription(ACTION_INPUT_ADDRESS, getString(R.string.remote_engine_error_step_3_text, currentAddress.getHost(), currentAddress.getPort()));
        }
    }

    private void updateProgress() {
        if(linearProgressBar != null) {
            linearProgressBar.setVisibility(connecting ? View.VISIBLE : View.GONE);
        }
        if(inputAction != null) {
            updateInputAction();
            // The address row cannot take focus while connecting, so it cannot be edited mid-test.
            updateActionFocusable(inputAction.getId(), !connecting);
        }
        if(connectAction != null) {
            // Connect stays disabled during a test and comes back afterwards only if an address is
            // parsed.
            updateButtonActionEnabled(connectAction.getId(), !connecting && canConnect());
        }
        updateActions();
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if(action.getId() == ACTION_CONNECT) {
            connectRemoteEngine();
        }
        else if(action.getId() == ACTION_HOME) {
            moveToFirstFragment();
        }
        else if(action.getId() == ACTION_STEP_2) {
            // Each checklist row moves the selection one row down, so a click on step 2 lands on
            // the address row; step 8, the last row, has no branch.
            setSelectedActionPosition(getSelectedActionPosition() + 1);
        }
        else if(action.getId() == ACTION_STEP_4) {
            setSelectedActionPosition(getSelectedActionPosition() + 1);
        }
        else if(action.getId() == ACTION_STEP_5) {
            setSelectedActionPosition(getSelectedActionPosition() + 1);
        }
        else if(action.getId() == ACTION_STEP_6) {
            setSelectedActionPosition(getSelectedActionPosition() + 1);
        }
        else if(action.getId() == ACTION_STEP_7) {
            setSelectedActionPosition(getSelectedActionPosition() + 1);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen ends the connecting state, so the form is editable again when the
        // user returns.
        hideProgress();
    }

    private void showProgress() {
        // connecting is set before the refresh calls because getDefaultTitle, getDefaultIcon and
        // updateProgress all read it.
        connecting = true;
        updateGuidance(null, "");
        updateProgress();
    }

    private void hideProgress() {
        connecting = false;
        updateGuidance();
        updateProgress();
    }

    @Override
    public void onGuidedActionFocused(GuidedAction action) {
        super.onGuidedActionFocused(action);

        // Focus moving onto Connect or Home must not change the buttons; otherwise moving from the
        // address row to Connect would remove Connect.
        if(action.getId() == ACTION_CONNECT || action.getId() == ACTION_HOME) {
            return;
        }

        boolean inputActionFocused = action.getId() == ACTION_INPUT_ADDRESS;
        List<GuidedAction> buttonActions = new ArrayList<>();

        buttonActions.add(homeAction);

        // don't update buttons if state is already correct.
        if(inputActionFocused) {
            // An existing Connect is kept, so refocusing the address row does not rebuild the
            // buttons.
            if(connectAction != null) {
                return;
            }

            // add "connect" action.
            connectAction = new GuidedAction.Builder(getActivity())
                    .id(ACTION_CONNECT)
                    .title(R.string.connect)
                    .enabled(canConnect())
                    .build();
            buttonActions.add(connectAction);
        }
        else {
            if(connectAction == null) {
                return;
            }
            // remove "connect" action
            connectAction = null;
        }

        setButtonActions(buttonActions);
    }

    private void setCurrentAddress(String addressString) {
        // Each call starts clean: error and parsed address are cleared, then set again only by the
        // parse below.
        currentAddressString = addressString;
        currentAddressError = null;
        currentAddress = null;

        // Empty text leaves no address and no error, so the row shows the press-OK prompt and
        // Connect stays disabled.
        if(TextUtils.isEmpty(currentAddressString)) {
            currentAddressString = null;
        }
        else {
            try {
                currentAddress = RemoteAddress.Companion.parse(currentAddressString);
                currentAddressError = null;
            }
            catch(Throwable e) {
                Logger.v(TAG, "Failed to parse address: " + e.getMessage());
                currentAddressError = getString(R.string.wrong_address_format);
            }
        }

        updateInputAction();
    }

    private void connectRemoteEngine() {
        Logger.vv(TAG, "Connect to " + currentAddress);

        if(currentAddress == null) {
            IxriTra.toast(getString(R.string.internal_error));
            return;
        }

        // Progress is shown before the request so the form is locked while it runs.
        showProgress();

        EngineApi engineApi = EngineApi.create(currentAddress);

        // The subscription goes into the inherited disposables, and results are handled on the
        // main thread because they touch the UI.
        disposables.add(engineApi.getVersion()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(version -> {
                    Logger.v(TAG, "connect:remote-version: addr=" + currentAddress
                            + " code=" + version.code
                            + " name=" + version.version
                    );

                    // A version code of at least 3020300 leads to the token step with the same
                    // address; lower codes lead to the unsupported-version step.
                    if(version.code >= 3020300) {
                        moveToNextFragment(RemoteEngineTokenFragment.newInstance(currentAddress));
                    }
                    else {
                        moveToNextFragment(new RemoteEngineUnsupportedVersionFragment());
                    }
                }, e -> {
                    // On failure the reason goes only to the log; hideProgress unlocks the form so
                    // the user can edit and retry.
                    Logger.e(TAG, "connect:error: " + e.getMessage());
                    hideProgress();
                }));
    }
}
