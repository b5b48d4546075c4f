/*
 * Shows a regional preferences step with two entries, preferred EPG languages and preferred EPG
 * countries, each disabled until its checkbox sub-actions are loaded. On create, loadSettings
 * takes one engine API and, for each list, adds the saved preferred ids to a set, fetches the
 * available items, records their names and builds one tagged checkbox per item. It then enables
 * the entry and sets its description to the chosen names. Toggling a checkbox sends an add or
 * remove call to the engine, updates that set and rebuilds the description. The sets and name maps
 * are shared by the loaders, the click handler and the description builders.
 */
package org.ixritra.tvapp.setup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.CountryInfoResponse;
import org.ixritra.sdk.controller.api.response.LanguageInfoResponse;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;

public class RegionalSettingsFragment extends BaseGuidedStepFragment {
    private static final String TAG = "AS/TV/RegionalSettings";
    /**
     * Sub-action ids come from addTags, and the click handler reads tags only for ids at or above
     * this value. The static action ids below must therefore stay smaller than it.
     */
    private static final int DYNAMIC_ACTIONS_OFFSET = 1000;

    //region: dynamic action types (stored in the sub-action tags)
    private static final int ACTION_TYPE_PREFERRED_LANGUAGE = 0;
    /**
     * Stored under the "type" key of each sub-action's tags bundle, so a click can tell a language
     * checkbox from a country one.
     */
    private static final int ACTION_TYPE_PREFERRED_COUNTRY = 1;
    //endregion

    //region: static actions
    private static final int ACTION_OK = 0;
    private static final int ACTION_PREFERRED_LANGUAGES = 1;
    private static final int ACTION_PREFERRED_COUNTRIES = 2;
    //endregion

    private final Set<String> preferredLanguages = new HashSet<String>();
    /**
     * Maps each id in the last loaded available list to its display name. Preferred ids missing
     * from this map are left out of the description.
     */
    private final Map<String, String> languageNames = new HashMap<String, String>();

    /**
     * Preferred country ids, seeded from the engine on load and changed by checkbox clicks.
     * Checked states and the entry's description are derived from this set.
     */
    private final Set<String> preferredCountries = new HashSet<String>();
    private final Map<String, String> countryNames = new HashMap<String, String>();

    /**
     * The offset is registered in the constructor, before loading in onCreate assigns any
     * sub-action ids through addTags.
     */
    public RegionalSettingsFragment() {
        setTagsOffset(DYNAMIC_ACTIONS_OFFSET);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loading is asynchronous, and the entries stay disabled until their lists arrive. When a
        // result comes back, the loaders find the entry by id and do nothing if it is not present.
        loadSettings();

        addActionDescription(ACTION_PREFERRED_LANGUAGES, getString(R.string.preferred_languages_description));
        addActionDescription(ACTION_PREFERRED_COUNTRIES, getString(R.string.preferred_countries_description));
    }

    @Override
    public @NonNull
    GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                getString(R.string.regional_preferences),
                null,
                null,
                null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // Both entries start disabled with no sub-actions; each loader fills and enables its own
        // entry.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_PREFERRED_LANGUAGES)
                .title(getString(R.string.preferred_languages))
                .enabled(false)
                .build());

        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_PREFERRED_COUNTRIES)
                .title(getString(R.string.preferred_countries))
                .enabled(false)
                .build());
    }

    @Override
    public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateButtonActions(actions, savedInstanceState);

        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_OK)
                .title(R.string.ok)
                .build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Only the OK button is handled here; checkbox toggles arrive through
        // onSubGuidedActionClicked.
        if(action.getId() == ACTION_OK) {
            moveToPrevFragment(true, true);
        }
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        // Ids below the offset belong to static actions and carry no tags bundle.
        if(action.getId() >= DYNAMIC_ACTIONS_OFFSET) {
            Bundle tags = getTags((int)action.getId());
            int type = tags.getInt("type");
            if(type == ACTION_TYPE_PREFERRED_LANGUAGE) {
                String languageId = tags.getString("id");
                // The local set is changed at once, without waiting for the add or remove call,
                // whose errors are only logged.
                addSubscription(activity.getEngineApi().take(1).subscribe(api -> {
                    if(action.isChecked()) {
                        addSubscription(api.addPreferredEpgLanguage(languageId)
                                .subscribe(r -> {}, Logger::e));
                        preferredLanguages.add(languageId);
                    }
                    else {
                        addSubscription(api.removePreferredEpgLanguage(languageId)
                                .subscribe(r -> {}, Logger::e));
                        preferredLanguages.remove(languageId);
                    }

                    // Passing null makes the helper look up the entry itself and notify the list.
                    updatePreferredLanguages(null);
                }, Logger::e));
            }
            else if(type == ACTION_TYPE_PREFERRED_COUNTRY) {
                String countryId = tags.getString("id");
                addSubscription(activity.getEngineApi().take(1).subscribe(api -> {
                    if(action.isChecked()) {
                        addSubscription(api.addPreferredEpgCountry(countryId)
                                .subscribe(r -> {}, Logger::e));
                        preferredCountries.add(countryId);
                    }
                    else {
                        addSubscription(api.removePreferredEpgCountry(countryId)
                                .subscribe(r -> {}, Logger::e));
                        preferredCountries.remove(countryId);
                    }

                    updatePreferredCountries(null);
                }, Logger::e));
            }
        }
        // Returning false keeps the sub-action list expanded, so several checkboxes can be toggled
        // in a row.
        return false;
    }

    @Override
    public void onKeyEvent(KeyEvent event) {
        // Acts only on key release, and only while the languages or countries entry is selected
        // with its sub-actions open.
        if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            int cursor = getSelectedActionPosition();
            if (cursor != -1 && (cursor == findActionPositionById(ACTION_PREFERRED_LANGUAGES)
                    || cursor == findActionPositionById(ACTION_PREFERRED_COUNTRIES)) && isSubActionsExpanded()) {
                // Collapses the open checkbox list, selects the first button action and moves
                // focus to the guidedactions_list2 view.
                collapseSubActions();
                setSelectedButtonActionPosition(0);

                View v = getView();
                if (v != null) {
                    View actionsListView = v.findViewById(R.id.guidedactions_list2);
                    if (actionsListView != null) {
                        actionsListView.requestFocus();
                    }
                }
            }
        }
    }

    @Override
    public void onGoogleSignInAvailable(boolean available) {
        // do nothing
    }

    private void loadSettings() {
        // Because of take(1), only the first engine API emitted is used, so both lists load once
        // per creation.
        addSubscription(activity.getEngineApi().take(1).subscribe(api -> {
            loadAvailableEpgLanguages(api);
            loadAvailableEpgCountries(api);
        }, Logger::e));
    }

    private void loadAvailableEpgLanguages(EngineApi api) {
        addSubscription(
                api.getPreferredEpgLanguages()
                        .doOnNext(languages -> {
                            // Stores the saved preferences before flatMap requests the available
                            // list, so checked states are known when the checkboxes are built.
                            preferredLanguages.addAll(Arrays.asList(languages));
                        })
                        .flatMap(languages -> api.getAvailableEpgLanguages())
                        .subscribe(
                                languages -> {
                                    final int pos = findActionPositionById(ACTION_PREFERRED_LANGUAGES);
                                    if(pos == -1)
                                        return;

                                    GuidedAction action = getActions().get(pos);
                                    List<GuidedAction> subActions = new ArrayList<>();
                                    // The name map is cleared and refilled from each response, but
                                    // preferredLanguages is not cleared, so earlier ids stay in
                                    // it.
                                    languageNames.clear();
                                    for (LanguageInfoResponse lang : languages) {
                                        languageNames.put(lang.id, lang.name);

                                        Bundle tags = new Bundle();
                                        tags.putInt("type", ACTION_TYPE_PREFERRED_LANGUAGE);
                                        tags.putString("id", lang.id);
                                        // Each addTags call registers a new bundle and returns the
                                        // id that the click handler later passes to getTags.
                                        long actionId = addTags(tags);

                                        boolean checked = preferredLanguages.contains(lang.id);
                                        GuidedAction subAction = new GuidedAction.Builder(getActivity())
                                                .id(actionId)
                                                .title(lang.name)
                                                .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                                                .checked(checked)
                                                .build();
                                        subActions.add(subAction);
                                    }
                                    action.setSubActions(subActions);
                                    action.setEnabled(true);

                                    // Passing the action directly leaves the helper's position at
                                    // -1, so notifyActionChanged below is the only refresh.
                                    updatePreferredLanguages(action);

                                    notifyActionChanged(pos);
                                },
                                Logger::e));
    }

    /**
     * Follows the same flow as loadAvailableEpgLanguages, using the country calls, set and map.
     */
    private void loadAvailableEpgCountries(EngineApi api) {
        addSubscription(
                api.getPreferredEpgCountries()
                        .doOnNext(countries -> {
                            preferredCountries.addAll(Arrays.asList(countries));
                        })
                        .flatMap(countries -> api.getAvailableEpgCountries())
                        .subscribe(
                                countries -> {
                                    final int pos = findActionPositionById(ACTION_PREFERRED_COUNTRIES);
                                    if(pos == -1)
                                        return;

                                    GuidedAction action = getActions().get(pos);
                                    List<GuidedAction> subActions = new ArrayList<>();
                                    countryNames.clear();
                                    for (CountryInfoResponse country : countries) {
                                        countryNames.put(country.id, country.name);

                                        Bundle tags = new Bundle();
                                        tags.putInt("type", ACTION_TYPE_PREFERRED_COUNTRY);
                                        tags.putString("id", country.id);
                                        long actionId = addTags(tags);

                                        boolean checked = preferredCountries.contains(country.id);
                                        GuidedAction subAction = new GuidedAction.Builder(getActivity())
                                                .id(actionId)
                                                .title(country.name)
                                                .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                                                .checked(checked)
                                                .build();
                                        subActions.add(subAction);
                                    }
                                    action.setSubActions(subActions);
                                    action.setEnabled(true);

                                    updatePreferredCountries(action);

                                    notifyActionChanged(pos);
                                },
                                Logger::e));
    }

    /**
     * Sets the entry's description to the names of the preferred languages that appear in
     * languageNames, joined with ", " in HashSet iteration order rather than list order. For
     * example, if three ids are preferred and two are in the map, the description lists those two
     * names; if none are in the map, it becomes empty. With a null action the entry is looked up,
     * the method returns if it is absent, and the list is notified. A passed-in action is left for
     * the caller to notify.
     */
    private void updatePreferredLanguages(GuidedAction action) {
        int pos = -1;
        if(action == null) {
            pos = findActionPositionById(ACTION_PREFERRED_LANGUAGES);
            if(pos == -1)
                return;

            action = getActions().get(pos);
        }

        final List<String> names = new ArrayList<String>();
        for (String id: this.preferredLanguages) {
            if(languageNames.containsKey(id)) {
                names.add(languageNames.get(id));
            }
        }

        action.setDescription(TextUtils.join(", ", names));

        if(pos != -1) {
            notifyActionChanged(pos);
        }
    }
    /**
     * Works like updatePreferredLanguages, using preferredCountries and countryNames.
     */
    private void updatePreferredCountries(GuidedAction action) {
        int pos = -1;
        if(action == null) {
            pos = findActionPositionById(ACTION_PREFERRED_COUNTRIES);
            if(pos == -1)
                return;

            action = getActions().get(pos);
        }

        final List<String> names = new ArrayList<String>();
        for (String id: this.preferredCountries) {
            if(countryNames.containsKey(id)) {
                names.add(countryNames.get(id));
            }
        }

        action.setDescription(TextUtils.join(", ", names));

        if(pos != -1) {
            notifyActionChanged(pos);
        }
    }
}
