/*
 * Confirms that a search source was added. newInstance stores the provider id and a
 * from-add-content flag in the arguments, and onCreate requires them. The flag switches the first
 * button's title and hides the option to add another source. OK makes the provider current, shows
 * search and returns to the previous step; the other option opens SearchSettingsFragment.
 */
package org.ixritra.tvapp.setup;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import org.ixritra.tvapp.R;

public class SearchProviderAddedFragment extends BaseGuidedStepFragment {
    private static final int ACTION_OK = 0;
    private static final int ACTION_ADD_PROVIDER = 1;

    private static final String ARG_PROVIDER_ID = "provider_id";
    private static final String ARG_FROM_ADD_CONTENT = "from_add_content";
    private int mProviderId;
    private boolean mFromAddContent;

    public static SearchProviderAddedFragment newInstance(int providerId, boolean fromAddContent) {
        SearchProviderAddedFragment f = new SearchProviderAddedFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PROVIDER_ID, providerId);
        args.putBoolean(ARG_FROM_ADD_CONTENT, fromAddContent);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A fragment created without newInstance has no arguments and fails here.
        if (getArguments() == null) {
            throw new IllegalStateException("missing arguments");
        }
        mProviderId = getArguments().getInt(ARG_PROVIDER_ID);
        mFromAddContent = getArguments().getBoolean(ARG_FROM_ADD_CONTENT);
        // The fields are set before super.onCreate because the leanback guided step builds its
        // actions during onCreate, and onCreateActions reads mFromAddContent.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getDefaultDescription() {
        return getString(R.string.source_successfully_added);
    }

    @Override
    public @NonNull
    GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                getString(R.string.done),
                getDefaultDescription(),
                null,
                null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_OK)
                .title(mFromAddContent? R.string.msg_continue : R.string.ok)
                .build());

        // Adding another source is offered only outside the add-content flow.
        if(!mFromAddContent) {
            actions.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_ADD_PROVIDER)
                    .title(getString(R.string.add_another_source))
                    .build());
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (action.getId() == ACTION_ADD_PROVIDER) {
            moveToNextFragment(new SearchSettingsFragment(), true);
        } else if (action.getId() == ACTION_OK) {
            // Uses the id read from the arguments in onCreate.
            activity.setCurrentSearchProvider(mProviderId);
            activity.showSearch(false, true, false, false);
            moveToPrevFragment(true, false);
        }
    }
}
