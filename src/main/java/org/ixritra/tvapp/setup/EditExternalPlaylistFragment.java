/*
 * Leanback guided-step screen for editing one external playlist that is fetched from the engine by
 * id. onCreate starts an asynchronous load. When the load succeeds the playlist is stored, its URL
 * becomes the guidance description, and updateActions rebuilds the name, login, password and
 * update-interval rows. Until then every button but cancel is ignored. Save sends the edited
 * fields with the interval in hours, and delete removes the playlist; each broadcasts a local
 * update notice before returning. Update opens a sync step for this playlist.
 */
package org.ixritra.tvapp.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.ExternalPlaylistResponse;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.StringUtils;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.TvApplication;

public class EditExternalPlaylistFragment extends BaseGuidedStepFragment {
    private final static String TAG = "AS/TV/EditPlaylist";

    private static final String ARG_PLAYLIST_ID = "playlist_id";

    /**
     * Button, input and interval-option ids share one click space and must stay distinct; the
     * options use 101 to 104, the literal ids checked in onSubGuidedActionClicked.
     */
    private final static int ACTION_UPDATE = 0;
    private final static int ACTION_SAVE = 1;
    private final static int ACTION_CANCEL = 2;
    private final static int ACTION_DELETE = 3;
    private final static int INPUT_NAME = 4;
    private final static int INPUT_LOGIN = 5;
    private final static int INPUT_PASSWORD = 6;
    private final static int INPUT_UPDATE_INTERVAL = 7;
    private final static int UPDATE_INTERVAL_SKIP = 104;

    /**
     * Null until the engine answers; the click handler relies on this to block every action but
     * cancel.
     */
    private ExternalPlaylistResponse mPlaylist = null;
    /**
     * Interval in hours sent on save; 0 is the do-not-update choice.
     */
    private int mUpdateInterval = 0;

    public static EditExternalPlaylistFragment newInstance(int id) {
        EditExternalPlaylistFragment fragment = new EditExternalPlaylistFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PLAYLIST_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
            getString(R.string.edit_playlist),
            null,
            null,
            null
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final int playlistId;

        if(args == null) {
            throw new IllegalStateException("Missing arguments");
        }

        // containsKey is checked because getInt returns 0 for a missing key, which could not be
        // told apart from a real id.
        if(!args.containsKey(ARG_PLAYLIST_ID)) {
            throw new IllegalStateException("Missing playlist id argument");
        }
        playlistId = args.getInt(ARG_PLAYLIST_ID);

        // Both failure paths only log and toast, so mPlaylist stays null and the screen then
        // responds only to cancel.
        activity.withEngineApi(new Callback<EngineApi>() {
            @Override
            public void onSuccess(EngineApi engine) {
                engine.getExternalPlaylist(playlistId, new Callback<ExternalPlaylistResponse>() {
                    @Override
                    public void onSuccess(ExternalPlaylistResponse result) {
                        mPlaylist = result;
                        // Update guidance description.
                        EditExternalPlaylistFragment.this.getGuidanceStylist()
                                .getDescriptionView()
                                .setText(mPlaylist.url);
                        // Replaces the action list with rows built from the loaded playlist.
                        updateActions();
                    }

                    @Override
                    public void onError(String error) {
                        String msg = "Failed to get playlist: " + error;
                        Logger.e(TAG, msg);
                        IxriTra.toast(msg);
                    }
                });
            }

            @Override
            public void onError(String error) {
                String msg = "Failed to get playlist: " + error;
                Logger.e(TAG, msg);
                IxriTra.toast(msg);
            }
        });

        super.onCreate(savedInstanceState);
    }

    private void updateActions() {
        final Context context = requireContext();
        final List<GuidedAction> actions = new ArrayList<>();

        // The playlist stores its interval in seconds and this screen works in whole hours: 43200
        // s gives 12, which checks the 12-hour option; integer division drops remainders, so 5400
        // s gives 1 and no option is checked.
        int intervalHours = mPlaylist.update_interval / 3600;
        // Saving without choosing an interval keeps the playlist's own.
        mUpdateInterval = intervalHours;

        actions.add(new GuidedAction.Builder(context)
            .id(INPUT_NAME)
            .title(getString(R.string.name))
            .description(mPlaylist.name)
            .descriptionEditable(true)
            .build());

        actions.add(new GuidedAction.Builder(context)
            .id(INPUT_LOGIN)
            .title(getString(R.string.login))
            .description(mPlaylist.login)
            .descriptionEditable(true)
            .build());

        // The password input type masks the text while it is edited.
        actions.add(new GuidedAction.Builder(context)
            .id(INPUT_PASSWORD)
            .title(getString(R.string.password))
            .description(mPlaylist.password)
            .descriptionEditable(true)
            .descriptionInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT)
            .build());

        // Stays empty when the hour count matches none of 6, 12, 24 or 0.
        String description = "";
        List<GuidedAction> subActions = new ArrayList<>();

        // Sharing DEFAULT_CHECK_SET_ID makes the four options act as one radio group, so only one
        // can be checked.
        int UPDATE_INTERVAL_6H = 101;
        subActions.add(new GuidedAction.Builder(context)
                .id(UPDATE_INTERVAL_6H)
                .title(getString(R.string.hours_6))
                .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                .checked(intervalHours == 6)
                .build());

        int UPDATE_INTERVAL_12H = 102;
        subActions.add(new GuidedAction.Builder(context)
                .id(UPDATE_INTERVAL_12H)
                .title(context.getString(R.string.hours_12))
                .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                .checked(intervalHours == 12)
                .build());

        int UPDATE_INTERVAL_24H = 103;
        subActions.add(new GuidedAction.Builder(context)
                .id(UPDATE_INTERVAL_24H)
                .title(getString(R.string.daily))
                .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                .checked(intervalHours == 24)
                .build());

        subActions.add(new GuidedAction.Builder(context)
                .id(UPDATE_INTERVAL_SKIP)
                .title(getString(R.string.do_not_update))
                .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                .checked(intervalHours == 0)
                .build());

        // The checked option's title becomes the row's description, so the current interval shows
        // without opening the list.
        for(GuidedAction action : subActions) {
            if(action.isChecked()) {
                description = action.getTitle().toString();
            }
        }

        // The subactions make this row expand into the option list; picks go to
        // onSubGuidedActionClicked, not onGuidedActionClicked.
        actions.add(new GuidedAction.Builder(context)
                .id(INPUT_UPDATE_INTERVAL)
                .title(getString(R.string.update_interval))
                .description(description)
                .subActions(subActions)
                .build());

        // setActions replaces the previous rows instead of appending to them.
        setActions(actions);
    }

    @Override
    public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateButtonActions(actions, savedInstanceState);

        // All four buttons are always added, but all except cancel do nothing until the playlist
        // has loaded.
        actions.add(new GuidedAction.Builder(getActivity())
            .id(ACTION_UPDATE)
            .title(R.string.update)
            .build());

        actions.add(new GuidedAction.Builder(getActivity())
            .id(ACTION_SAVE)
            .title(R.string.save)
            .build());

        actions.add(new GuidedAction.Builder(getActivity())
            .id(ACTION_CANCEL)
            .title(R.string.cancel)
            .build());

        actions.add(new GuidedAction.Builder(getActivity())
            .id(ACTION_DELETE)
            .title(R.string.remove)
            .build());
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        // Maps the fixed option ids to hours; they must match the ids given in updateActions, and
        // any other id throws.
        if(action.getId() == 101) {
            mUpdateInterval = 6;
        }
        else if(action.getId() == 102) {
            mUpdateInterval = 12;
        }
        else if(action.getId() == 103) {
            mUpdateInterval = 24;
        }
        else if(action.getId() == 104) {
            mUpdateInterval = 0;
        }
        else {
            throw new IllegalStateException("unknown subaction: " + action.getId());
        }

        // Shows the new choice on the collapsed row; returning true tells leanback to close the
        // option list.
        updateActionDescription(INPUT_UPDATE_INTERVAL, action.getTitle());
        return true;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Guards every use of mPlaylist below while the load is pending or after it failed.
        if(mPlaylist == null && action.getId() != ACTION_CANCEL) {
            return;
        }
        if(action.getId() == ACTION_UPDATE) {
            // Refreshing is handed to a sync step for this playlist's id rather than requested
            // from the engine here.
            moveToNextFragment(SyncingFragment.newInstance(activity, false, false, mPlaylist.id));
        }
        else if(action.getId() == ACTION_SAVE) {
            // Empty login and password are allowed and sent as read; only an empty name blocks
            // saving.
            String name = StringUtils.getNullableString(findActionById(INPUT_NAME).getDescription());
            String login = StringUtils.getNullableString(findActionById(INPUT_LOGIN).getDescription());
            String password = StringUtils.getNullableString(findActionById(INPUT_PASSWORD).getDescription());

            if(TextUtils.isEmpty(name)) {
                IxriTra.toast(R.string.enter_playlist_name);
                return;
            }

            // The edit carries the fixed client tag "tv" and mUpdateInterval, which keeps the
            // playlist's own value unless an option was picked; on success listeners are notified
            // before leaving, and errors are logged and toasted and keep the user here.
            activity.withEngineApi(new Callback<EngineApi>() {
                @Override
                public void onSuccess(EngineApi engine) {
                    engine.editExternalPlaylist(
                        mPlaylist.id,
                        "tv",
                        name,
                        login,
                        password,
                        mUpdateInterval,
                        new Callback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                notifyPlaylistUpdated(mPlaylist.id);
                                moveToPrevFragment();
                            }

                            @Override
                            public void onError(String error) {
                                String msg = "Failed to edit playlist: " + error;
                                Logger.e(TAG, msg);
                                IxriTra.toast(msg);
                            }
                        }
                    );
                }

                @Override
                public void onError(String error) {
                    String msg = "Failed to edit playlist: " + error;
                    Logger.e(TAG, msg);
                    IxriTra.toast(msg);
                }
            });
        }
        else if(action.getId() == ACTION_CANCEL) {
            moveToPrevFragment();
        }
        else if(action.getId() == ACTION_DELETE) {
            // Deletion uses the same two-step engine call; on success it notifies listeners,
            // confirms with a toast and returns.
            activity.withEngineApi(new Callback<EngineApi>() {
                @Override
                public void onSuccess(EngineApi engine) {
                    engine.deleteExternalPlaylist(
                        mPlaylist.id,
                        new Callback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                notifyPlaylistUpdated(mPlaylist.id);
                                IxriTra.toast(R.string.playlist_deleted);
                                moveToPrevFragment();
                            }

                            @Override
                            public void onError(String error) {
                                String msg = "Failed to delete playlist: " + error;
                                Logger.e(TAG, msg);
                                IxriTra.toast(msg);
                            }
                        }
                    );
                }

                @Override
                public void onError(String error) {
                    String msg = "Failed to delete playlist: " + error;
                    Logger.e(TAG, msg);
                    IxriTra.toast(msg);
                }
            });
        }
    }

    /**
     * Sends an in-process broadcast with action external_playlists_updated and the id as extra
     * external_playlist_id, through the application context rather than this fragment's.
     */
    private void notifyPlaylistUpdated(int playlistId) {
        Intent intent = new Intent("external_playlists_updated");
        intent.putExtra("external_playlist_id", playlistId);
        LocalBroadcastManager.getInstance(TvApplication.context()).sendBroadcast(intent);
    }
}
