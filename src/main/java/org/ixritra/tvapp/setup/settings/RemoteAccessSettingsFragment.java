/*
 * Shows the remote-access settings screen: two switch settings from the SDK, plus editable rows
 * for the HTTP port and the access token, under a guidance panel that tells how to reach the
 * engine. Once the view exists and the engine reports running, server parameters are fetched,
 * delivered on the main thread, stored, and turned into the guidance description through
 * RemoteAccessSettingsHelper. Edits to the port or token rows go through the helper's
 * Completables. Success rebuilds the description; failure logs, resets the row to the engine's
 * current value and shows a toast. Every subscription is kept in the inherited disposables
 * container.
 */
package org.ixritra.tvapp.setup.settings;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.IxriTraSettings;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.ServerParamsResponse;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;

/*
 * ACTION
 * 0 - HTTP port
 * 1 - access token
 */
public class RemoteAccessSettingsFragment extends BaseSettingsFragment {
    private final static String TAG = "AS/TV/RAS";
    /**
     * Handed to setTagsOffset in the constructor; the fixed action ids 0 and 1 below stay under
     * it.
     */
    private final static int DYNAMIC_ACTIONS_OFFSET = 1000;

    private static final int ACTION_HTTP_PORT = 0;
    private static final int ACTION_ACCESS_TOKEN = 1;

    /**
     * Last server parameters received. It stays null until the fetch in onViewCreated succeeds,
     * and updateDescription does nothing while it is null.
     */
    private ServerParamsResponse serverParams;
    /**
     * Backing value for getDefaultDescription. It is null until a fetch succeeds, so the panel at
     * first shows only the title.
     */
    private String guidanceDescription;

    public RemoteAccessSettingsFragment() {
        setTagsOffset(DYNAMIC_ACTIONS_OFFSET);
    }

    @Override
    protected List<Map<String, Object>> getSettings() {
        return new ArrayList<>();
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // This runs before onViewCreated has fetched anything, so the description starts null;
        // setDefaultDescription fills it in later.
        return new GuidanceStylist.Guidance(
                getDefaultTitle(),
                getDefaultDescription(),
                null,
                null);
    }

    @Override
    @Nullable
    protected String getGuidanceTitle() {
        return null;
    }

    @Override
    @Nullable
    protected String getGuidanceDescription() {
        return null;
    }

    @Override
    protected String getDefaultTitle() {
        return getString(R.string.settings_remote_access_title);
    }

    @Override
    protected String getDefaultDescription() {
        return guidanceDescription;
    }

    private void setDefaultDescription(String desc) {
        // The value is stored before updateGuidance runs, so the panel refresh can pick it up.
        guidanceDescription = desc;
        updateGuidance();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EngineApi engineApi = EngineApi.getInstance();
        // When the engine is stopped no fetch is made and the description stays null; the helper
        // would return null in that case anyway.
        if(engineApi.isRunning()) {
            disposables.add(engineApi
                    .getServerParamsRx()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            result -> {
                                // observeOn puts this callback on the main thread, so the field
                                // and the UI are only touched from there.
                                serverParams = result;
                                updateDescription();
                            },
                            error -> Logger.e(TAG, "Failed to get server params: " + error.getMessage())
                    ));
        }
    }

    private void updateDescription() {
        // Skipped until parameters arrive. If the engine has stopped since then, the helper
        // returns null and the description is cleared.
        if(serverParams != null) {
            setDefaultDescription(RemoteAccessSettingsHelper.getRemoteAccessDescription(requireContext(), serverParams));
        }
    }

    @Override
    public void onGoogleSignInAvailable(boolean avil) {}

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // The two SDK settings are added through the base class first, then the fixed port and
        // token rows with ids 0 and 1.
        addAction(actions, IxriTraSettings.getAllowIntranetAccessSetting());
        addAction(actions, IxriTraSettings.getAllowRemoteAccessSetting());

        EngineApi engineApi = EngineApi.getInstance();

        // Shows the engine's current port as editable text; for example, port 8080 appears as
        // "8080".
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_HTTP_PORT)
                .title(R.string.port)
                .description(String.valueOf(engineApi.getPort()))
                .descriptionEditable(true)
                .build());

        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_ACCESS_TOKEN)
                .title(R.string.access_token)
                .description(engineApi.getAccessToken())
                .descriptionEditable(true)
                .build());
    }

    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        // Dispatch is by action id. Edits on any other row are ignored here.
        if(action.getId() == ACTION_HTTP_PORT) {
            setHttpPortHelper(action.getDescription());
        }
        else if(action.getId() == ACTION_ACCESS_TOKEN) {
            setAccessTokenHelper(action.getDescription());
        }
        // Keeps the selection on the edited row instead of moving to another action.
        return GuidedAction.ACTION_ID_CURRENT;
    }

    @Override
    public void onGuidedActionEditCanceled(GuidedAction action) {
        // A cancelled edit sends the row's current description through the same helpers as a
        // confirmed edit.
        if(action.getId() == ACTION_HTTP_PORT) {
            setHttpPortHelper(action.getDescription());
        }
        else if(action.getId() == ACTION_ACCESS_TOKEN) {
            setAccessTokenHelper(action.getDescription());
        }
    }

    private void setHttpPortHelper(CharSequence value) {
        disposables.add(RemoteAccessSettingsHelper.setHttpPort(value)
                .subscribe(
                        this::updateDescription,
                        error -> {
                            Logger.e(TAG, "Failed to set http port: " + error.getMessage());
                            // The row is reset to the port the engine reports. For example, typing
                            // "abc" fails with "Port must be a number", and the row shows the old
                            // port again.
                            restorePort();
                            IxriTra.toast(error.getMessage());
                        }
                ));
    }

    private void setAccessTokenHelper(CharSequence value) {
        disposables.add(RemoteAccessSettingsHelper.setAccessToken(value)
                .subscribe(
                        this::updateDescription,
                        error -> {
                            Logger.e(TAG, "Failed to set access token: " + error.getMessage());
                            // As with the port, the row goes back to the engine's token. An empty
                            // entry fails with "Empty token" before any engine call is made.
                            restoreAccessToken();
                            IxriTra.toast(error.getMessage());
                        }
                ));
    }

    private void restorePort() {
        // Reads the live port from the engine, not the text that was last typed.
        updateActionDescription(ACTION_HTTP_PORT, String.valueOf(EngineApi.getInstance().getPort()));
    }

    private void restoreAccessToken() {
        updateActionDescription(ACTION_ACCESS_TOKEN, String.valueOf(EngineApi.getInstance().getAccessToken()));
    }
}
