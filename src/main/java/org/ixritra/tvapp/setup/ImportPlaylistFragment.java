/*
 * Builds a Leanback guided step that imports an external playlist given by URL or file path. On
 * creation it clears the host activity's EPG source list, asks the engine to parse the playlist,
 * adds any EPG sources the playlist declares and rebuilds the EPG rows. The user edits the name,
 * optional login and password, picks an update interval, and adds, edits or removes EPG sources
 * through sub-actions whose ids are tied to stored bundles. Import registers the playlist with the
 * engine, attaches each collected EPG source to the returned playlist id and moves on to a syncing
 * step.
 */
package org.ixritra.tvapp.setup;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.ParsePlaylistResponse;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.StringUtils;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.exceptions.EpgSourceExistsException;
import org.ixritra.tvapp.model.EpgSource;
import org.ixritra.tvapp.model.EpgSourceManager;

public class ImportPlaylistFragment extends BaseGuidedStepFragment {
    private final static String TAG = "AS/TV/ImportPlaylist";

    /**
     * Argument keys read in onCreate; newInstance stores only the URL and path.
     */
    private static final String ARG_PLAYLIST_PATH = "playlist_path";
    private static final String ARG_PLAYLIST_URL = "playlist_url";
    private static final String ARG_PLAYLIST_NAME = "playlist_name";

    /**
     * Keys and codes kept in the bundle tied to each EPG source sub-action; the codes live only
     * inside that bundle, so 101 here does not clash with the interval sub-action id 101.
     */
    private static final String KEY_CUSTOM_ACTION = "action";
    private static final int CUSTOM_ACTION_EDIT_EPG_SOURCE = 100;
    private static final int CUSTOM_ACTION_REMOVE_EPG_SOURCE = 101;
    private static final String KEY_EPG_SOURCE_ID = "epgSourceId";
    private static final String KEY_EPG_SOURCE_URL = "epgSourceUrl";

    /**
     * Passed to setTagsOffset in the constructor; onSubGuidedActionClicked and updateEpgSources
     * treat any action id at or above 1000 as a tagged, dynamically built sub-action.
     */
    private static final int DYNAMIC_ACTIONS_OFFSET = 1000;

    // sub-actions
    private final static int UPDATE_INTERVAL_6H = 101;
    /**
     * Interval sub-action ids stay below DYNAMIC_ACTIONS_OFFSET, so clicks on them reach the
     * interval branch of onSubGuidedActionClicked and not the custom action branch.
     */
    private final static int UPDATE_INTERVAL_12H = 102;
    private final static int UPDATE_INTERVAL_24H = 103;
    private final static int UPDATE_INTERVAL_SKIP = 104;

    // actions
    private static final int ACTION_IMPORT = 0;
    private static final int ACTION_CANCEL = 1;
    private static final int INPUT_NAME = 2;
    private static final int INPUT_LOGIN = 3;
    private static final int INPUT_PASSWORD = 4;
    private static final int ACTION_UPDATE_INTERVAL = 5;
    private static final int ACTION_ADD_EPG_SOURCE = 6;
    /**
     * Shared by every listed EPG source row, which lets updateEpgSources remove them all by id and
     * makes a click on one do nothing.
     */
    private static final int ACTION_EPG_SOURCE = 7;

    private String mPlaylistPath;
    private String mPlaylistUrl;
    private String mPlaylistName;
    /**
     * Hours passed to addExternalPlaylist: 6, 12, 24, or 0 for do not update; 24 matches the
     * sub-action checked by default.
     */
    private int mUpdateInterval = 24;

    /**
     * Sets the first id used for tagged sub-actions before any actions are built.
     */
    public ImportPlaylistFragment() {
        setTagsOffset(DYNAMIC_ACTIONS_OFFSET);
    }

    /**
     * The name argument is not put here, so onCreate derives the name from the URL or path.
     */
    public static ImportPlaylistFragment newInstance(String playlistUrl, String playlistPath) {
        ImportPlaylistFragment fragment = new ImportPlaylistFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PLAYLIST_URL, playlistUrl);
        args.putString(ARG_PLAYLIST_PATH, playlistPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are required; URL and path may both be null, in which case the name stays
        // empty.
        if(getArguments() == null)
            throw new IllegalStateException("missing arguments");

        mPlaylistUrl = getArguments().getString(ARG_PLAYLIST_URL);
        mPlaylistPath = getArguments().getString(ARG_PLAYLIST_PATH);
        mPlaylistName = getArguments().getString(ARG_PLAYLIST_NAME);

        // Fallback name: the URL host wins over the path; for a path such as /sdcard/tv.m3u the
        // name becomes tv.m3u.
        if(TextUtils.isEmpty(mPlaylistName)) {
            if (!TextUtils.isEmpty(mPlaylistUrl)) {
                Uri uri = Uri.parse(mPlaylistUrl);
                mPlaylistName = uri.getHost();
            } else if (!TextUtils.isEmpty(mPlaylistPath)) {
                File f = new File(mPlaylistPath);
                mPlaylistName = f.getName();
            }
        }

        // Fields are set before super.onCreate because Leanback's guided step fragment builds its
        // actions in onCreate, and onCreateActions uses mPlaylistName as the name row's initial
        // text.
        super.onCreate(savedInstanceState);

        // Reset EPG sources on every fragment creation
        activity.resetEpgSources();

        // Parsing is asynchronous, so its sources may arrive after the rows are shown;
        // updateEpgSources is called again once they are added.
        activity.withEngineApi(new Callback<EngineApi>() {
            @Override
            public void onSuccess(EngineApi api) {
                api.parsePlaylist(mPlaylistUrl, mPlaylistPath, new Callback<ParsePlaylistResponse>() {
                    @Override
                    public void onSuccess(ParsePlaylistResponse result) {
                        // Nothing is rebuilt when the playlist declares no EPG sources.
                        if(result.epg_sources.length > 0) {
                            for (String epgSource : result.epg_sources) {
                                try {
                                    // ignoreMissingId is false here; a source already in the list
                                    // or in an unsupported format is skipped so the remaining ones
                                    // are still added.
                                    activity.addEpgSource(new EpgSource(epgSource, false), false);
                                }
                                catch (EpgSourceExistsException | EpgSourceManager.UnsupportedFormatException e) {
                                    // ignore
                                }
                            }
                            updateEpgSources();
                        }
                    }

                    @Override
                    public void onError(String err) {
                        Logger.e(TAG, "failed to parse playlist: " + err);
                    }
                });
            }

            @Override
            public void onError(String err) {
                Logger.e(TAG, "failed to parse playlist: " + err);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the EPG rows so changes made in EditEpgSourceFragment show when this step comes
        // back.
        updateEpgSources();
    }

    @Override
    protected String getDefaultDescription() {
        // The URL takes precedence as the description; the path shows only when the URL is empty.
        return !TextUtils.isEmpty(mPlaylistUrl) ? mPlaylistUrl : mPlaylistPath;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                getString(R.string.import_playlist),
                getDefaultDescription(),
                null,
                null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // Without an activity no rows are built and the step stays empty.
        final FragmentActivity activity = getActivity();
        if(activity == null)
            return;

        // Row order matters: updateEpgSources inserts source rows before the last row, so the add
        // EPG source row must stay last.
        actions.add(new GuidedAction.Builder(activity)
                .id(INPUT_NAME)
                .title(getString(R.string.playlist_name))
                .description(mPlaylistName)
                .descriptionEditable(true)
                .build());

        actions.add(new GuidedAction.Builder(activity)
                .id(INPUT_LOGIN)
                .title(getString(R.string.login_optional))
                .descriptionEditable(true)
                .build());

        actions.add(new GuidedAction.Builder(activity)
                .id(INPUT_PASSWORD)
                .title(getString(R.string.password_optional))
                .descriptionEditable(true)
                .build());

        // All four share the default check set, so picking one unchecks the others; daily starts
        // checked to match mUpdateInterval.
        List<GuidedAction> subActions = new ArrayList<>();

        subActions.add(new GuidedAction.Builder(activity)
                    .id(UPDATE_INTERVAL_6H)
                    .title(R.string.hours_6)
                    .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                    .build());
        subActions.add(new GuidedAction.Builder(activity)
                    .id(UPDATE_INTERVAL_12H)
                    .title(R.string.hours_12)
                    .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                    .build());
        subActions.add(new GuidedAction.Builder(activity)
                    .id(UPDATE_INTERVAL_24H)
                    .title(R.string.daily)
                    .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                    .checked(true)
                    .build());
        subActions.add(new GuidedAction.Builder(activity)
                    .id(UPDATE_INTERVAL_SKIP)
                    .title(R.string.do_not_update)
                    .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                    .build());

        // Its description starts as daily and is replaced by the picked sub-action's title in
        // onSubGuidedActionClicked.
        actions.add(new GuidedAction.Builder(activity)
            .id(ACTION_UPDATE_INTERVAL)
            .title(R.string.update_interval)
            .description(R.string.daily)
            .subActions(subActions)
            .build());

        // Header for EPG sources
        actions.add(new GuidedAction.Builder(activity)
                .title(R.string.epg_sources)
                .enabled(false)
                .infoOnly(true)
                .focusable(false)
                .build());

        actions.add(new GuidedAction.Builder(activity)
                .id(ACTION_ADD_EPG_SOURCE)
                .title(R.string.add_epg_source)
                .hasNext(true)
                .build());
    }

    @Override
    public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateButtonActions(actions, savedInstanceState);

        // Import and cancel are appended after whatever buttons the base class adds.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_IMPORT)
                .title(getString(R.string.msg_import))
                .build());

        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_CANCEL)
                .title(R.string.cancel)
                .build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if(action.getId() == ACTION_IMPORT) {
            // Values are read from the editable descriptions at click time and passed through
            // StringUtils.getNullableString; only the name is required.
            String name = StringUtils.getNullableString(findActionById(INPUT_NAME).getDescription());
            String login = StringUtils.getNullableString(findActionById(INPUT_LOGIN).getDescription());
            String password = StringUtils.getNullableString(findActionById(INPUT_PASSWORD).getDescription());
            // An empty name keeps the user on this step with a toast.
            if(TextUtils.isEmpty(name)) {
                IxriTra.toast(R.string.enter_playlist_name);
            }
            else {
                importPlaylist(name, login, password);
            }
        }
        else if(action.getId() == ACTION_CANCEL) {
            moveToPrevFragment();
        }
        else if(action.getId() == ACTION_ADD_EPG_SOURCE) {
            // Opens the editor for a new source; onResume rebuilds the rows when this step
            // returns.
            moveToNextFragment(EditEpgSourceFragment.newInstance(false));
        }
        else if(action.getId() == ACTION_EPG_SOURCE) {
            // ignore
        }
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        // Ids at or above the offset were produced by addTags in updateEpgSources; the bundle
        // stored with the id tells edit from remove.
        if(action.getId() >= DYNAMIC_ACTIONS_OFFSET) {

            // custom action
            Bundle params = getTags((int)action.getId());

            int customActionId = params.getInt(KEY_CUSTOM_ACTION);

            if(customActionId == CUSTOM_ACTION_EDIT_EPG_SOURCE) {
                String sourceId = params.getString(KEY_EPG_SOURCE_ID);
                String sourceUrl = params.getString(KEY_EPG_SOURCE_URL);
                moveToNextFragment(EditEpgSourceFragment.newInstance(sourceId, sourceUrl, false));
            } else if(customActionId == CUSTOM_ACTION_REMOVE_EPG_SOURCE) {
                String sourceId = params.getString(KEY_EPG_SOURCE_ID);
                // Removal passes resetId true.
                activity.removeEpgSource(sourceId, true);
            } else {
                // An id in the dynamic range whose bundle holds neither code fails fast.
                throw new IllegalStateException("Unknown custom action: " + customActionId);
            }
            return true;
        }

        // Each interval sub-action maps to hours, for example UPDATE_INTERVAL_12H sets 12; any
        // other id below the offset is an error.
        int actionId;
        if(action.getId() == UPDATE_INTERVAL_6H) {
            actionId = ACTION_UPDATE_INTERVAL;
            mUpdateInterval = 6;
        }
        else if(action.getId() == UPDATE_INTERVAL_12H) {
            actionId = ACTION_UPDATE_INTERVAL;
            mUpdateInterval = 12;
        }
        else if(action.getId() == UPDATE_INTERVAL_24H) {
            actionId = ACTION_UPDATE_INTERVAL;
            mUpdateInterval = 24;
        }
        else if(action.getId() == UPDATE_INTERVAL_SKIP) {
            actionId = ACTION_UPDATE_INTERVAL;
            mUpdateInterval = 0;
        }
        else {
            throw new IllegalStateException("unknown subaction: " + action.getId());
        }

        // The parent interval row's description takes the picked title, such as the daily label
        // for UPDATE_INTERVAL_24H.
        updateActionDescription(actionId, action.getTitle());
        return true;
    }

    private void importPlaylist(final String name, final String login, final String password)
    {
        Logger.v(TAG, "importPlaylist: name=" + name + " url=" + mPlaylistUrl + " interval=" + mUpdateInterval);
        // Sources are read once before the async import, so they are what gets attached to the new
        // playlist.
        final Collection<EpgSource> epgSources = activity.getEpgSources();

        activity.withEngineApi(new Callback<EngineApi>() {
            @Override
            public void onSuccess(final EngineApi api) {
                // The interval is in hours and 0 turns updates off.
                api.addExternalPlaylist("content", "tv",
                        name, mPlaylistUrl, mPlaylistPath, login, password,
                        mUpdateInterval, false,
                        new Callback<Integer>() {
                            @Override
                            public void onSuccess(Integer playlistId) {
                                // A null id only logs, leaving the user on this step with no
                                // sources attached.
                                if (playlistId == null) {
                                    Logger.e(TAG, "importPlaylist: null playlist id returned");
                                } else {

                                    for(EpgSource source: epgSources) {
                                        // Each source is registered for the new playlist id in the
                                        // current language with a null callback, so the step moves
                                        // on without waiting for these results.
                                        api.addEpgSource(
                                                IxriTra.getCurrentLanguage(),
                                                source.getFormat(),
                                                source.getUrl(),
                                                -1,
                                                playlistId,
                                                null
                                        );
                                    }

                                    // Goes to the syncing step for the new playlist right after
                                    // the source registrations are issued.
                                    moveToNextFragment(SyncingFragment.newInstance(activity, false, false, playlistId), true);
                                }
                            }

                            @Override
                            public void onError(String err) {
                                Logger.e(TAG, "importPlaylist:error: err=" + err);
                            }
                        }
                );
            }

            @Override
            public void onError(String err) {
                Logger.e(TAG, "importPlaylist:error: err=" + err);
            }
        });
    }

    /**
     * Rebuilds EPG source rows in place: old source rows and dynamic ids are removed, then one
     * numbered row per source is inserted before the final add row. With rows name, login,
     * password, interval, header, add, the first source goes in at index 5 and the second at index
     * 6, giving EPG source 1 and EPG source 2 above add.
     */
    private void updateEpgSources() {
        final Context context = getContext();
        if(context == null) {
            Logger.e(TAG, "updateEpgSources: missing context");
            return;
        }

        List<GuidedAction> actions = getActions();
        // Old tag bundles are dropped before the rows that used them are removed and new ones are
        // tagged.
        resetTags();

        Iterator<GuidedAction> iter = actions.iterator();
        while (iter.hasNext()) {
            GuidedAction action = iter.next();
            // Removing by the shared id and by the dynamic range clears every row built by an
            // earlier call.
            if(action.getId() == ACTION_EPG_SOURCE || action.getId() >= DYNAMIC_ACTIONS_OFFSET) {
                iter.remove();
            }
        }

        int number = 1;

        for(EpgSource source: activity.getEpgSources()) {
            GuidedAction action = new GuidedAction.Builder(context)
                    .id(ACTION_EPG_SOURCE)
                    .title(getString(R.string.epg_source_number, number++))
                    .description(source.getUrl())
                    .build();

            // Only editable sources get edit and remove sub-actions; others are shown as plain
            // rows.
            if(source.isEditable()) {
                List<GuidedAction> subActions = new ArrayList<>();

                // edit source
                Bundle params = new Bundle();
                params.putInt(KEY_CUSTOM_ACTION, CUSTOM_ACTION_EDIT_EPG_SOURCE);
                params.putString(KEY_EPG_SOURCE_ID, source.getId());
                params.putString(KEY_EPG_SOURCE_URL, source.getUrl());
                // addTags stores the bundle and returns the id that getTags later resolves in
                // onSubGuidedActionClicked.
                subActions.add(new GuidedAction.Builder(context)
                        .id(addTags(params))
                        .title(R.string.edit_source)
                        .hasNext(true)
                        .build());

                // remove source
                params = new Bundle();
                params.putInt(KEY_CUSTOM_ACTION, CUSTOM_ACTION_REMOVE_EPG_SOURCE);
                params.putString(KEY_EPG_SOURCE_ID, source.getId());
                subActions.add(new GuidedAction.Builder(context)
                        .id(addTags(params))
                        .title(R.string.remove)
                        .build());

                action.setSubActions(subActions);
            }

            // size() - 1 keeps the add EPG source row last.
            actions.add(actions.size() - 1, action);
        }

        // Pushes the edited list back so the view shows the new rows.
        setActions(actions);
    }

    @Override
    public void onEpgSourcesChanged() {
        // Called when the source list changes, so the rows follow it.
        updateEpgSources();
    }
}
