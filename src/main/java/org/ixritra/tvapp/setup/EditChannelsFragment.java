/*
 * Shows the tuner's channels as a leanback guided-step list, grouped by source playlist, first
 * country or first language, where each row's checkbox controls whether that channel is browsable.
 * Data manager events trigger reload(), which fetches the group names for the current mode and
 * then calls reloadChannels() to rebuild every row. Row ids come from addTags(), and getTags()
 * turns an id back into its Bundle (type, channel id, group name, group row id), while negative
 * ids are kept for the "group by" actions. mGroups, mActionIdMap and mChannelMap are rebuilt with
 * the rows and let clicks and update events find the affected channels and rows. Focusing a
 * channel can preview it after a one-second delay, and releasing DPAD_RIGHT opens that channel's
 * edit screen.
 */
package org.ixritra.tvapp.setup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.ExternalPlaylistResponse;
import org.ixritra.sdk.controller.api.response.ExternalPlaylistsResponse;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.main.ChannelDataManager;
import org.ixritra.tvapp.main.ChannelTuner;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.preferences.TvPreferences;

public class EditChannelsFragment extends BaseGuidedStepFragment
{
    private static final String TAG = "AS/TV/Editor";

    /**
     * Channel rows must stay 0: their tag Bundles never store "type", and Bundle.getInt returns 0
     * for a missing key, so getActionTypeFromTag reads them as channels.
     */
    private static final int ACTION_TYPE_CHANNEL = 0;
    private static final int ACTION_TYPE_GROUP = 1;
    private static final int ACTION_TYPE_DIVIDER = 2;
    private static final int ACTION_TYPE_OTHER = 3;

    private static final int GROUP_BY_PLAYLIST = 0;
    private static final int GROUP_BY_COUNTRY = 1;
    private static final int GROUP_BY_LANGUAGE = 2;

    /**
     * Negative, so they never reach the tag lookups, which run only for ids of 0 or more.
     */
    private static final int ACTION_GROUP_BY = -100;
    private static final int ACTION_GROUP_BY_PLAYLIST = -101;
    private static final int ACTION_GROUP_BY_COUNTRY = -102;
    private static final int ACTION_GROUP_BY_LANGUAGE = -103;

    /**
     * Channel id to Channel, filled while the rows are built; getChannelFromTag resolves tags
     * through it.
     */
    private final Map<Long,Channel> mChannelMap = new HashMap<>();
    /**
     * Channel id to the id of its row in the latest build; used to find the rows of a group and to
     * refresh one row on update.
     */
    private final Map<Long,Long> mActionIdMap = new HashMap<>();
    private int mGroupBy = GROUP_BY_PLAYLIST;
    /**
     * Id of the row for the channel that is playing, or -1 when there is none or it was not in the
     * list.
     */
    private long mCurrentActionId = -1;
    private final Handler mHandler = new Handler();
    /**
     * Most recent channel passed to tuneChannel; a delayed runnable plays only if its channel is
     * still this one.
     */
    private Channel mChannelToTune = null;
    /**
     * updateCurrentPosition needs both the view and mStarted, because rows may arrive before or
     * after the view exists.
     */
    private boolean mViewCreated = false;

    /**
     * These name maps stay null until their first load. While the map for the current mode is
     * null, loadChannels2 returns only the "group by" action.
     */
    private Map<Integer,String> mPlaylists = null;
    private Map<String,String> mCountries = null;
    private Map<String,String> mLanguages = null;

    /**
     * LinkedHashMap keeps groups in the order their first channel appears, so the headers follow
     * the tuner's channel order.
     */
    private Map<String,List<Channel>> mGroups = null;

    @Override
    public int onProvideTheme()
    {
        return R.style.Theme_TV_GuidedStep_WithTitle_ChannelEditor;
    }

    @Override
    protected String getDefaultDescription()
    {
        return getString(R.string.edit_channels_hint);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState)
    {
        return new GuidanceStylist.Guidance(
                null,
                getDefaultDescription(),
                null,
                null);
    }

    @Override
    protected String getTitle()
    {
        return getString(R.string.edit_channels);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The listener drives all loading: onReady and onChannelListUpdated call reload().
        // onDestroy removes it.
        ChannelDataManager dm = activity.getChannelDataManager();
        if(dm != null) {
            dm.addListener(mChannelDataManagerListener);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Drops a pending preview runnable so it cannot tune after the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        mChannelToTune = null;

        ChannelDataManager dm = activity.getChannelDataManager();
        if(dm != null) {
            dm.removeListener(mChannelDataManagerListener);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        checkChannelsCount();
    }

    private void checkChannelsCount()
    {
        // With no channels there is nothing to edit, so the screen returns to the previous step.
        if(activity.getChannelsCount() == 0) {
            // no channels - go back
            Logger.v(TAG, "checkChannelsCount: no channels");
            moveToPrevFragment();
        }
    }

    private void reload()
    {
        // Each loader fills its name map and then calls reloadChannels, so the rows are rebuilt
        // only after the names for the mode exist.
        if(mGroupBy == GROUP_BY_PLAYLIST) {
            reloadPlaylists();
        }
        else if(mGroupBy == GROUP_BY_COUNTRY) {
            reloadCountries();
        }
        else if(mGroupBy == GROUP_BY_LANGUAGE) {
            reloadLanguages();
        }
    }

    private void reloadPlaylists()
    {
        // Two nested callbacks: first get the engine API, then its playlist list. On either error
        // the failure is logged and toasted, mPlaylists keeps its old value, and no rebuild
        // happens.
        activity.withEngineApi(new Callback<EngineApi>() {
            @Override
            public void onSuccess(EngineApi api)
            {
                api.getExternalPlaylists(new Callback<ExternalPlaylistsResponse>() {
                    @Override
                    public void onSuccess(final ExternalPlaylistsResponse result)
                    {
                        // A new map replaces the old one, so playlists that were removed lose
                        // their names. The key is the playlist id that channels report.
                        mPlaylists = new HashMap<>();
                        for(ExternalPlaylistResponse r: result.playlist) {
                            mPlaylists.put(r.id, r.name);
                        }
                        reloadChannels();
                    }

                    @Override
                    public void onError(String err)
                    {
                        Logger.e(TAG, "Failed to get playlists: " + err);
                        IxriTra.toast("Failed to get playlists: " + err);
                    }
                });
            }

            @Override
            public void onError(String err)
            {
                Logger.e(TAG, "Failed to get playlists: " + err);
                IxriTra.toast("Failed to get playlists: " + err);
            }
        });
    }

    private void reloadCountries()
    {
        addSubscription(
            EngineApi.getInstance()
                .getPlaylistCountries()
                .subscribe((countries) -> {
                    // Country codes map to themselves. A null list gives an empty but non-null
                    // map, so the rows are still built and every channel falls back to its first
                    // code or the "no country" group.
                    mCountries = new HashMap<>();
                    if(countries != null) {
                        for(String country: countries) {
                            mCountries.put(country, country);
                        }
                    }
                    reloadChannels();
                }, Logger::e)
        );
    }

    private void reloadLanguages()
    {
        addSubscription(
            EngineApi.getInstance()
                .getPlaylistLanguages()
                .subscribe((languages) -> {
                    // Same scheme as countries: each language code is its own group name, and a
                    // null list still allows the rebuild.
                    mLanguages = new HashMap<>();
                    if(languages != null) {
                        for(String language: languages) {
                            mLanguages.put(language, language);
                        }
                    }
                    reloadChannels();
                }, Logger::e)
        );
    }

    private void reloadChannels()
    {
        ChannelTuner tuner = activity.getChannelTuner();
        if(tuner == null) {
            return;
        }

        // loadChannels2 builds the whole list during this call. Observable.just only carries the
        // finished list, which the subscriber applies on the main thread.
        addSubscription(
            loadChannels2(tuner.getChannels())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((actions -> {
                    setActions(new ArrayList<>());
                    setActions(actions);
                    // The rebuild replaced every row and id, so the selection is moved back onto
                    // the playing channel's new row.
                    updateCurrentPosition();
                }), Logger::e)
        );
    }

    /**
     * Row layout: the "group by" action with three sub-actions, then for each group a disabled
     * header, a group checkbox and its channel rows. Example: channels A (playlist 5), B (playlist
     * id -1), C (playlist 5) give header 5's name, group, A, C, then header local, group, B.
     */
    private Observable<List<GuidedAction>> loadChannels2(List<Channel> dbChannels)
    {
        List<GuidedAction> actions = new ArrayList<>();

        Context context = requireContext();
        long currentChannelId = activity.getCurrentChannelId();
        // Cleared so it can be set to the playing channel's row in the new id space.
        mCurrentActionId = -1;
        mGroups = new LinkedHashMap<>();

        List<GuidedAction> subActions = new ArrayList<>();

        // The three sub-actions share DEFAULT_CHECK_SET_ID, so only one of them can be checked,
        // and it matches mGroupBy.
        subActions.add(new GuidedAction.Builder(context)
            .id(ACTION_GROUP_BY_PLAYLIST)
            .title(getString(R.string.source))
            .description(getString(R.string.group_by_channel_source))
            .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
            .checked(mGroupBy == GROUP_BY_PLAYLIST)
            .build()
        );

        subActions.add(new GuidedAction.Builder(context)
            .id(ACTION_GROUP_BY_COUNTRY)
            .title(getString(R.string.country))
            .description(getString(R.string.group_by_country))
            .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
            .checked(mGroupBy == GROUP_BY_COUNTRY)
            .build()
        );

        subActions.add(new GuidedAction.Builder(context)
            .id(ACTION_GROUP_BY_LANGUAGE)
            .title(getString(R.string.language))
            .description(getString(R.string.group_by_language))
            .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
            .checked(mGroupBy == GROUP_BY_LANGUAGE)
            .build()
        );


        GuidedAction groupByAction =new GuidedAction.Builder(context)
                .id(ACTION_GROUP_BY)
                .title(getString(R.string.group_by))
                .subActions(subActions)
                .build();
        actions.add(groupByAction);
        // The action is not in the list yet, so the index stays -1 and only its description is
        // set, without a notify.
        updateGroupByAction(groupByAction);

        // If names for the current mode are not loaded, only the "group by" action is offered.
        if(mGroupBy == GROUP_BY_PLAYLIST && mPlaylists == null) {
            Logger.e(TAG, "loadChannels: missing playlists");
            return Observable.just(actions);
        }
        else if(mGroupBy == GROUP_BY_COUNTRY && mCountries == null) {
            Logger.e(TAG, "loadChannels: missing countries");
            return Observable.just(actions);
        }
        else if(mGroupBy == GROUP_BY_LANGUAGE && mLanguages == null) {
            Logger.e(TAG, "loadChannels: missing languages");
            return Observable.just(actions);
        }

        // split channels by groups
        for(Channel c: dbChannels) {
            // Kept for tag lookups. A channel seen again in a later build replaces its entry.
            mChannelMap.put(c.getId(), c);
            String groupName;

            if(mGroupBy == GROUP_BY_PLAYLIST) {
                int playlistId = c.getExternalPlaylistId();
                // A playlist id of -1 marks a channel from the local playlist.
                if(playlistId == -1) {
                    groupName = getString(R.string.local_playlist);
                }
                else {
                    // An id missing from mPlaylists yields a null name. Those channels then share
                    // one group under the null key, which LinkedHashMap permits.
                    groupName = mPlaylists.get(playlistId);
                }
            }
            else if(mGroupBy == GROUP_BY_COUNTRY) {
                String[] countryCodes = c.getCountries();
                if(countryCodes == null || countryCodes.length == 0) {
                    groupName = getString(R.string.no_country);
                }
                else {
                    // Only the first code counts, so a channel with several countries appears in
                    // exactly one group.
                    groupName = countryCodes[0];
                }
            }
            else if(mGroupBy == GROUP_BY_LANGUAGE) {
                String[] languageCodes = c.getLanguages();
                if(languageCodes == null || languageCodes.length == 0) {
                    groupName = getString(R.string.no_language);
                }
                else {
                    groupName = languageCodes[0];
                }
            }
            else {
                throw new IllegalStateException("Unknown group by: " + mGroupBy);
            }

            List<Channel> group = mGroups.get(groupName);
            if(group == null) {
                group = new ArrayList<>();
                mGroups.put(groupName, group);
            }
            group.add(c);
        }

        for(Map.Entry<String,List<Channel>> entry: mGroups.entrySet()) {
            String groupName = entry.getKey();
            List<Channel> channels = entry.getValue();
            if(channels.size() == 0) {
                continue;
            }

            // add divider (header)
            Bundle dividerTag = new Bundle();
            dividerTag.putInt("type", ACTION_TYPE_DIVIDER);
            // The description is the plural-aware count, e.g. 3 channels selects the plural form
            // for 3. The header is disabled and unfocusable, so D-pad navigation skips it.
            actions.add(new GuidedAction.Builder(context)
                    .id(addTags(dividerTag))
                    .title(groupName)
                    .description(getResources().getQuantityString(R.plurals.channels_count, channels.size(), channels.size()))
                    .enabled(false)
                    .focusable(false)
                    .build());

            // add group action
            Bundle groupTag = new Bundle();
            groupTag.putInt("type", ACTION_TYPE_GROUP);
            groupTag.putString("groupName", groupName);
            long groupActionId = addTags(groupTag);
            // The title is left empty here and set after the loop, once the browsable states of
            // the group's channels are known.
            GuidedAction groupAction = new GuidedAction.Builder(context)
                    .id(groupActionId)
                    .description(groupName)
                    .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                    .build();
            actions.add(groupAction);

            boolean hasUnenabled = false;
            for(Channel c: channels) {
                // create action for each channel
                Bundle tag = new Bundle();
                // No "type" key on purpose: the missing key reads as ACTION_TYPE_CHANNEL.
                tag.putLong("channelId", c.getId());
                tag.putLong("groupActionId", groupActionId);
                tag.putString("groupName", groupName);
                long actionId = addTags(tag);
                mActionIdMap.put(c.getId(), actionId);

                // Becomes true on the first hidden channel. The group box is checked only when
                // every channel is browsable, e.g. 2 of 3 browsable leaves it unchecked with the
                // "select group" title.
                if(!hasUnenabled && !c.isBrowsable()) {
                    hasUnenabled = true;
                }
                GuidedAction.Builder builder = new GuidedAction.Builder(context)
                        .id(actionId)
                        .title(c.getDisplayName())
                        .checked(c.isBrowsable())
                        .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                        .hasNext(true);
                if(c.isFavorite()) {
                    builder.icon(R.drawable.ic_favorite_white_24dp);
                }
                actions.add(builder.build());

                // Only the first row matching the playing channel is recorded.
                if(currentChannelId != -1 && mCurrentActionId == -1) {
                    if(c.getId() == currentChannelId) {
                        mCurrentActionId = actionId;
                    }
                }
            }

            groupAction.setTitle(getGroupTitle(!hasUnenabled));
            groupAction.setChecked(!hasUnenabled);
        }

        return Observable.just(actions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The rows may not be loaded yet. In that case reloadChannels applies the selection when
        // they arrive.
        mViewCreated = true;
        updateCurrentPosition();
        return v;
    }

    private void updateCurrentPosition()
    {
        // Selection is set only when the view exists, the fragment has started and the playing
        // channel has a row.
        if(mViewCreated && mStarted && mCurrentActionId != -1) {
            int index = findActionPositionById(mCurrentActionId);
            if(index != -1) {
                setSelectedActionPosition(index);
            }
        }
    }

    private void setGroupBy(int groupBy)
    {
        mGroupBy = groupBy;
        // The description changes at once, but the rows are rebuilt only after reload fetches the
        // names for the new mode.
        updateGroupByAction(null);
        reload();
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action)
    {
        super.onGuidedActionClicked(action);

        // negative ids belong to the "group by" actions
        if(action.getId() >= 0) {
            // The cast to int assumes the ids from addTags fit in an int.
            Bundle tags = getTags((int) action.getId());
            int actionType = getActionTypeFromTag(tags);
            if(actionType == ACTION_TYPE_CHANNEL) {
                // channel action
                Channel channel = getChannelFromTag(tags);
                // isChecked() is taken as the row's new state, and that state is saved through the
                // data manager before the group box is updated.
                enableChannel(channel, action.isChecked());

                long groupActionId = tags.getLong("groupActionId");

                // Checking one row can complete the group, so the group is scanned and the scan
                // stops at the first unchecked row. Unchecking any row always clears the group
                // box.
                if(action.isChecked()) {
                    String groupName = tags.getString("groupName");
                    List<Channel> group = mGroups.get(groupName);
                    if(group != null) {
                        boolean allSelected = true;
                        for(Channel c : group) {
                            // A group channel without a row id is skipped and does not count as
                            // unchecked.
                            Long actionId = mActionIdMap.get(c.getId());
                            if(actionId == null) {
                                continue;
                            }
                            GuidedAction channelAction = findActionById(actionId);
                            if(channelAction != null) {
                                if(!channelAction.isChecked()) {
                                    allSelected = false;
                                    break;
                                }
                            }
                        }
                        updateGroupTitle(groupActionId, allSelected);
                        updateActionChecked(groupActionId, allSelected);
                    }
                }
                else {
                    updateGroupTitle(groupActionId, false);
                    updateActionChecked(groupActionId, false);
                }
            }
            else if(actionType == ACTION_TYPE_GROUP) {
                // group action
                String groupName = tags.getString("groupName");
                List<Channel> group = mGroups.get(groupName);
                if(group != null) {
                    // Every channel in the group is saved together, then each of their rows is
                    // ticked or cleared to match the group box.
                    enableChannels(group, action.isChecked());

                    for(Channel c : group) {
                        Long actionId = mActionIdMap.get(c.getId());
                        if(actionId != null) {
                            updateActionChecked(actionId, action.isChecked());
                        }
                    }
                }
                updateGroupTitle(action.getId(), action.isChecked());
            }
            else {
                throw new IllegalStateException("unknown action type: " + actionType);
            }
        }
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action)
    {
        // Only the sub-action that became checked changes the mode. Returning true tells leanback
        // to collapse the sub-action list.
        if(action.getId() == ACTION_GROUP_BY_PLAYLIST) {
            if(action.isChecked()) {
                setGroupBy(GROUP_BY_PLAYLIST);
            }
        }
        else if(action.getId() == ACTION_GROUP_BY_COUNTRY) {
            if(action.isChecked()) {
                setGroupBy(GROUP_BY_COUNTRY);
            }
        }
        else if(action.getId() == ACTION_GROUP_BY_LANGUAGE) {
            if(action.isChecked()) {
                setGroupBy(GROUP_BY_LANGUAGE);
            }
        }
        return true;
    }

    private void enableChannel(Channel channel, boolean enabled)
    {
        ChannelDataManager dm = activity.getChannelDataManager();
        if(dm != null) {
            // The completion result is ignored; only errors are logged, and the row's checkbox is
            // not changed back.
            addSubscription(
                dm.enableChannel(channel, enabled)
                    .subscribe(() -> {
                    }, Logger::e)
            );
        }
    }

    private void enableChannels(List<Channel> channels, boolean enabled)
    {
        ChannelDataManager dm = activity.getChannelDataManager();
        if(dm != null) {
            addSubscription(
                dm.enableChannels(channels, enabled)
                    .subscribe(() -> {
                    }, Logger::e)
            );
        }
    }

    @Override
    public void onGuidedActionFocused(GuidedAction action)
    {
        // Ignore spurious callbacks.
        if(action == null) {
            return;
        }

        // Ignore spurious callbacks.
        if(action.getId() < 0) {
            return;
        }

        // Handled by the base class only after the null and negative-id checks, so the "group by"
        // actions never reach the tag lookup.
        super.onGuidedActionFocused(action);

        // A preview plays only when autoplay for the channel editor is enabled in the preferences.
        if(getActionType(action) == ACTION_TYPE_CHANNEL) {
            // Tune channel to preview
            if(TvPreferences.getChannelEditorAutoplay(requireContext())) {
                tuneChannel(getChannelFromAction(action));
            }
        }
    }

    @Override
    public void onKeyEvent(KeyEvent event)
    {
        // Acts on key-up so a held key opens the edit screen only once.
        if(event.getAction() == KeyEvent.ACTION_UP) {
            if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                int index = getSelectedActionPosition();
                List<GuidedAction> actions = getActions();
                // The selected position can be -1 or outside the list while it is being rebuilt.
                if(index >= 0 && index < actions.size()) {
                    GuidedAction action = actions.get(index);
                    if(getActionType(action) == ACTION_TYPE_CHANNEL) {
                        // Open channel edit fragment
                        moveToNextFragment(EditFragment.newInstance(getChannelFromAction(action).getId()));
                    }
                }
            }
        }
    }

    private void tuneChannel(final Channel c)
    {
        mChannelToTune = c;
        // Debounce: each focus overwrites mChannelToTune. Example: focus A at 0 s and B at 0.4 s;
        // at 1.0 s A's runnable sees B and does nothing, and at 1.4 s B plays and the field is
        // cleared.
        mHandler.postDelayed(() -> {
            if(c == mChannelToTune) {
                playChannel(c);
                mChannelToTune = null;
            }
        }, 1000);
    }

    private void playChannel(Channel c)
    {
        activity.tuneToChannel(c);
    }

    /**
     * Whole-list events go through reload() so the group names are fetched again. Added or deleted
     * channels only rebuild the rows. Updated channels refresh their own rows in place.
     */
    private final ChannelDataManager.Listener mChannelDataManagerListener = new ChannelDataManager.Listener()
    {
        @Override
        public void onReady()
        {
            reload();
        }

        @Override
        public void onChannelListUpdated()
        {
            reload();
        }

        @Override
        public void onChannelsAdded(long[] channelIds)
        {
            reloadChannels();
        }

        @Override
        public void onChannelsUpdated(long[] channelIds)
        {
            updateChannels(channelIds);
        }

        @Override
        public void onChannelsDeleted(long[] channelIds)
        {
            reloadChannels();
        }
    };

    private void updateChannels(long[] channelIds)
    {
        for(long id: channelIds) {
            updateChannel(id);
        }
    }

    /**
     * The row position is looked up again in the callback, after the asynchronous fetch, so it
     * matches the current list.
     */
    private void updateChannel(long id)
    {
        // Work is done only for channels that have a row in the list and while the fragment still
        // has a context.
        Long actionId = mActionIdMap.get(id);
        Context context = getContext();
        ChannelDataManager dm = activity.getChannelDataManager();
        if(actionId != null && dm != null && context != null) {
            int actionPos = findActionPositionById(actionId);
            if(actionPos != -1) {
                dm.getChannel(id, new Callback<Channel>()
                {
                    @Override
                    public void onSuccess(Channel channel)
                    {
                        Long currentActionId = mActionIdMap.get(id);
                        int actionPos = currentActionId != null ? findActionPositionById(currentActionId) : -1;
                        if(actionPos == -1) {
                            return;
                        }
                        // A null channel is taken to mean it was deleted, so its row is removed
                        // and the screen returns if no channels are left.
                        if(channel == null) {
                            // channel deleted
                            List<GuidedAction> actions = getActions();
                            actions.remove(actionPos);
                            setActions(actions);
                            checkChannelsCount();
                        }
                        else {
                            GuidedAction action = getActions().get(actionPos);
                            action.setTitle(channel.getDisplayName());
                            action.setChecked(channel.isBrowsable());
                            // The favorite icon is set or cleared to match the channel, as when
                            // the row was built.
                            action.setIcon(channel.isFavorite() ? context.getResources()
                                    .getDrawable(R.drawable.ic_favorite_white_24dp) : null);
                            notifyActionChanged(actionPos);
                        }
                    }

                    @Override
                    public void onError(String err)
                    {
                        Logger.e(TAG, "updateChannel: " + err);
                    }
                });
            }
        }
    }

    @Override
    protected boolean hasTitle()
    {
        return true;
    }

    private String getGroupTitle(boolean allChecked)
    {
        // All checked shows the action that deselects the group; otherwise it shows the one that
        // selects it.
        return getString(allChecked ? R.string.deselect_group : R.string.select_group);
    }

    private void updateGroupTitle(long groupId, boolean allChecked)
    {
        updateActionTitle(groupId, getGroupTitle(allChecked));
    }

    private Channel getChannelFromTag(Bundle tags)
    {
        // A missing key reads as 0. A channel id not in mChannelMap throws instead of returning
        // null.
        long channelId = tags.getLong("channelId");
        Channel channel = mChannelMap.get(channelId);
        if(channel == null) {
            throw new IllegalStateException("failed to get channel");
        }
        return channel;
    }

    private Channel getChannelFromAction(GuidedAction action)
    {
        return getChannelFromTag(getTags((int)action.getId()));
    }

    private int getActionTypeFromTag(Bundle tags)
    {
        return tags.getInt("type");
    }

    private int getActionType(GuidedAction action)
    {
        // "group by" rows have negative ids and no tags, so they are classed as OTHER without a
        // tag lookup.
        if(action.getId() < 0) {
            return ACTION_TYPE_OTHER;
        }
        return getActionTypeFromTag(getTags((int)action.getId()));
    }

    @Override
    protected boolean showMiniPlayer()
    {
        return true;
    }

    private String getGroupByName()
    {
        if(mGroupBy == GROUP_BY_PLAYLIST) {
            return getString(R.string.source);
        }
        else if(mGroupBy == GROUP_BY_COUNTRY) {
            return getString(R.string.country);
        }
        else if(mGroupBy == GROUP_BY_LANGUAGE) {
            return getString(R.string.language);
        }
        return "?";
    }

    /**
     * Null means the action is already shown: find its position and notify the change. A non-null
     * action is not in the list yet, so it needs no notify.
     */
    private void updateGroupByAction(GuidedAction groupByAction)
    {
        int index = -1;

        if(groupByAction == null) {
            index = findActionPositionById(ACTION_GROUP_BY);
            if(index == -1) {
                return;
            }
            groupByAction = getActions().get(index);
        }

        groupByAction.setDescription(getGroupByName());
        if(index != -1) {
            notifyActionChanged(index);
        }
    }
}
