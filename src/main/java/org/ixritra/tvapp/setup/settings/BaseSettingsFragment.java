/*
 * Turns a list of setting descriptions from a subclass into a leanback guided-step screen with an
 * OK button. Each description map becomes a GuidedAction whose id comes from addTags. The tags
 * Bundle stores name, type and currentValue, and list entries also store value, parent and
 * parentId. Click, edit and focus handlers read these back with getTags to find which setting was
 * touched. Initial values come from CommonPreferences, or from ResolverPreferences for the
 * selected player. When applyOnOk is true, edits stay in the actions until OK and applyChanges
 * then saves them all. Otherwise each change is saved at once through savePreference. Results from
 * preference dialogs arrive as app events.
 */
package org.ixritra.tvapp.setup.settings;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.IxriTraSettings;
import org.ixritra.sdk.SelectedPlayer;
import org.ixritra.sdk.appnotifications.AppNotification;
import org.ixritra.sdk.controller.api.event.EngineEvent;
import org.ixritra.sdk.model.MemoryCacheConfig;
import org.ixritra.sdk.preferences.CommonPreferences;
import org.ixritra.sdk.preferences.ResolverPreferences;
import org.ixritra.sdk.utils.AuthUtils;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.activation.EngineActivationBaseFragment;
import org.ixritra.tvapp.activation.SelectServerFragment;

public abstract class BaseSettingsFragment extends EngineActivationBaseFragment {
    protected static final String TAG = "AS/TV/Settings";

    /**
     * A negative id that is kept apart from tag-derived ids. OK has no tags, so
     * onGuidedActionClicked must test for it before calling getTags.
     */
    private static final int ACTION_OK = -100;
    private static final boolean CLEAR_INPUT_ON_EDIT = true;

    /**
     * True (the default constructor) defers saving until OK is pressed. False saves each edit,
     * toggle or selection as soon as it happens.
     */
    private final boolean applyOnOk;

    /**
     * Stays -1 until the "ram_cache_size" item is built. While it is -1,
     * updateMemoryCacheDescription does nothing.
     */
    private long memoryCacheActionId = -1;

    protected abstract String getGuidanceTitle();
    protected abstract String getGuidanceDescription();
    /**
     * Each map needs "name", "type" and "title" (a String or a string resource id). "description"
     * and "defaultValue" are optional. List items also need "entries" and "entryValues" resource
     * ids, where 0 means the inline "entriesList", "entryValuesList" and optional
     * "entriesDescriptionsList" arrays are used instead.
     */
    protected abstract List<Map<String, Object>> getSettings();

    public BaseSettingsFragment() {
        applyOnOk = true;
    }

    public BaseSettingsFragment(boolean applyOnOk) {
        this.applyOnOk = applyOnOk;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscription is registered through addSubscription. Only "settings-dialog-apply"
        // events are handled: their name and value string parameters go to
        // onPreferenceDialogResult. Stream errors are logged and not rethrown.
        addSubscription(IxriTra.appEvent()
                .subscribe(appEvent -> {
                    if("settings-dialog-apply".equals(appEvent.getName())) {
                        String name = appEvent.getParameters().getString("name");
                        String value = appEvent.getParameters().getString("value");
                        Logger.v(TAG, "app-event: event="
                                + appEvent.getName()
                                + " name=" + name
                                + " value=" + value);
                        onPreferenceDialogResult(name, value);
                    }
                }, e -> {
                    Logger.e(TAG, "app-event:error: " + e.getMessage(), e);
                }));
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getGuidanceTitle();
        String description = getGuidanceDescription();

        return new GuidanceStylist.Guidance(title, description, null, null);
    }
    @Override
    public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateButtonActions(actions, savedInstanceState);

        // OK is appended after whatever buttons the base class adds, so it comes last among them.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_OK)
                .title(R.string.ok)
                .build());
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        addActions(actions, getSettings());
    }


    protected void addActions(List<GuidedAction> result, List<Map<String,Object>> items) {
        for(Map<String,Object> subitem: items) {
            addAction(result, subitem);
        }
    }

    /**
     * Builds one action from a description map, adds it to result and returns the id that was
     * allocated for its tags.
     */
    protected long addAction(List<GuidedAction> result, Map<String,Object> subitem) {
        String name = (String)subitem.get("name");
        String type = (String)subitem.get("type");
        Object defaultValue = subitem.get("defaultValue");

        Object titleObject = subitem.get("title");
        // The title must be a String or an Integer resource id. Anything else, including a missing
        // title, fails the cast or the unboxing.
        String title = titleObject instanceof String ? (String)titleObject : getResources().getString((int)titleObject);

        Object descriptionObject = subitem.get("description");
        String description = descriptionObject != null
                ? (descriptionObject instanceof String ? (String)descriptionObject : getResources().getString((int)descriptionObject))
                : null;

        // The list branch below puts "currentValue" into this same bundle after addTags has been
        // called.
        Bundle tags = new Bundle();
        tags.putString("name", name);
        tags.putString("type", type);
        long actionId = addTags(tags);

        GuidedAction.Builder builder = new GuidedAction.Builder(getActivity())
                .id(actionId)
                .title(title)
                .multilineDescription(true);

        if(!TextUtils.isEmpty(description)) {
            builder.description(description);
        }

        if(TextUtils.equals(type, "command")) {
            // do nothing
        }
        else if(TextUtils.equals(type, "bool")) {
            // The map's default applies only if it is a Boolean, otherwise false. A stored
            // preference of the same name overrides either one.
            boolean checked = defaultValue instanceof Boolean ? (Boolean)defaultValue : false;
            checked = CommonPreferences.getBoolean(requireContext(), name, checked);
            builder.checked(checked);
            // CHECKBOX_CHECK_SET_ID makes this an independent checkbox rather than a member of a
            // radio group.
            builder.checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID);
        }
        else if(TextUtils.equals(type, "list")) {

            int entriesId = (int)subitem.get("entries");
            int entryValuesId = (int)subitem.get("entryValues");

            String[] entries;
            String[] entryValues;
            String[] entriesDescriptions = null;

            // An entries id of 0 selects the inline arrays. Per-entry descriptions are only
            // possible in that inline form.
            if(entriesId == 0) {
                entries =  (String[])subitem.get("entriesList");
                entryValues =  (String[])subitem.get("entryValuesList");
                if(subitem.containsKey("entriesDescriptionsList")) {
                    entriesDescriptions = (String[]) subitem.get("entriesDescriptionsList");
                }
            }
            else {
                entries = getResources().getStringArray(entriesId);
                entryValues = getResources().getStringArray(entryValuesId);
            }

            String defaultStringValue = defaultValue != null && defaultValue instanceof String
                    ? (String)defaultValue
                    : "";

            String preferenceValue;

            // The selected player is stored in ResolverPreferences rather than under its name, and
            // it is compared by its id. With no player stored, the value is "" and no entry
            // matches.
            if(TextUtils.equals(name, "selected_player")) {
                SelectedPlayer player = ResolverPreferences.getSelectedPlayer(requireContext());
                if(player == null) {
                    preferenceValue = "";
                }
                else {
                    preferenceValue = player.getId();
                }
            }
            else {
                preferenceValue = CommonPreferences.getString(requireContext(), name, defaultStringValue);
            }

            // Recorded before the language fallback below, so an unset language keeps "" here.
            // applyChanges compares against this value.
            tags.putString("currentValue", preferenceValue);

            if(TextUtils.equals(name, "language") && TextUtils.isEmpty(preferenceValue)) {
                // default preference value is empty. so let's assume that currently proper language is set, so use
                // its value as default.
                preferenceValue = Locale.getDefault().getLanguage();
            }

            // Shows the label of the current value as the action's description. For example, with
            // entryValues ["a","b"], entries ["A","B"] and a stored value "b", the description
            // becomes "B". With no match, the description from the map, if any, stays.
            boolean currentValueFound = false;
            for (int i = 0; i < entryValues.length; i++) {
                if (TextUtils.equals(preferenceValue, entryValues[i])) {
                    builder.description(entries[i]);
                    currentValueFound = true;
                    break;
                }
            }


            List<GuidedAction> subactions = new ArrayList<>();
            // The loop runs over entries but also indexes entryValues and any inline descriptions,
            // so those arrays must be at least as long. checkSetId 1 puts all entries in one radio
            // group, and checked marks the one equal to the current value.
            for (int i = 0; i < entries.length; i++) {
                Bundle subactionTags = new Bundle();
                String value = entryValues[i];
                boolean checked = TextUtils.equals(value, preferenceValue);
                subactionTags.putString("value", value);
                subactionTags.putString("type", "list_item");
                subactionTags.putString("parent", name);
                subactionTags.putLong("parentId", actionId);

                String subactionDescription = entriesDescriptions != null ? entriesDescriptions[i] : null;
                boolean enabled = true;

                // When the user lacks premium, entries for players that require it are shown but
                // disabled.
                if(TextUtils.equals(name, "selected_player")) {
                    SelectedPlayer subactionPlayer = getPlayerFromValue(value);
                    if(AuthUtils.playerRequiresPremium(subactionPlayer) && !hasPremium()) {
                        enabled = false;
                    }
                }

                GuidedAction subaction = createSubAction(new GuidedAction.Builder(getActivity())
                        .id(addTags(subactionTags))
                        .title(entries[i])
                        .description(subactionDescription)
                        .checked(checked)
                        .enabled(enabled)
                        .checkSetId(1));
                subactions.add(subaction);
            }

            builder.subActions(subactions);

            // A disk cache path that matches none of the entries is shown raw, for example a
            // folder that was picked through the file dialog.
            if(!currentValueFound && TextUtils.equals(name, "disk_cache_location") && entries.length > 0) {
                builder.description(preferenceValue);
            }
        } else if(TextUtils.equals(type, "int")) {
            // The stored value is edited as numeric text. A null default becomes the text "null"
            // through String.valueOf.
            builder.descriptionEditable(true);
            builder.descriptionInputType(InputType.TYPE_CLASS_NUMBER);
            builder.description(CommonPreferences.getString(requireContext(), name, String.valueOf(defaultValue)));
        } else if(TextUtils.equals(type, "string")) {
            builder.descriptionEditable(true);
            builder.description(CommonPreferences.getString(requireContext(), name, String.valueOf(defaultValue)));
        } else {
            // Every item's type must be command, bool, list, int or string, or building the screen
            // fails.
            throw new IllegalStateException("Unknown item type: name=" + name + " type=" + type);
        }

        // editing always starts from an empty input; the value is shown in the description
        builder.editDescription("");

        // The action is added before the memory cache title and description are set, and those
        // calls address it by its id.
        result.add(builder.build());

        if(TextUtils.equals(name, "ram_cache_size")) {
            // memory cache size gets its own title and limits description
            memoryCacheActionId = actionId;
            addActionTitle(memoryCacheActionId, getString(R.string.prefs_item_memory_cache_limit));
            addActionDescription(memoryCacheActionId, getMemoryCacheDescription());
        }

        return actionId;
    }

    /**
     * Switches the memory cache hint according to the configured maximum. For example, with a
     * maximum of 512, a value of 1024 shows the warning text and icon, while 256 shows the limits
     * text and removes the icon. The guidance is refreshed afterwards.
     */
    private void updateMemoryCacheDescription(long newValue) {
        if(memoryCacheActionId == -1) {
            return;
        }

        boolean isWarning = newValue > IxriTra.getMemoryCacheConfig(IxriTra.context()).getMaxSize();
        String description = isWarning
                ? getString(R.string.memory_cache_warning)
                : getMemoryCacheDescription();

        addActionDescription(memoryCacheActionId, description);

        if(isWarning) {
            addActionIcon(memoryCacheActionId, R.drawable.warning_24px);
        }
        else {
            removeActionIcon(memoryCacheActionId);
        }
        updateGuidance();
    }

    private String getMemoryCacheDescription() {
        MemoryCacheConfig config = IxriTra.getMemoryCacheConfig(IxriTra.context());
        int min = config.getMinSize();
        int max = config.getMaxSize();
        // When min equals max, a single-value text is used; otherwise the text gives the range
        // from min to max.
        if(min == max) {
            return getString(R.string.memory_cache_description_single_value, min);
        }
        else {
            return getString(R.string.memory_cache_description_range, min, max);
        }
    }

    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        applyEditedAction(action);
        return super.onGuidedActionEditedAndProceed(action);
    }

    @Override
    public void onGuidedActionEditCanceled(GuidedAction action) {
        // A cancelled edit also runs through applyEditedAction, so it is validated and, when
        // saving is immediate, saved.
        super.onGuidedActionEditCanceled(action);
        applyEditedAction(action);
    }

    private void applyEditedAction(GuidedAction action) {
        // Every editable action must have tags with a name; otherwise this throws.
        Bundle tags = getTags((int) action.getId());
        String name = tags.getString("name");
        String type = tags.getString("type");
        if (name == null) {
            throw new IllegalStateException("empty name");
        }

        CharSequence prevValue = action.getDescription();
        CharSequence newValue = action.getEditDescription();

        Logger.v(TAG, "applyEditedAction: type="
                + type
                + " name=" + name
                + " prevValue=" + prevValue
                + " newValue=" + newValue
        );

        // The SDK checks the old and new text for this setting and returns the text to keep. The
        // edit text is then cleared so the next edit starts empty again.
        CharSequence validatedValue = IxriTraSettings.validateSetting(name, prevValue, newValue);
        action.setDescription(validatedValue);
        action.setEditDescription("");

        // In deferred mode only the memory cache hint reacts right away. Long.parseLong throws if
        // the validated text is not a whole number.
        if(applyOnOk) {
            if(TextUtils.equals(name, "ram_cache_size")) {
                updateMemoryCacheDescription(Long.parseLong(validatedValue.toString()));
            }
        }
        else {
            // save value immediately
            savePreference(name, action.getDescription());
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // OK saves all pending values first when saving is deferred, and then closes the screen.
        if (action.getId() == ACTION_OK) {
            if(applyOnOk) {
                applyChanges();
            }
            close();
            return;
        }

        Bundle tags = getTags((int)action.getId());
        String name = tags.getString("name");
        String type = tags.getString("type");

        Logger.v(TAG, "onGuidedActionClicked: type="
                + type
                + " name=" + name);

        // "select_server" is the only command supported. Any other command name throws.
        if(TextUtils.equals(type, "command")) {
            // process commands
            if("select_server".equals(name)) {
                moveToNextFragment(new SelectServerFragment());
            }
            else {
                throw new IllegalStateException("Unknown command: " + name);
            }
        }
        else if(TextUtils.equals(type, "bool")) {
            // In deferred mode the checkbox state is read later, in applyChanges.
            if(!applyOnOk) {
                savePreference(name, action.isChecked());
            }
        }
        else if(TextUtils.equals(type, "list")) {
            // scroll sub-action to checked list item
            String currentValue = tags.getString("currentValue");
            if(currentValue != null) {
                GuidedActionsStylist stylist = getGuidedActionsStylist();
                List<GuidedAction> subactions = action.getSubActions();
                // Finds the entry whose value equals the stored current value and selects it in
                // the sub-action grid, so focus opens on the current choice. With no match, the
                // selection is left as it is.
                int selectedIndex = -1;
                for (int i = 0; i < subactions.size(); i++) {
                    if (TextUtils.equals(getTags((int) subactions.get(i).getId()).getString("value"), currentValue)) {
                        selectedIndex = i;
                        break;
                    }
                }

                if (selectedIndex != -1) {
                    stylist.getSubActionsGridView().setSelectedPosition(selectedIndex);
                }
            }
        }
    }

    @Override
    public void onSubGuidedActionFocused(GuidedAction action) {
        super.onSubGuidedActionFocused(action);
        // Sub-actions without tags give null here and are ignored.
        Bundle subactionTags = getTagsSafe((int)action.getId());
        if(subactionTags == null) {
            return;
        }
        String value = subactionTags.getString("value");
        String parentName = subactionTags.getString("parent");

        // Guidance priority for player entries: the premium-required message, then the promoted
        // player's notification description, then the default guidance.
        if(TextUtils.equals(parentName, "selected_player")) {
            SelectedPlayer player = getPlayerFromValue(value);
            String description = null;
            if(player != null && player.isPromotedPlayer()) {
                String notificationId = player.getNotificationId();
                if(notificationId != null) {
                    AppNotification notification = activity.getAppNotification(notificationId);
                    if(notification != null) {
                        description = notification.getDescription();
                    }
                }
            }

            if(AuthUtils.playerRequiresPremium(player) && !hasPremium()) {
                updateGuidance(null, getString(R.string.select_player_need_premium));
            }
            else if(!TextUtils.isEmpty(description)) {
                updateGuidance(null, description);
            }
            else {
                updateGuidance();
            }
        }
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction subaction) {
        Bundle tags = getTags((int) subaction.getId());
        String type = tags.getString("type");

        String value = tags.getString("value");
        String parentName = tags.getString("parent");

        if(TextUtils.equals(type, "list_item")) {
            // An empty value under the disk cache location is the "choose folder" entry. It opens
            // the file dialog, whose result arrives through onPreferenceDialogResult. Returning
            // false keeps the sub-action list expanded.
            if(TextUtils.equals(parentName, "disk_cache_location") && TextUtils.isEmpty(value)) {
                showFileSelectDialog(
                        getResources().getString(R.string.prefs_item_cache_dir),
                        "disk_cache_location",
                        true);
                return false;
            }
            else {
                long parentId = tags.getLong("parentId");
                // The parent action's description shows the chosen entry's title before any of the
                // checks below.
                updateActionDescription(parentId, subaction.getTitle());

                if(TextUtils.equals(parentName, "selected_player")) {
                    SelectedPlayer player = getPlayerFromValue(value);
                    if(AuthUtils.playerRequiresPremium(player) && !hasPremium()) {
                        return false;
                    }
                    else if(player != null && player.isPromotedPlayer()) {
                        String notificationId = player.getNotificationId();
                        if(notificationId != null) {
                            activity.appNotificationClicked("player-settings", notificationId);
                            close();
                        }
                        return true;
                    }
                }

                if(!applyOnOk) {
                    savePreference(parentName, value);
                }

                return true;
            }
        }

        // Sub-actions whose type is not list_item are not handled and return false.
        return false;
    }

    private void savePreference(String name, Object value) {
        savePreference(name, value, false);
    }

    private void savePreference(final String name, Object value, final boolean skipDialogs) {
        if(name == null) {
            throw new IllegalStateException("empty name");
        }

        Logger.v(TAG, "savePreference: name=" + name
                + " value=" + value);

        // For the selected player, a non-empty value is an id that is replaced by its JSON form.
        // An id that cannot be resolved is saved as "".
        if(TextUtils.equals(name, "selected_player") && !TextUtils.isEmpty((String)value)) {
            SelectedPlayer selectedPlayer = getPlayerFromValue(value);
            value = SelectedPlayer.toJson(selectedPlayer);
            if(value == null) {
                value = "";
            }
        }

        // Null values are not saved. Text is converted to a String before it is written through
        // the engine.
        if(value != null) {
            if(value instanceof CharSequence) {
                value = value.toString();
            }
            activity.getEngine().setPreference(name, value);

            // A language change leaves this step and notifies the activity. Two other names are
            // also forwarded as engine user-preference events, and "tv_channel_editor_autoplay" is
            // sent under the name "channel_editor_autoplay".
            if(TextUtils.equals(name, "language")) {
                moveToPrevFragment(true, false);
                activity.onLanguageChanged();
            }
            else if(TextUtils.equals(name, "reverse_dpad_navigation")) {
                IxriTra.publishEngineEvent(EngineEvent.updateUserPreference(
                        "reverse_dpad_navigation",
                        String.valueOf(value)));
            }
            else if(TextUtils.equals(name, "tv_channel_editor_autoplay")) {
                IxriTra.publishEngineEvent(EngineEvent.updateUserPreference(
                        "channel_editor_autoplay",
                        String.valueOf(value)));
            }
        }
    }

    /**
     * Linear scan over the main actions. Untagged actions are skipped, and the first action whose
     * tagged name matches is returned, or null if none matches.
     */
    private GuidedAction findActionByName(String name) {
        for(GuidedAction action: getActions()) {
            Bundle tags = findTags(((int) action.getId()));
            if(tags != null && TextUtils.equals(tags.getString("name"), name)) {
                return action;
            }
        }
        return null;
    }

    @Override
    public void onPreferenceDialogResult(String name, Object value) {
        Logger.v(TAG, "onPreferenceDialogResult: name="
                + name + " value=" + value);
        // Only the disk cache location is handled. Its description shows the picked path, which is
        // saved right away only when saving is immediate.
        if(TextUtils.equals(name, "disk_cache_location")) {
            GuidedAction action = findActionByName(name);
            if(action != null) {
                updateActionDescription(action.getId(), (String)value);
            }

            if(!applyOnOk) {
                savePreference(name, value);
            }
        }
    }

    /**
     * Saves every tagged action from its current state. For lists, only the checked entry is
     * saved, under the parent's name, and only when it changed. If no entry is checked, that list
     * saves nothing.
     */
    private void applyChanges() {
        for(GuidedAction action: getActions()) {
            int actionId = (int)action.getId();
            // Static actions carry no setting tags and are skipped.
            if(isStaticAction(actionId)) {
                continue;
            }

            Bundle tags = getTags(actionId);
            String name = tags.getString("name");
            String type = tags.getString("type");

            Logger.v(TAG, "applyChanges: id=" + action.getId() + " type=" + type + " name=" + name);

            // Switching on a null String would throw a NullPointerException, so a missing type
            // becomes "" and reaches the default branch.
            if(type == null) {
                type = "";
            }

            switch(type) {
                case "string":
                case "int":
                    // Text settings are saved from the description, which holds the validated
                    // value written by applyEditedAction.
                    savePreference(name, action.getDescription());
                    break;
                case "bool":
                    savePreference(name, action.isChecked());
                    break;
                case "list":
                    List<GuidedAction> subactions = action.getSubActions();
                    for (GuidedAction subaction : subactions) {
                        Bundle subactionTags = getTags((int) subaction.getId());
                        Object value = subactionTags.getString("value");
                        String parentName = subactionTags.getString("name");
                        String subactionType = subactionTags.getString("type");

                        if (value instanceof String) {
                            value = (String) value;
                        }
                        else {
                            value = null;
                        }

                        if (subaction.isChecked()) {
                            Logger.v(TAG, "applyChanges:subAction: id=" + subaction.getId()
                                    + " checked=" + subaction.isChecked()
                                    + " type=" + subactionType
                                    + " parent=" + name
                                    + " value=" + value);

                            // The disk cache location is saved whenever it is checked, whether or
                            // not it changed. Its empty "choose folder" entry saves the path shown
                            // in the parent's description.
                            if ("disk_cache_location".equals(name)) {
                                if(TextUtils.isEmpty((String)value)) {
                                    CharSequence desc = action.getDescription();
                                    if(desc != null) {
                                        savePreference(name, desc.toString());
                                    }
                                }
                                else {
                                    savePreference(name, value);
                                }
                            } else if (!TextUtils.equals((String) value, tags.getString("currentValue"))) {
                                // an unchanged value is not saved again (a language change restarts the screen)
                                savePreference(name, value);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown types are only logged here, whereas addAction throws for them.
                    Logger.e(TAG, "applyChanges: unknown type: " + type);
                    break;
            }
        }
    }

    /**
     * Any failure to resolve the id, including a non-String value failing the cast inside the try,
     * is logged and gives null.
     */
    private SelectedPlayer getPlayerFromValue(Object value) {
        SelectedPlayer selectedPlayer;
        try {
            selectedPlayer = SelectedPlayer.fromId((String)value);
        }
        catch(Throwable e) {
            Logger.e(TAG, "tv-settings: failed to deserialize selected player: " + e.getMessage());
            selectedPlayer = null;
        }
        return selectedPlayer;
    }

    /**
     * Premium status always comes from the hosting activity.
     */
    private boolean hasPremium() {
        return activity.hasPremium();
    }

}
