/*
 * Shows a player-selection setting and, only when the selected player is the app's own, the
 * internal player settings. The available players come from the activity's player notifications,
 * plus each specific player that is installed on the device. updateActions rebuilds the whole list
 * when a submenu selection changes or when a "selected_player" preference event arrives on the
 * main thread, so the internal settings appear and disappear with the selection. Opening the
 * "selected_player" submenu registers an impression for each player notification.
 */
package org.ixritra.tvapp.setup.settings;

import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidedAction;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.IxriTraSettings;
import org.ixritra.sdk.SelectedPlayer;
import org.ixritra.sdk.appnotifications.AppNotification;
import org.ixritra.sdk.appnotifications.AppNotificationSpecificPlayer;
import org.ixritra.sdk.preferences.ResolverPreferences;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;

public class PlayerSettingsFragment extends BaseSettingsFragment {

    public PlayerSettingsFragment() {
        super(false);
    }

    @Override
    protected String getGuidanceTitle() {
        return getString(R.string.player_preferences);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Events are handled on the main thread because updateActions calls setActions.
        disposables.add(IxriTra.observePreferences()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(event -> {
                    if ("selected_player".equals(event.getName())) {
                        updateActions();
                    }
                }, e -> {
                    Logger.e("AS/TV/Settings", "observePreferences:error: " + e.getMessage());
                }
            ));
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        updateState(actions);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        super.onGuidedActionClicked(action);

        // Register notification impressions when a submenu is opened.
        if(action.hasSubActions()) {
            onExpanded(action);
        }
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        // The list is rebuilt only when the click picked a new value, since the chosen player
        // decides which rows are shown.
        boolean newSelection = super.onSubGuidedActionClicked(action);
        if(newSelection) {
            updateActions();
        }
        return newSelection;
    }

    private void updateActions() {
        // A new list is built each time, so rows from the previous player are not carried over.
        List<GuidedAction> actions = new ArrayList<>();
        updateState(actions);
        setActions(actions);
    }

    private void updateState(List<GuidedAction> actions) {
        addAction(actions, getAvailablePlayersSetting());

        // add only IxriTra internal player settings
        // skip external player (e.g. VLC) settings
        if(isOurPlayer()) {
            addActions(actions, IxriTraSettings.getPlayerSettings(requireContext()));
        }
    }

    private boolean isOurPlayer() {
        boolean ret = false;
        SelectedPlayer selectedPlayer = ResolverPreferences.getSelectedPlayer(IxriTra.context());
        // A null selection, meaning no player has been chosen, counts as an external player, so
        // the internal settings stay hidden.
        if(selectedPlayer != null && selectedPlayer.isOurPlayer()) {
            ret = true;
        }
        return ret;
    }

    private Map<String, Object> getAvailablePlayersSetting() {
        List<SelectedPlayer> availablePlayers = new ArrayList<>();

        List<AppNotification> playerNotifications = activity.getPlayerNotifications();
        for (AppNotification notification: playerNotifications) {
            availablePlayers.add(SelectedPlayer.fromAppNotification(notification));
        }

        addSpecificPlayers(availablePlayers);

        return IxriTraSettings.getAvailablePlayersSetting(requireContext(), availablePlayers);
    }

    private void addSpecificPlayers(List<SelectedPlayer> availablePlayers) {
        List<AppNotificationSpecificPlayer> specificPlayers = activity.getSpecificPlayers();
        for (AppNotificationSpecificPlayer specificPlayer: specificPlayers) {
            // A specific player with no match on the device is skipped. When there are several
            // matches, only the first ResolveInfo is used.
            List<ResolveInfo> found = IxriTra.getSpecificPlayer(specificPlayer.getPackageId());
            if(!found.isEmpty()) {
                availablePlayers.add(SelectedPlayer.fromResolveInfo(requireContext(), found.get(0)));
            }
        }
    }

    private void onExpanded(GuidedAction action) {
        // The "name" tag identifies which setting the opened submenu belongs to; only
        // "selected_player" leads to impressions.
        String settingName = getTags((int) action.getId()).getString("name");
        if(TextUtils.equals(settingName, "selected_player")) {
            List<AppNotification> playerNotifications = activity.getPlayerNotifications();
            for (AppNotification notification: playerNotifications) {
                activity.registerNotificationImpression("player-settings", notification);
            }
        }
    }
}
