/*
 * Lists the EPG sources known to the engine as a leanback guided step and opens
 * EditEpgSourceFragment to add or edit one. reloadEpgSources runs from onCreateActions and on
 * every resume. It shows an updating message, asks the engine API for the sources, and then
 * replaces the rows with one per source and the guidance text with a count. Each row's source id
 * and URL are stored with addTags, whose returned id becomes the action id, so a click can recover
 * them with getTags.
 */
package org.ixritra.tvapp.setup;

import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.EpgSourceResponse;
import org.ixritra.sdk.controller.api.response.EpgSourcesResponse;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.ThreadManager;
import org.ixritra.tvapp.R;

public class EpgSourcesFragment extends BaseGuidedStepFragment {

    private final static String TAG = "AS/TV/EpgSources";

    // Constants for actions (negative values)
    private final static int ACTION_GO_BACK = -100;
    /**
     * onGuidedActionClicked checks these two ids first and treats any other id as a tag id, so
     * they must differ from every id that addTags returns.
     */
    private final static int ACTION_ADD = -101;

    /**
     * Shown as guidance text: null before the first reload, then the updating message, the source
     * count, or an empty string after an error.
     */
    private String mDefaultDescription = null;

    @Override
    protected String getDefaultDescription() {
        return mDefaultDescription;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                getString(R.string.epg_sources),
                getDefaultDescription(),
                null,
                null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // No rows go into the list passed in here; they arrive later through setActions once the
        // engine answers.
        reloadEpgSources();
    }

    @Override
    public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateButtonActions(actions, savedInstanceState);

        // Add menu items
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_ADD)
                .title(R.string.add)
                .build());
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_GO_BACK)
                .title(R.string.back)
                .build());
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadEpgSources();
    }

    private void reloadEpgSources() {
        // The in-progress text is shown while the request runs and is replaced by either the count
        // or an empty string.
        setDefaultDescription(getString(R.string.updating_etc));
        resetActionDescription();
        activity.withEngineApi(new Callback<EngineApi>(this) {
            @Override
            public void onSuccess(EngineApi api) {
                api.getEpgSources(null, null, new Callback<EpgSourcesResponse>(EpgSourcesFragment.this) {
                    @Override
                    public void onSuccess(final EpgSourcesResponse result) {
                        // The count is posted to the main thread because setDefaultDescription
                        // writes into a TextView.
                        ThreadManager.getInstance().runOnMainThread(() -> {
                            setDefaultDescription(getResources().getQuantityString(
                                    R.plurals.found_sources_count,
                                    result.sources.length,
                                    result.sources.length));
                        });

                        List<GuidedAction> sourceActions = new ArrayList<>();
                        for(EpgSourceResponse source: result.sources) {
                            String updated = null;
                            // A last_update of zero or less is treated as no update and leaves the
                            // description null. Otherwise it is taken as seconds, rounded and
                            // multiplied by 1000 for Date, so 90.6 becomes 91 and then 91000 ms.
                            if(source.last_update > 0) {
                                updated = getString(
                                        R.string.last_updated,
                                        DateFormat.format(
                                                "yyyy-MM-dd kk:mm:ss",
                                                new Date(Math.round(source.last_update) * 1000L))
                                );
                            }

                            Bundle tags = new Bundle();
                            tags.putString("sourceId", source.id);
                            tags.putString("sourceUrl", source.url);
                            // The tag bundle carries the id and URL to the click handler, and the
                            // id returned here identifies the row.
                            long actionId = addTags(tags);
                            // The title is only the URL's last path segment, which Uri returns as
                            // null when the URL has no path.
                            sourceActions.add(new GuidedAction.Builder(requireContext())
                                    .id(actionId)
                                    .title(Uri.parse(source.url).getLastPathSegment())
                                    .description(updated)
                                    .hasNext(true)
                                    .build()
                            );

                            // Show the source URL as the action description
                            addActionDescription(actionId, source.url);
                        }
                        setActions(sourceActions);
                    }

                    @Override
                    public void onError(String err) {
                        // The updating text is cleared so the screen does not keep showing it
                        // after a failure.
                        setDefaultDescription("");
                        Logger.e(TAG, "Failed to get EPG sources: " + err);
                        IxriTra.toast(getString(R.string.failed_to_get_epg_sources) + err);
                    }
                });
            }

            @Override
            public void onError(String err) {
                setDefaultDescription("");
                Logger.e(TAG, "Failed to get EPG sources: " + err);
                IxriTra.toast(getString(R.string.failed_to_get_epg_sources) + err);
            }
        });
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        super.onGuidedActionClicked(action);

        if(action.getId() == ACTION_GO_BACK) {
            moveToPrevFragment();
        } else if (action.getId() == ACTION_ADD) {
            // Add new source
            moveToNextFragment(EditEpgSourceFragment.newInstance(true));
        } else {
            // Any id other than the two buttons is one returned by addTags in reloadEpgSources, so
            // its bundle holds the source id and URL.
            Bundle tags = getTags((int)action.getId());
            moveToNextFragment(EditEpgSourceFragment.newInstance(
                    tags.getString("sourceId"),
                    tags.getString("sourceUrl"),
                    true
            ));
        }
    }

    private void setDefaultDescription(String description) {
        mDefaultDescription = description;
        // The field is set even when the description view does not exist yet, so onCreateGuidance
        // can pick it up later through getDefaultDescription.
        TextView view = getGuidanceStylist().getDescriptionView();
        if(view != null) {
            view.setText(mDefaultDescription);
        }
    }
}
