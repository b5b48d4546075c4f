/*
 * Engine settings menu. It always has a server chooser row. When the local engine is used it also
 * adds remote access, an engine setting from the SDK, cache, and other rows; the remote-access,
 * cache and other rows start disabled. The fragment subscribes to the engine's state stream. Each
 * emission enables or disables those three rows, and while the engine is running it fetches server
 * parameters whose text becomes the remote-access row's description. Row titles and descriptions
 * are registered through the base class in onViewCreated. Clicks on ids below the offset open
 * sub-screens; all other clicks go to the base class.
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
import org.ixritra.sdk.controller.EngineApiState;
import org.ixritra.sdk.controller.api.response.ServerParamsResponse;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.activation.SelectServerFragment;

/*
 * ACTION
 * 0 - show select server layout
 * 1 - start speed test
 * 2 - remote access
 * 3 - accessibility settings
 * 4 - background mode settings
 * 5 - cache settings
 * 6 - other settings
 */
public class ServerSettingsFragment extends BaseSettingsFragment {

    private final static String TAG = "AS/TV/Settings";
    private final static int DYNAMIC_ACTIONS_OFFSET = 1000;

    private static final int ACTION_CHOOSE_SERVER = 0;
    private static final int ACTION_SPEED_TEST = 1;
    private static final int ACTION_REMOTE_ACCESS = 2;
    private static final int ACTION_ACCESSIBILITY = 3;
    private static final int ACTION_BACKGROUND_MODE = 4;
    private static final int ACTION_CACHE_SETTINGS = 5;
    private static final int ACTION_OTHER_SETTINGS = 6;

    /**
     * Id returned by addAction for the SDK engine setting. It stays -1 unless onCreateActions took
     * the local-engine branch, and onViewCreated registers its title only when it is set.
     */
    private long actionVodEngine = -1;
    /**
     * Latest server parameters. updateDescription ignores every call until this is non-null.
     */
    private ServerParamsResponse serverParams;

    public ServerSettingsFragment() {
        setTagsOffset(DYNAMIC_ACTIONS_OFFSET);
    }

    @Override
    protected List<Map<String, Object>> getSettings() {
        return new ArrayList<>();
    }

    @Override
    public void onGoogleSignInAvailable(boolean avil) {
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                null,
                null,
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Leanback calls onCreateActions during onCreate, before this method, so actionVodEngine
        // already holds its id here when the local engine is used.
        addActionTitle(ACTION_CHOOSE_SERVER, getString(R.string.settings_select_server_title));
        addActionTitle(ACTION_REMOTE_ACCESS, getString(R.string.settings_remote_access_title));
        addActionTitle(ACTION_SPEED_TEST, getString(R.string.settings_speed_test_title));
        if(actionVodEngine != -1) {
            addActionTitle(actionVodEngine, getString(R.string.settings_vod_engine_title));
        }
        addActionTitle(ACTION_ACCESSIBILITY, getString(R.string.settings_accessibility_title));
        addActionTitle(ACTION_BACKGROUND_MODE, getString(R.string.settings_background_mode_title));
        addActionTitle(ACTION_CACHE_SETTINGS, getString(R.string.settings_cache_title));
        addActionTitle(ACTION_OTHER_SETTINGS, getString(R.string.settings_other_title));

        // Only four rows get descriptions here. The remote-access description is added later by
        // updateDescription, once parameters arrive.
        addActionDescription(ACTION_CHOOSE_SERVER, getCurrentServerDescription());
        addActionDescription(ACTION_SPEED_TEST, getString(R.string.settings_speed_test_description));
        addActionDescription(ACTION_ACCESSIBILITY, getString(R.string.settings_accessibility_description));
        addActionDescription(ACTION_BACKGROUND_MODE, getString(R.string.settings_background_mode_description));
    }

    private String getCurrentServerDescription() {
        // Local takes precedence over remote. If neither is in use, the description is the empty
        // string.
        if(IxriTra.useLocalEngine()) {
            return getString(R.string.local_server_is_used);
        }
        else if(IxriTra.useRemoteEngine()) {
            return getString(R.string.remote_server_is_used);
        }
        else {
            return "";
        }
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_CHOOSE_SERVER)
                .title(R.string.settings_select_server)
                .hasNext(true)
                .build());

        // Remote access, cache and other rows are created disabled, and updateEngineApiState
        // enables them once the engine reports running. Without the local engine none of these
        // rows is added, nor the engine setting row.
        if(IxriTra.useLocalEngine()) {
            actions.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_REMOTE_ACCESS)
                    .title(R.string.settings_remote_access)
                    .enabled(false)
                    .hasNext(true)
                    .build());

            actionVodEngine = addAction(actions, IxriTraSettings.getVodEngineSetting());

            actions.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_CACHE_SETTINGS)
                    .title(R.string.settings_cache)
                    .enabled(false)
                    .hasNext(true)
                    .build());

            actions.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_OTHER_SETTINGS)
                    .title(R.string.settings_other)
                    .enabled(false)
                    .hasNext(true)
                    .build());
        }

        watchEngineApiState();
    }

    @Override
    public void onResume() {
        // updateDescription only acts while resumed, so calls made before resuming are dropped;
        // this call applies them with the stored parameters.
        super.onResume();

        // update remote access description
        updateDescription();
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Ids in [0, DYNAMIC_ACTIONS_OFFSET) are this fragment's fixed rows. Any other id,
        // negative ones included, goes to the base class.
        if(action.getId() >= 0 && action.getId() < DYNAMIC_ACTIONS_OFFSET) {
            if (action.getId() == ACTION_CHOOSE_SERVER) {
                // Each click creates a new sub-screen instance.
                moveToNextFragment(new SelectServerFragment());
            } else if (action.getId() == ACTION_SPEED_TEST) {
                // no screen for this action
            } else if (action.getId() == ACTION_REMOTE_ACCESS) {
                moveToNextFragment(new RemoteAccessSettingsFragment());
            } else if (action.getId() == ACTION_ACCESSIBILITY || action.getId() == ACTION_BACKGROUND_MODE) {
                // no screen for these actions
            } else if (action.getId() == ACTION_CACHE_SETTINGS) {
                moveToNextFragment(new CacheSettingsFragment());
            } else if (action.getId() == ACTION_OTHER_SETTINGS) {
                moveToNextFragment(new OtherEngineSettingsFragment());
            }
        }
        else {
            super.onGuidedActionClicked(action);
        }
    }

    private void watchEngineApiState() {
        disposables.add(EngineApi.getInstance().observeState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::updateEngineApiState,
                        error -> Logger.e(TAG, "Error while observing EngineApi.running")
                ));
    }

    private void updateEngineApiState(EngineApiState state) {
        // Every emission sets all three rows, so they are disabled again when the engine stops.
        boolean isRunning = state.getRunning();
        updateActionEnabled(ACTION_REMOTE_ACCESS, isRunning);
        updateActionEnabled(ACTION_CACHE_SETTINGS, isRunning);
        updateActionEnabled(ACTION_OTHER_SETTINGS, isRunning);

        if (state.getRunning()) {
            // First refreshes with any parameters already held, then fetches fresh ones. Each
            // running emission starts another fetch, and all of them are kept in disposables.
            updateDescription();

            disposables.add(EngineApi.getInstance()
                    .getServerParamsRx()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            result -> {
                                serverParams = result;
                                updateDescription();
                            },
                            error -> Logger.e(TAG, "Failed to get server params: " + error.getMessage())
                    ));
        }
    }

    private void updateDescription() {
        // Needs the fragment to be resumed and parameters to be present. Otherwise nothing
        // changes, and onResume retries.
        if(isResumed() && serverParams != null) {
            addActionDescription(
                    ACTION_REMOTE_ACCESS,
                    RemoteAccessSettingsHelper.getRemoteAccessDescription(requireContext(), serverParams));

            updateGuidance();
        }
    }
}
