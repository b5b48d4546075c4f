/*
 * Builds the TV options menu, whose entries open further steps for channels, parental controls,
 * playlists, EPG sources and logos, plus entries to reload or clear the playlist. The Edit
 * Channels entry is enabled only while the activity reports at least one channel. A channel-data
 * listener, registered in onCreate and removed in onDestroy, re-evaluates that state after every
 * channel change. Clearing the playlist is a two-stage asynchronous call through the engine API,
 * and the outcome is reported with a toast.
 */
package org.ixritra.tvapp.setup;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.ThreadManager;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dialog.PinDialogFragment;
import org.ixritra.tvapp.main.ChannelDataManager;
import org.ixritra.tvapp.main.MainPresenter;

public class TvSettingsFragment extends BaseGuidedStepFragment {
    private static final String TAG = "AS/TV/TvSettings";

    /**
     * Click handling depends on these ids, not on display order, which is set only by the order of
     * the add calls in onCreateActions.
     */
    private static final int ACTION_RELOAD_PLAYLIST = 1;
    private static final int ACTION_EDIT_CHANNELS = 2;
    private static final int ACTION_PARENTAL_CONTROLS = 3;
    private static final int ACTION_PLAYLISTS = 4;
    private static final int ACTION_LOGOS = 5;
    private static final int ACTION_CLEAR_PLAYLIST = 6;
    private static final int ACTION_EPG_SOURCES = 7;

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                getString(R.string.tv_options),
                null,
                null,
                null
        );
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_EDIT_CHANNELS)
                .title(R.string.edit_channels)
                .hasNext(true)
                .enabled(activity.getChannelsCount() > 0)
                .build()
        );
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_PARENTAL_CONTROLS)
                .title(R.string.parental_controls)
                .hasNext(true)
                .build()
        );
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_PLAYLISTS)
                .title(R.string.edit_playlists)
                .hasNext(true)
                .build()
        );
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_EPG_SOURCES)
                .title(R.string.epg_sources)
                .hasNext(true)
                .build()
        );
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_LOGOS)
                .title(R.string.channel_logos)
                .hasNext(true)
                .build()
        );
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_RELOAD_PLAYLIST)
                .title(R.string.reload_current_playlist)
                .description(R.string.update_playlist_now)
                .build()
        );
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_CLEAR_PLAYLIST)
                .title(R.string.clear_playlist)
                .build()
        );
    }

    /**
     * Every callback funnels into channelsUpdated, and the channel id arrays are ignored, since
     * only the overall count matters here.
     */
    private final ChannelDataManager.Listener mChannelDataManagerListener = new ChannelDataManager.Listener() {
        @Override
        public void onReady() {
            channelsUpdated();
        }

        @Override
        public void onChannelListUpdated() {
            channelsUpdated();
        }

        @Override
        public void onChannelsAdded(long[] channels) {
            channelsUpdated();
        }

        @Override
        public void onChannelsUpdated(long[] channels) {
            channelsUpdated();
        }

        @Override
        public void onChannelsDeleted(long[] channels) {
            channelsUpdated();
        }

        private void channelsUpdated() {
            // updateUi changes action state and the list display, so it is posted to the main
            // thread whatever thread the manager calls from.
            ThreadManager
                    .getInstance()
                    .runOnMainThread(
                            () -> updateUi()
                    );
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ChannelDataManager channelDataManager = activity.getChannelDataManager();
        // If the manager is null, no listener is registered, and Edit Channels keeps the state it
        // had at creation.
        if(channelDataManager != null) {
            channelDataManager.addListener(mChannelDataManagerListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ChannelDataManager channelDataManager = activity.getChannelDataManager();
        if(channelDataManager != null) {
            channelDataManager.removeListener(mChannelDataManagerListener);
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if(action.getId() == ACTION_RELOAD_PLAYLIST) {
            // Uses default arguments, so the sync includes the account and covers all playlists
            // (-1).
            moveToNextFragment(new SyncingFragment());
        }
        else if(action.getId() == ACTION_EDIT_CHANNELS) {
            moveToNextFragment(new EditChannelsFragment());
        }
        else if(action.getId() == ACTION_PARENTAL_CONTROLS) {
            MainPresenter.getInstance().showFragmentDialog(PinDialogFragment.create(2));
        }
        else if(action.getId() == ACTION_PLAYLISTS) {
            moveToNextFragment(new ExternalPlaylistsFragment());
        }
        else if(action.getId() == ACTION_EPG_SOURCES) {
            moveToNextFragment(new EpgSourcesFragment());
        }
        else if(action.getId() == ACTION_LOGOS) {
            moveToNextFragment(new ChannelLogosFragment());
        }
        else if(action.getId() == ACTION_CLEAR_PLAYLIST) {
            // Two stages: first obtain the engine API, then clear the playlist. A failure at
            // either stage is toasted and logged the same way.
            activity.withEngineApi(new Callback<EngineApi>() {
                @Override
                public void onSuccess(EngineApi engine) {
                    engine.clearPlaylist(new Callback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            IxriTra.toast(R.string.playlist_cleared);
                        }

                        @Override
                        public void onError(String error) {
                            IxriTra.toast(error);
                            Logger.e(TAG, "clearPlaylist: " + error);
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    IxriTra.toast(error);
                    Logger.e(TAG, "clearPlaylist: " + error);
                }
            });
        }
    }

    private void updateUi() {
        // -1 when the action is not in the list, in which case there is nothing to update.
        int pos = findActionPositionById(ACTION_EDIT_CHANNELS);
        if(pos != -1) {
            getActions().get(pos).setEnabled(activity.getChannelsCount() > 0);
            // Changing the enabled flag alone does not redraw the row; this call refreshes it at
            // that position.
            notifyActionChanged(pos);
        }
    }
}
