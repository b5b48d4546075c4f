/*
 * Lists search sources as checkboxes, followed by a back entry, so each source can be switched on
 * or off. onCreateActions adds nothing itself; reloadProviders fetches the sources through the
 * engine API and replaces the whole action list. It also runs on each "search_providers_updated"
 * local broadcast, whose receiver is registered in onCreate and unregistered in onDestroy. A
 * toggle sends the new enabled value to the engine; on success the activity updates its providers,
 * and on failure the list is reloaded. Pressing right on a source opens its editor.
 */
package org.ixritra.tvapp.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.SearchProviderResponse;
import org.ixritra.sdk.controller.api.response.SearchProvidersResponse;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.ThreadManager;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.TvApplication;

public class SearchProvidersFragment extends BaseGuidedStepFragment {
    private static final String TAG = "AS/TV/SP/List";
    /**
     * The click and key handlers treat every id other than this one as a provider id.
     */
    private static final int ACTION_GO_BACK = -100;

    /**
     * Text placed above the hint in the description; null or empty leaves the hint alone.
     */
    private String mFragmentDescription = null;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            reloadProviders();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("search_providers_updated");
        LocalBroadcastManager.getInstance(TvApplication.context()).registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(TvApplication.context()).unregisterReceiver(mReceiver);
    }

    @Override
    public @NonNull
    GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

        return new GuidanceStylist.Guidance(
                getString(R.string.edit_sources),
                getDefaultDescription(),
                null,
                null);
    }

    @Override
    protected String getDefaultDescription() {
        final StringBuilder sb = new StringBuilder();
        // For example, with a message set, the result is the message, a blank line, then the hint.
        if(!TextUtils.isEmpty(mFragmentDescription)) {
            sb.append(mFragmentDescription);
            sb.append("\n\n");
        }
        sb.append(getString(R.string.search_providers_hint));
        return sb.toString();
    }

    /**
     * Keeps the message for later getDefaultDescription calls and updates the visible description
     * on the main thread, since this is called from an engine callback.
     */
    private void setDefaultDescription(final String msg) {
        mFragmentDescription = msg;
        ThreadManager.getInstance().runOnMainThread(() -> {
            getGuidanceStylist().getDescriptionView().setText(getDefaultDescription());
        });
    }

    @Override
    public void onCreateActions(@NonNull final List<GuidedAction> actions, Bundle savedInstanceState) {
        // The list is filled later by setActions, once the sources arrive.
        reloadProviders();
    }

    private void reloadProviders() {
        // Also asked while an editor covers this step, so the result, which waits for the step to
        // start again, shows the edit.
        activity.withEngineApi(new Callback<EngineApi>() {
            @Override
            public void onSuccess(EngineApi api) {
                api.getSearchProviders(new Callback<SearchProvidersResponse>(SearchProvidersFragment.this) {
                    @Override
                    public void onSuccess(SearchProvidersResponse result) {
                        Context context = requireContext();

                        // The count comes from the same array that builds the rows, so it matches
                        // the number of source checkboxes.
                        setDefaultDescription(getResources().getQuantityString(R.plurals.found_sources_count,
                                result.providers.length,
                                result.providers.length));

                        List<GuidedAction> actions = new ArrayList<>();
                        for(SearchProviderResponse provider: result.providers) {
                            // The provider id becomes the action id, which the handlers cast back
                            // to int. The box is checked when enabled is nonzero.
                            actions.add(new GuidedAction.Builder(context)
                                    .id(provider.id)
                                    .title(provider.name)
                                    .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                                    .checked(provider.enabled != 0)
                                    .build());
                        }

                        // Back is appended after all sources, so it is always the last row.
                        actions.add(new GuidedAction.Builder(context)
                                .id(ACTION_GO_BACK)
                                .title(R.string.back)
                                .build());

                        // Replaces every action, dropping the rows from any earlier load.
                        setActions(actions);
                    }

                    @Override
                    public void onError(String err) {
                        Logger.e(TAG, "Failed to get sources: " + err);
                        IxriTra.toast("Failed to get sources: " + err);
                    }
                });
            }

            @Override
            public void onError(String err) {
                Logger.e(TAG, "Failed to get sources: " + err);
                IxriTra.toast("Failed to get sources: " + err);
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
            final int id = (int)action.getId();
            // By the time the click arrives, the checkbox already shows its new state, which is
            // sent as 1 or 0.
            final int enabled = action.isChecked()? 1 : 0;
            activity.withEngineApi(new Callback<EngineApi>(this) {
                @Override
                public void onSuccess(EngineApi api) {
                    api.updateSearchProvider(id, null, enabled, new Callback<Boolean>(SearchProvidersFragment.this) {
                        @Override
                        public void onSuccess(Boolean ok) {
                            activity.updateSearchProviders();
                        }

                        @Override
                        public void onError(String err) {
                            Logger.e(TAG, "Failed to update source: " + err);
                            IxriTra.toast("Failed to update source: " + err);
                            // Reloading rebuilds the rows from the engine's stored values, so the
                            // checkbox matches the engine again.
                            reloadProviders();
                        }
                    });
                }

                @Override
                public void onError(String err) {
                    Logger.e(TAG, "Failed to update source: " + err);
                }
            });
        }
    }

    @Override
    public void onKeyEvent(KeyEvent event) {
        // On key release, opens the editor for the selected source. The back entry and positions
        // outside the list, such as -1 when nothing is selected, are ignored.
        if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {

            final int position = getSelectedActionPosition();
            final List<GuidedAction> actions = getActions();
            if (position >= 0 && position < actions.size()) {
                GuidedAction action = actions.get(position);
                if(action.getId() != ACTION_GO_BACK) {
                    moveToNextFragment(
                            EditSearchProviderFragment.newInstance((int)action.getId()));
                }
            }
        }
    }
}
