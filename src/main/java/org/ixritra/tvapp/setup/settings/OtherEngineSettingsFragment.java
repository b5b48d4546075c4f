/*
 * Fills the other-engine settings screen in onCreateActions, choosing the rows by engine type,
 * while getSettings stays empty.
 */
package org.ixritra.tvapp.setup.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidedAction;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.IxriTraSettings;
import org.ixritra.sdk.preferences.CommonPreferences;
import org.ixritra.tvapp.R;

public class OtherEngineSettingsFragment extends BaseSettingsFragment {
    @Override
    protected String getGuidanceTitle() {
        return getString(R.string.settings_other_title);
    }

    @Override
    protected String getGuidanceDescription() {
        return null;
    }

    @Override
    protected List<Map<String, Object>> getSettings() {
        return Collections.emptyList();
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        Context context = requireContext();
        // The TorrServer layout applies only with the local engine and a VOD engine value of
        // exactly "torrserver". Everything else gets the plain IxriTra engine list.
        boolean isTorrServer = IxriTra.useLocalEngine()
                && TextUtils.equals(CommonPreferences.getVodEngine(context), "torrserver");
        if(isTorrServer) {
            // The TorrServer layout shows, in this order, the prebuffering setting, the engine
            // settings requested with 1, and then the TorrServer settings.
            addActions(actions, List.of(IxriTraSettings.getUsePrebufferingSetting()));
            addActions(actions, IxriTraSettings.getIxriTraEngineSettings(1));
            addActions(actions, IxriTraSettings.getTorrServerSettings());
        }
        else {
            // The plain layout requests the engine settings with -1 and adds nothing else.
            addActions(actions, IxriTraSettings.getIxriTraEngineSettings(-1));
        }
    }
}
