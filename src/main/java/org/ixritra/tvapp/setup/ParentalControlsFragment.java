/*
 * Builds the parental-controls settings step: a checkbox turns the feature on or off, and the
 * search-lock, blocked-channels and change-PIN entries are enabled only while it is on. A click on
 * the toggle stores the preference and then enableActions walks the whole action list to retitle
 * the toggle, enable or disable the others and re-read the search-lock preference. Each onResume
 * refreshes the blocked-channel count shown under the channels entry, so coming back from the
 * channel-locking step shows the current number.
 */
package org.ixritra.tvapp.setup;

import android.content.Context;
import android.os.Bundle;

import androidx.leanback.widget.GuidedAction;

import java.util.List;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dialog.PinDialogFragment;
import org.ixritra.tvapp.main.MainPresenter;
import org.ixritra.tvapp.preferences.TvPreferences;

public class ParentalControlsFragment extends BaseGuidedStepFragment {
    private final static String TAG = "AS/TV/ParentalControls";

    /**
     * Action ids are looked up by value, not by list position; the list order built below is
     * ENABLE, LOCK_SEARCH, CHANNELS, CHANGE_PIN.
     */
    private static final int ACTION_ENABLE = 0;
    private static final int ACTION_CHANNELS = 1;
    private static final int ACTION_CHANGE_PIN = 2;
    private static final int ACTION_LOCK_SEARCH = 3;

    @Override
    protected String getTitle() {
        return getString(R.string.parental_controls);
    }

    protected boolean hasTitle() { return true; }

    @Override
    protected boolean showMiniPlayer() { return true; }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        Context c = getContext();
        // Without an attached context no actions are built, so later lookups by id find nothing.
        if(c == null)
            return;

        boolean checked = TvPreferences.getParentalControlsEnabled(requireContext());

        actions.add(new GuidedAction.Builder(c)
                .id(ACTION_ENABLE)
                .title(checked ? R.string.on : R.string.off)
                .checked(checked)
                .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                .build());

        // The search-lock box shows as checked only when parental controls are on and the stored
        // search-lock preference is also set; turning controls off leaves that preference as it
        // was.
        actions.add(new GuidedAction.Builder(c)
                .id(ACTION_LOCK_SEARCH)
                .enabled(checked)
                .title(R.string.lock_search)
                .checked(checked && TvPreferences.getLockSearchWhenParentalControlsEnabled(c))
                .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                .build());

        actions.add(new GuidedAction.Builder(c)
                .id(ACTION_CHANNELS)
                .enabled(checked)
                .title(R.string.channels_blocked)
                .build());

        actions.add(new GuidedAction.Builder(c)
                .id(ACTION_CHANGE_PIN)
                .enabled(checked)
                .title(R.string.change_pin)
                .build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from LockChannelsFragment, so the count
        // reflects any channels locked there.
        updateLockedChannelsCount();
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (action.getId() == ACTION_ENABLE) {
            // For a checkbox action, isChecked already holds the state the box now shows, so it is
            // stored as the new setting.
            TvPreferences.setParentalControlsEnabled(requireContext(), action.isChecked(), true);
            // The other entries must follow the new state at once, because onCreateActions does
            // not run again while this step stays open.
            enableActions(action.isChecked());
        } else if(action.getId() == ACTION_LOCK_SEARCH) {
            TvPreferences.setLockSearchWhenParentalControlsEnabled(requireContext(), action.isChecked(), true);
        } else if (action.getId() == ACTION_CHANNELS) {
            moveToNextFragment(new LockChannelsFragment());
        } else if (action.getId() == ACTION_CHANGE_PIN) {
            // 3: change PIN dialog mode
            MainPresenter.getInstance().showFragmentDialog(PinDialogFragment.create(3));
        }
    }

    /**
     * Visits every action: the toggle only gets its On/Off title, each other action takes the new
     * enabled state, and the search-lock box re-derives its check mark. For example, switching off
     * unchecks search lock on screen while its stored preference keeps its value.
     */
    private void enableActions(boolean checked) {
        List<GuidedAction> actions = getActions();
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).getId() == ACTION_ENABLE) {
                actions.get(i).setTitle(getResources().getString(checked ? R.string.on : R.string.off));
            } else {
                actions.get(i).setEnabled(checked);
                if (actions.get(i).getId() == ACTION_LOCK_SEARCH) {
                    actions.get(i).setChecked(checked && TvPreferences.getLockSearchWhenParentalControlsEnabled(requireContext()));
                }
            }
            // Each position is notified so the list redraws the changed title, enabled or checked
            // state.
            notifyActionChanged(i);
        }
    }

    /**
     * Shows the number of locked channels as the description of the channels entry, for example
     * "4".
     */
    private void updateLockedChannelsCount() {
        int actionPosition = findActionPositionById(ACTION_CHANNELS);
        // A position of -1 means the channels action is absent, such as when no actions were
        // built, and then nothing is updated.
        if(actionPosition != -1) {
            int lockedCount = activity.getLockedChannelCount();
            getActions().get(actionPosition).setDescription(String.valueOf(lockedCount));
            notifyActionChanged(actionPosition);
        }
    }
}
