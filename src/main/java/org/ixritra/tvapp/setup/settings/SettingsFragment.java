/*
 * Top-level settings menu. It holds the SDK's UI language setting, an engine or server entry, and
 * a player preferences entry when premium is enabled. Clicks on the two fixed ids open
 * ServerSettingsFragment or PlayerSettingsFragment. Ids outside [0, 1000) go to the base class.
 */
package org.ixritra.tvapp.setup.settings;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.IxriTraSettings;
import org.ixritra.tvapp.R;

public class SettingsFragment extends BaseSettingsFragment {

    private final static String TAG = "AS/TV/Settings";
    private final static int DYNAMIC_ACTIONS_OFFSET = 1000;

    private static final int ACTION_ENGINE_SETTINGS = 0;
    private static final int ACTION_PLAYER_SETTINGS = 1;

    public SettingsFragment() {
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
        // The panel shows only a title; both guidance hooks below return null.
        return new GuidanceStylist.Guidance(
                getString(R.string.settings),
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
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // List.of gives an immutable one-element list. The language setting needs a Context, so
        // requireContext is used.
        addActions(actions, List.of(
                IxriTraSettings.getUiLanguageSetting(requireContext())
        ));

        // The row title depends on webcast mode, but a click always opens ServerSettingsFragment.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_ENGINE_SETTINGS)
                .title(IxriTra.isWebcastMode()
                        ? R.string.settings_server : R.string.settings_ace_engine)
                .hasNext(true)
                .build());

        // Without premium the player row is absent, so ACTION_PLAYER_SETTINGS can never be
        // clicked.
        if(IxriTra.isPremiumEnabled()) {
            actions.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_PLAYER_SETTINGS)
                    .title(R.string.player_preferences)
                    .hasNext(true)
                    .build());
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Uses the same id split as ServerSettingsFragment: fixed ids below the offset are handled
        // here.
        if(action.getId() >= 0 && action.getId() < DYNAMIC_ACTIONS_OFFSET) {
            if(action.getId() == ACTION_ENGINE_SETTINGS) {
                moveToNextFragment(new ServerSettingsFragment());
            }
            else if(action.getId() == ACTION_PLAYER_SETTINGS) {
                moveToNextFragment(new PlayerSettingsFragment());
            }
        }
        else {
            super.onGuidedActionClicked(action);
        }
    }
}
