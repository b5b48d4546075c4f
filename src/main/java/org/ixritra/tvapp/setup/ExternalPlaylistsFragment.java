/*
 * Lists the external playlists reported by the engine as guided-step actions, one per playlist
 * plus a Back action, and opens an editor for the chosen playlist. The list is fetched
 * asynchronously: onCreateActions adds nothing itself, and reloadPlaylists later replaces the
 * actions with setActions once the engine answers. The same reload runs whenever a local broadcast
 * named external_playlists_updated arrives, because the receiver stays registered from onCreate to
 * onDestroy. While a fetch runs, the guidance description shows the updating text; it then shows
 * the number of playlists found, or is cleared on failure.
 */
package org.ixritra.tvapp.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.ExternalPlaylistResponse;
import org.ixritra.sdk.controller.api.response.ExternalPlaylistsResponse;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.ThreadManager;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.TvApplication;

public class ExternalPlaylistsFragment extends BaseGuidedStepFragment {
    private final static String TAG = "AS/TV/Playlists";

    /**
     * Id of the Back action; the click handler sends every other id to the playlist editor, so
     * this value must not match a playlist id.
     */
    private final static int ACTION_GO_BACK = -100;

    /**
     * Last text passed to setDefaultDescription, kept so getDefaultDescription can return it even
     * when no description view existed when it was set.
     */
    private String mDefaultDescription = null;

    @Override
    protected String getDefaultDescription() {
        return mDefaultDescription;
    }

    /**
     * Any broadcast it receives triggers a full refetch; the intent's contents are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadPlaylists();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter("external_playlists_updated");
        LocalBroadcastManager.getInstance(TvApplication.context()).registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreate, so no reload reaches a destroyed fragment.
        LocalBroadcastManager.getInstance(TvApplication.context()).unregisterReceiver(mReceiver);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getString(R.string.playlists);
        return new GuidanceStylist.Guidance(title, null, null, null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> list, Bundle savedInstanceState) {
        // The passed list stays empty here; the actions arrive later through setActions in
        // reloadPlaylists.
        reloadPlaylists();
    }

    private void reloadPlaylists() {
        setDefaultDescription(getString(R.string.updating_etc));

        // Also asked while an editor covers this step, so the result, which waits for the step to
        // start again, shows the edit.
        activity.withEngineApi(new Callback<EngineApi>() {
            @Override
            public void onSuccess(EngineApi engineApi) {
                engineApi.getExternalPlaylists(new Callback<ExternalPlaylistsResponse>(ExternalPlaylistsFragment.this) {
                    @Override
                    public void onSuccess(final ExternalPlaylistsResponse result) {
                        // The context is taken on the callback thread before the UI work is
                        // posted, and the action builders below use the same context.
                        Context context = requireContext();
                        ThreadManager.getInstance().runOnMainThread(() -> {
                            // The posted block may run after the fragment has left its host, so it
                            // skips the update in that case.
                            if(!isContextAttached()) {
                                return;
                            }
                            // The count selects the plural form and is also the number written
                            // into it, so 3 gives the plural string containing 3.
                            setDefaultDescription(getResources().getQuantityString(
                                    R.plurals.found_playlists_count,
                                    result.playlist.length,
                                    result.playlist.length));
                        });
                        List<GuidedAction> actions = new ArrayList<>();
                        for (ExternalPlaylistResponse item: result.playlist) {
                            String description;
                            // last_update is in seconds; multiplying by 1000L as a long gives the
                            // milliseconds Date expects (60 becomes 60000). A value of 0 or less
                            // leaves the row without a subtitle.
                            if(item.last_update > 0) {
                                description = getString(
                                        R.string.last_updated,
                                        DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date(item.last_update*1000L)));
                            }
                            else {
                                description = null;
                            }
                            actions.add(new GuidedAction.Builder(context)
                                    .id(item.id)
                                    .title(item.name)
                                    .description(description)
                                    .hasNext(true)
                                    .build());
                        }

                        // Back is appended last, after every playlist row.
                        actions.add(new GuidedAction.Builder(context)
                                .id(ACTION_GO_BACK)
                                .title(getString(R.string.back))
                                .build());
                        setActions(actions);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // Clearing the text replaces the updating message set at the start of the
                        // reload.
                        setDefaultDescription("");
                        Logger.e(TAG, "Failed to get playlists: " + errorMessage);
                        IxriTra.toast(getString(R.string.failed_to_get_playlists) + errorMessage);
                    }
                });
            }

            @Override
            public void onError(String err) {
                setDefaultDescription("");
                Logger.e(TAG, "Failed to get playlists: " + err);
                IxriTra.toast(getString(R.string.failed_to_get_playlists) + err);
            }
        });
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        super.onGuidedActionClicked(action);
        if(action.getId() == ACTION_GO_BACK) {
            moveToPrevFragment();
        }
        else {
            // The long action id is cast to int to name the playlist to edit.
            moveToNextFragment(EditExternalPlaylistFragment.newInstance((int)action.getId()));
        }
    }

    private void setDefaultDescription(String text) {
        mDefaultDescription = text;

        // The view can be null before the guidance view exists; in that case only the field is
        // stored.
        TextView descriptionView = getGuidanceStylist().getDescriptionView();
        if(descriptionView != null) {
            descriptionView.setText(mDefaultDescription);
        }
    }
}
