/*
 * Lets the user choose which engine the app uses: the local one, a saved remote server, or a new
 * remote server added in a later step. The action list is rebuilt from the selected engine state
 * and the saved remote list, and the current choice is shown as a disabled info row. Focusing a
 * remote row swaps the button bar from a spacer to Connect and Remove buttons, and those buttons
 * act on whichever remote row is selected. Connecting checks the remote engine's version and then
 * its stored token before it saves the selection and goes back. A subscription to the activity's
 * main state tracks app-update progress, which the local option uses in the base app.
 */
package org.ixritra.tvapp.activation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.RemoteAddress;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.preferences.CommonPreferences;
import org.ixritra.sdk.state.RemoteEngineState;
import org.ixritra.sdk.state.SelectedEngineState;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.setup.BaseGuidedStepFragment;

public class SelectServerFragment extends BaseGuidedStepFragment {

    private final static int ACTION_SELECT_LOCAL = 1;
    private final static int ACTION_USE_REMOTE = 2;
    private final static int ACTION_NEW_REMOTE = 3;
    private final static int ACTION_REMOTE_CONNECT = 4;
    private final static int ACTION_REMOTE_REMOVE = 5;
    private static final String TAG = "AS/TV/SS";

    /**
     * Non-null only while the Connect and Remove buttons are shown; onGuidedActionFocused uses
     * these fields to decide whether the button bar needs replacing.
     */
    private GuidedAction connectAction;
    private GuidedAction removeAction;
    /**
     * Set for the length of a remote connection attempt; while set, it locks the list and both
     * buttons.
     */
    private boolean connecting;
    /**
     * Fed by watchUpdateState and read when the local option is clicked in the base app.
     */
    private boolean gotUpdateError;
    private boolean isUpdateReady;

    @Override
    protected String getDefaultTitle() {
        return getString(R.string.settings_select_server_title);
    }

    @Override
    protected String getDefaultDescription() {
        return getString(R.string.select_server_text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subscribed in onCreate, so the update flags are current before the user can click the
        // local option.
        watchUpdateState();
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
            getDefaultTitle(),
            getDefaultDescription(),
            null,
            null
        );
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        updateActions(actions);
    }

    private void updateActions(List<GuidedAction> actions) {
        SelectedEngineState state = IxriTra.getSelectedEngineState();
        // The local engine counts as in use only if one exists and remote is not selected; in that
        // case the local row becomes a disabled info row labelled as current.
        boolean inUse = (state.getHasLocal() && ! state.getUseRemote());
        RemoteEngineState currentRemote = state.getRemoteState();
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_SELECT_LOCAL)
                .title(inUse? R.string.local_server_used : R.string.select_server_local)
                .multilineDescription(true)
                .enabled(!inUse)
                .infoOnly(inUse)
                .description(inUse ? getString(R.string.current_server) : null)
                .build());

        List<RemoteEngineState> remoteEngines = getRemoteServers();
        for(RemoteEngineState remoteState: remoteEngines) {
            Intent intent = new Intent();
            // Every remote row shares the id ACTION_USE_REMOTE, so each server is stored as JSON
            // in its row's intent, and getSelectedRemoteEngineState reads it back from there.
            intent.putExtra("remoteEngineState", remoteState.toJson());

            // Uses RemoteEngineState equality; a match marks the row as current and keeps it from
            // being chosen again.
            boolean isCurrent = Objects.equals(remoteState, currentRemote);
            actions.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_USE_REMOTE)
                    .title(remoteState.getHost() + ":" + remoteState.getPort())
                    .multilineDescription(true)
                    .intent(intent)
                    .infoOnly(isCurrent)
                    .enabled(!isCurrent)
                    .description(isCurrent ? getString(R.string.current_server) : getString(R.string.remote_server))
                    .build());
        }

        actions.add(new GuidedAction.Builder(getActivity())
            .id(ACTION_NEW_REMOTE)
            .title(R.string.select_server_new_remote)
            .multilineDescription(true)
            .build());
    }

    private void reloadActions() {
        List<GuidedAction> actions = new ArrayList<>();
        updateActions(actions);
        // setActions replaces the whole list, so a removed server disappears from the screen.
        setActions(actions);
    }

    @Override
    public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateButtonActions(actions, savedInstanceState);

        // Non-focusable spacer button
        actions.add(new GuidedAction.Builder(getActivity())
            .id(0L)
            .title("")
            .focusable(false)
            .build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if(action.getId() == ACTION_SELECT_LOCAL) {
            // Outside the base app, the local engine is selected at once. In the base app, the
            // click instead leads to the update error, the update install or the engine install,
            // checked in that order.
            if (!IxriTra.isBaseApp()) {
                // select local engine and move back
                IxriTra.setSelectedEngineState(new SelectedEngineState(/* hasLocal */ true, /* useRemote */ false, null));
                moveToPrevFragment(true, false);
            } else if (gotUpdateError) {
                moveToNextFragment(new EngineInstallErrorFragment());
            } else if(isUpdateReady) {
                installUpdate();
            } else {
                moveToNextFragment(new EngineInstallFragment());
            }
        }
        else if(action.getId() == ACTION_USE_REMOTE) {
            // Clicking a remote row only moves focus to the first button, which
            // onGuidedActionFocused has already turned into Connect.
            View view = getButtonActionItemView(0);
            if (view != null) {
                view.requestFocus();
            }
        }
        else if(action.getId() == ACTION_NEW_REMOTE) {
            moveToNextFragment(new RemoteEngineConnectFragment());
        }
        else if(action.getId() == ACTION_REMOTE_CONNECT) {
            // The buttons carry no server of their own; the server comes from the list row that
            // stays selected while a button has focus.
            RemoteEngineState remoteEngineState = getSelectedRemoteEngineState();
            if(remoteEngineState != null) {
                connectRemoteEngine(remoteEngineState);
            }
        }
        else if(action.getId() == ACTION_REMOTE_REMOVE) {
            RemoteEngineState remoteEngineState = getSelectedRemoteEngineState();
            if(remoteEngineState != null) {
                removeRemoteServer(remoteEngineState);
            }
        }
    }

    @Nullable
    private RemoteEngineState getSelectedRemoteEngineState() {
        // -1 means no row is selected; non-remote rows and rows without the JSON extra also return
        // null, so the caller then does nothing.
        int pos = getSelectedActionPosition();
        if(pos == -1) {
            return null;
        }
        GuidedAction action = getActions().get(pos);
        if(action.getId() != ACTION_USE_REMOTE) {
            return null;
        }
        Intent intent = action.getIntent();
        if(intent == null) {
            return null;
        }
        String json = intent.getStringExtra("remoteEngineState");
        if(json == null) {
            return null;
        }
        return RemoteEngineState.Companion.fromJson(json);
    }

    @Override
    public void onGuidedActionFocused(GuidedAction action) {
        super.onGuidedActionFocused(action);

        // Disabled rows, such as the current server, do not count, so the current server never
        // gets Connect or Remove buttons.
        boolean focusedRemote = action.isEnabled() && (action.getId() == ACTION_USE_REMOTE || action.getId() == ACTION_REMOTE_CONNECT || action.getId() == ACTION_REMOTE_REMOVE);

        boolean updated = false;
        List<GuidedAction> buttons = new ArrayList<>();

        // Buttons are created only when they are missing, so moving between remote rows keeps the
        // existing bar and skips setButtonActions.
        if(focusedRemote) {
            if(connectAction == null) {
                connectAction = new GuidedAction.Builder(getActivity())
                    .id(ACTION_REMOTE_CONNECT)
                    .title(R.string.connect)
                    .build();
                buttons.add(connectAction);
                updated = true;
            }
            if(removeAction == null) {
                removeAction = new GuidedAction.Builder(getActivity())
                        .id(ACTION_REMOTE_REMOVE)
                        .title(R.string.remove_remote_server)
                        .build();
                buttons.add(removeAction);
                updated = true;
            }
        }
        else {
            // Leaving the remote rows drops both buttons and puts the spacer back.
            if(connectAction != null) {
                connectAction = null;
                updated = true;
            }
            if(removeAction != null) {
                removeAction = null;
                updated = true;
            }

            // Non-focusable spacer button
            buttons.add(new GuidedAction.Builder(getActivity())
                    .id(0L)
                    .title("")
                    .focusable(false)
                    .build());
        }

        if(updated) {
            setButtonActions(buttons);
        }
    }

    private void watchUpdateState() {
        disposables.add(activity.observeMainState()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(newState -> {
                Logger.vv(TAG, "ASDEBUG:state-updated: appUpdate=" + newState.appUpdate + " appUpdateError=" + newState.appUpdateError);

                gotUpdateError = newState.appUpdateError != null;
                // Ready only when the update reports progress of 100 or more; a null update means
                // not ready.
                isUpdateReady = (newState.appUpdate != null && newState.appUpdate.getProgress() >= 100);
            }, err -> {
                Logger.e(TAG, "observeMainState:error: " + err.getMessage());
            })
        );
    }

    private void installUpdate() {
        // Kept in subscriptions, not disposables; completion and errors are only logged here.
        subscriptions.add(activity.selfUpdateClicked()
            .subscribe(() -> {
                Logger.vv(TAG, "selfUpdate: completed");
            }, err -> {
                Logger.e(TAG, "selfUpdate:error: " + err.getMessage());
            }));
    }

    private void showProgress() {
        connecting = true;
        updateProgress();
    }

    private void hideProgress() {
        connecting = false;
        updateProgress();
    }

    private void updateProgress() {
        int position = 0;
        for(GuidedAction action: getActions()) {
            // Info-only rows stay disabled even after progress ends, so the current-server row
            // remains unselectable.
            action.setEnabled(!connecting && !action.infoOnly());
            notifyActionChanged(position);
            position += 1;
        }
        updateButtonActionEnabled(ACTION_REMOTE_CONNECT, !connecting);
        updateButtonActionEnabled(ACTION_REMOTE_REMOVE, !connecting);
    }

    private void connectRemoteEngine(RemoteEngineState state) {
        Logger.v(TAG, "connectRemoteEngine: state=" + state);

        RemoteAddress address = new RemoteAddress(state.getHost(), state.getPort());

        showProgress();

        EngineApi api = EngineApi.create(address);
        disposables.add(
            api.getVersion()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    Logger.v(TAG, "connect:remote-version: code=" + response.code + " name=" + response.version);
                    // Version codes below 3020300 are reported as a connection error and the token
                    // is not checked; for example, a server answering 3020299 stops here.
                    if(response.code >= 3020300) {
                        // The token saved with the server is checked before any selection is
                        // stored.
                        disposables.add(api.checkAccessToken(state.getToken())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(b -> {
                                Logger.v(TAG, "connect:check-token: success=" + b);
                                if(b) {
                                    // hasLocal is true only outside the base app; the checked
                                    // server becomes the selected engine and the step goes back.
                                    IxriTra.setSelectedEngineState(new SelectedEngineState(/* hasLocal */ ! IxriTra.isBaseApp(), /* useRemote */ true, state));
                                    moveToPrevFragment(true, false);
                                }
                                else {
                                    // A rejected token, a token-check failure and a network
                                    // failure all end with an error message and an unlocked list.
                                    showError(R.string.invalid_access_token);
                                    hideProgress();
                                }
                            }, error -> {
                                Logger.e(TAG, "connect:token-error: " + error.getMessage());
                                showError(R.string.connection_error);
                                hideProgress();
                            })
                        );
                    }
                    else {
                        showError(R.string.connection_error);
                        hideProgress();
                    }
                }, error -> {
                    Logger.e(TAG, "connect:network-error: " + error.getMessage());
                    showError(R.string.connection_error);
                    hideProgress();
                })
        );
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears connecting so the list is not left locked if the step stops in the middle of a
        // connection.
        hideProgress();
    }

    private List<RemoteEngineState> getRemoteServers() {
        return CommonPreferences.getRemoteEngineList(requireContext());
    }

    private void removeRemoteServer(RemoteEngineState state) {
        // The server is removed through IxriTra, and the list is then rebuilt from the saved
        // remote list.
        IxriTra.removeRemoteServer(state);
        reloadActions();
    }
}
