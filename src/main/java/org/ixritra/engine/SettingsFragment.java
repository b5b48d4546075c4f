/*
 * Builds a preference screen in code from the setting maps IxriTraSettings returns, plus the one
 * from getEnableAceCastServerSetting. Each map becomes a switch, list or text preference according
 * to its "type" entry. Each change is passed to the hosting activity as a SettingDialogListener.
 * render rebuilds the whole screen when asked to reload.
 */
package org.ixritra.engine;

import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.util.List;
import java.util.Map;

import org.ixritra.sdk.IxriTraSettings;
import org.ixritra.sdk.helpers.SettingDialogFragmentCompat;
import org.ixritra.sdk.state.MainState;

/**
 * The engine's settings (argument "type": "main"); a changed value goes to the activity, which
 * saves it through its presenter.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
        List<Map<String, Object>> settings = IxriTraSettings.getIxriTraEngineSettings(-1);
        // The returned list is appended to in place, so it must be mutable.
        settings.add(IxriTraSettings.getEnableAceCastServerSetting());
        for(Map<String, Object> setting : settings) {
            screen.addPreference(createPreference(setting));
        }
        setPreferenceScreen(screen);
    }

    private Preference createPreference(Map<String, Object> setting) {
        Preference preference;
        String type = (String) setting.get("type");
        // Any type other than "bool" or "list", including a missing one, gives a text field.
        if("bool".equals(type)) {
            preference = new SwitchPreferenceCompat(requireContext());
        }
        else if("list".equals(type)) {
            ListPreference list = new ListPreference(requireContext());
            // entries and entryValues are array resource ids, passed as Integer to the int
            // overloads.
            list.setEntries((Integer) setting.get("entries"));
            list.setEntryValues((Integer) setting.get("entryValues"));
            list.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
            preference = list;
        }
        else {
            EditTextPreference text = new EditTextPreference(requireContext());
            text.setSummaryProvider(EditTextPreference.SimpleSummaryProvider.getInstance());
            preference = text;
        }
        preference.setKey((String) setting.get("name"));
        preference.setTitle((Integer) setting.get("title"));
        preference.setDefaultValue(setting.get("defaultValue"));
        preference.setIconSpaceReserved(false);
        // The host activity must implement SettingDialogListener, or this cast throws
        // ClassCastException. Returning true also lets the preference store the new value.
        preference.setOnPreferenceChangeListener((p, value) -> {
            ((SettingDialogFragmentCompat.SettingDialogListener) requireActivity()).onSaveSetting(null, p.getKey(), value);
            return true;
        });
        return preference;
    }

    /**
     * The settings have no inner screens to step back from.
     */
    public boolean goBack() {
        return false;
    }

    public void render(MainState state, boolean reloadPreferences) {
        if(reloadPreferences) {
            // Rebuilding replaces the current screen with fresh preferences; onCreatePreferences
            // reads neither argument.
            onCreatePreferences(null, null);
        }
    }
}
