/*
 * Lets the user add a search provider on a leanback guided-step screen, either by typing a URL
 * into an editable action and pressing Continue, or by picking one of the known providers listed
 * below the fixed entries. A typed URL goes through checkProvider, which asks the engine to
 * validate it and passes the URL the engine returns to addProvider. A picked provider goes
 * straight to addProvider with the name and URL stored in its tag bundle. addProvider registers
 * the provider through the engine and, on success, opens the provider-added step. While either
 * engine call runs, the Continue button turns into a disabled wait label.
 */
package org.ixritra.tvapp.setup;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.CheckSearchProviderResponse;
import org.ixritra.sdk.controller.api.response.SearchProviderResponse;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.MiscUtils;
import org.ixritra.sdk.utils.StringUtils;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.main.SearchProviderManager;
import org.ixritra.tvapp.model.SearchProvider;

public class SearchSettingsFragment extends BaseGuidedStepFragment {
    private final static String TAG = "AS/TV/SearchSettings";

    /**
     * Fixed ids for the buttons and the editor entry. They must stay below DYNAMIC_ACTIONS_OFFSET
     * so that the click and focus handlers do not mistake them for tagged provider entries.
     */
    private static final long ACTION_CONTINUE = 0;
    private static final long ACTION_CANCEL = 1;
    private static final long ACTION_EDITOR = 2;

    /**
     * Ids of the non-focusable divider and heading placed above the known providers.
     * addAvailableSearchProviders removes entries with these ids before inserting new ones, so a
     * refresh does not stack duplicates.
     */
    private static final long ACTION_CHANNEL_SOURCES_DIVIDER = 6;
    private static final long ACTION_CHANNEL_SOURCES_TITLE = 7;

    /**
     * Id of the editable action whose description holds the URL the user typed.
     */
    private static final long INPUT_LINK = 4;

    /**
     * Value stored under the "action" key of each known-provider tag bundle. The click, focus and
     * cleanup code all match on it.
     */
    private static final String CUSTOM_ACTION_INSTALL_CHANNEL_SOURCE = "install-channel-source";

    /**
     * Kept so setProgress can retitle and disable Continue. It is null until onCreateButtonActions
     * has run, so setProgress must not be called before then.
     */
    private GuidedAction mActionContinue;

    /**
     * Description text size in sp, captured in onCreateView. The value -1 means it has not been
     * captured yet, and onGuidedActionFocused then falls back to 14 sp.
     */
    private float mDefaultDescriptionTextSize = -1;

    /**
     * Every id check against this value separates entries created from tag bundles (at or above
     * it) from the fixed ids, which are all below it.
     */
    private static final int DYNAMIC_ACTIONS_OFFSET = 1000;

    public SearchSettingsFragment() {
        // Hands the offset to the base class. The handlers below assume that tag ids start from
        // this offset.
        setTagsOffset(DYNAMIC_ACTIONS_OFFSET);
    }

    @Override
    protected Map<Long, String> getActionDescription() {
        // Maps action ids to description strings. Without a context the map is returned empty.
        Map<Long, String> result = new HashMap<>();
        Context context = getContext();

        if(context != null) {
            result.put(INPUT_LINK, context.getString(R.string.menu_desc_search_settings_input_link));
            result.put(ACTION_EDITOR, context.getString(R.string.menu_desc_search_settings_editor));
            result.put(ACTION_CONTINUE, context.getString(R.string.msg_continue));
            result.put(ACTION_CANCEL, context.getString(R.string.menu_desc_search_settings_cancel));
        }

        return result;
    }

    @Override
    protected String getDefaultTitle() {
        return getString(R.string.search_settings);
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // No icon or breadcrumb is given. The description is null because getDefaultDescription
        // returns null.
        return new GuidanceStylist.Guidance(getDefaultTitle(), getDefaultDescription(), null, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update available search providers
        SearchProviderManager searchProviderManager = activity.getSearchProviderManager();
        // Requests a fresh list of known providers each time the screen resumes. If the manager is
        // null, the entries built in onCreateActions stay as they are.
        if(searchProviderManager != null) {
            searchProviderManager.updateAvailableSearchProviders();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Stores the stylist's default description size, converted to sp, after super.onCreateView
        // has built the views. onGuidedActionFocused uses it to restore the size after shrinking
        // the text for provider entries.
        mDefaultDescriptionTextSize = MiscUtils.pixelsToSp(
                requireContext(),
                getGuidanceStylist().getDescriptionView().getTextSize()
        );

        return v;
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        Context context = getContext();
        if(context == null)
            return;

        // descriptionEditable lets the user type into the description, which onGuidedActionClicked
        // then reads back as the URL.
        actions.add(new GuidedAction.Builder(context)
                .id(INPUT_LINK)
                .title(R.string.add_source_url)
                .descriptionEditable(true)
                .build());

        actions.add(new GuidedAction.Builder(context)
                .id(ACTION_EDITOR)
                .title(R.string.edit_sources)
                .build());

        // With actions holding [input link, editor], the offset is 2: the divider goes at 2, the
        // heading at 3 and providers from 4 on. An empty list adds no heading at all.
        List<SearchProvider> searchProviders = activity.getAvailableSearchProviders();
        if(searchProviders.size() > 0) {
            addAvailableSearchProviders(actions, searchProviders, actions.size());
        }
    }

    @Override public void onCreateButtonActions(
            @NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateButtonActions(actions, savedInstanceState);
        // Kept in a field so setProgress can change it during engine calls.
        mActionContinue = new GuidedAction.Builder(getActivity())
                    .id(ACTION_CONTINUE)
                    .title(R.string.msg_continue)
                    .build();
        actions.add(mActionContinue);

        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_CANCEL)
                .title(R.string.cancel)
                .build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        /*
         * There are two ways to submit an input link:
         * 1. By clicking the "Continue" button after entering valid link
         * 2. By selecting one of the suggested available search providers
         */

        if(action.getId() == ACTION_CONTINUE) {
            // A null description and an empty one both count as no URL.
            String url = StringUtils.getNullableString(findActionById(INPUT_LINK).getDescription());
            if(!TextUtils.isEmpty(url)) {
                // A typed URL is always validated before it is added. collectionId is null on this
                // path.
                checkProvider(url, null);
            }
            else {
                SearchProviderResponse currentSearchProvider = activity.getCurrentSearchProvider();

                // When no URL was typed but a provider is already chosen, Continue simply leaves
                // the wizard.
                if(currentSearchProvider != null) {
                    // Provider already selected so close wizard
                    activity.showSearch(false, true, false, false);
                    moveToPrevFragment(true, false);
                }
                else {
                    // Move cursor to the URL input
                    try {
                        // Focus moves to the URL field. Any failure while doing so is swallowed,
                        // so the toast below still shows.
                        int position = findActionPositionById(INPUT_LINK);
                        if (position != -1) {
                            setSelectedActionPosition(position);

                            View v = getView();
                            if (v != null) {
                                View listView = v.findViewById(R.id.guidedactions_list);
                                if (listView != null) {
                                    listView.requestFocus();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // ignore
                    }

                    IxriTra.toast(R.string.enter_url);
                }
            }
        }
        else if(action.getId() == ACTION_CANCEL) {
            moveToPrevFragment();
        }
        else if(action.getId() == ACTION_EDITOR) {
            moveToNextFragment(new SearchProvidersFragment());
        }
        else if(action.getId() >= DYNAMIC_ACTIONS_OFFSET) {
            Bundle tags = getTags((int)action.getId());
            if(tags != null) {
                String cmd = tags.getString("action");
                if (cmd != null) {
                    switch (cmd) {
                        case CUSTOM_ACTION_INSTALL_CHANNEL_SOURCE:
                            String url = tags.getString("url");
                            String name = tags.getString("name");
                            addProvider(true, name, url, null);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Clears the typed URL so it is not submitted again on the next Continue.
     */
    private void resetInput() {
        findActionById(INPUT_LINK).setDescription("");
    }

    /**
     * Turns Continue into a disabled wait label while an engine call runs, which blocks a second
     * submission, and restores it afterwards. notifyButtonActionChanged redraws the button at its
     * position.
     */
    private void setProgress(boolean progress) {
        if(progress) {
            mActionContinue.setTitle(getString(R.string.wait_etc));
            mActionContinue.setEnabled(false);
        }
        else {
            mActionContinue.setTitle(getString(R.string.msg_continue));
            mActionContinue.setEnabled(true);
        }
        notifyButtonActionChanged(findButtonActionPositionById(mActionContinue.getId()));
    }

    /**
     * A two-step async chain: first obtain the EngineApi, then ask it to check the URL. Every
     * outcome calls setProgress(false), so Continue is re-enabled after success and after either
     * kind of error.
     */
    private void checkProvider(String url, String collectionId) {
        Logger.v(TAG, "checkProvider: url=" + url);

        setProgress(true);

        activity.withEngineApi(new Callback<EngineApi>(this) {
            @Override
            public void onSuccess(@NonNull EngineApi result) {
                result.checkSearchProvider(url, collectionId, new Callback<CheckSearchProviderResponse>(SearchSettingsFragment.this) {
                    @Override
                    public void onSuccess(@NonNull CheckSearchProviderResponse response) {
                        setProgress(false);
                        // The URL from the check response, not the typed one, is what gets
                        // registered.
                        addProvider(false, null, response.url, collectionId);
                    }

                    @Override
                    public void onError(@NonNull String errorMessage) {
                        setProgress(false);
                        Logger.e(TAG, "failed to check provider: url=" + url + " err=" + errorMessage);
                        IxriTra.toast(errorMessage);
                    }
                });
            }

            @Override
            public void onError(@NonNull String errorMessage) {
                setProgress(false);
                Logger.e(TAG, "failed to analyze content: url=" + url + " err=" + errorMessage);
                IxriTra.toast(errorMessage);
            }
        });
    }

    private void addProvider(boolean custom, String name, String url, String collectionId) {
        // Called from both submission paths. It clears the input before any engine work starts.
        resetInput();

        // The name falls back in this order: the URL's host, then the last path segment of
        // collectionId, then "?". For example, with no name, no URL and collectionId
        // "/sdcard/lists/news.txt", the name becomes "news.txt". A typed URL always reaches this
        // point with a null name, so it is named by its host.
        if(TextUtils.isEmpty(name)) {
            if(!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                name = uri.getHost();
            }
            else if(!TextUtils.isEmpty(collectionId)) {
                File file = new File(collectionId);
                name = file.getName();
            }
            else {
                name = "?";
            }
        }

        setProgress(true);
        // Effectively final copy of name, needed because name may be reassigned above and the
        // anonymous callback captures it.
        String n= name;
        activity.withEngineApi(new Callback<EngineApi>(this) {
            @Override
            public void onSuccess(@NonNull EngineApi result) {
                result.addSearchProvider(n, url, collectionId, new Callback<Integer>(SearchSettingsFragment.this) {
                    @Override
                    public void onSuccess(Integer providerId) {
                        setProgress(false);

                        // A null id is treated as a failure, so the provider-added step only opens
                        // with a real id.
                        if (providerId == null) {
                            Logger.e(TAG, "addProvider: null provider id returned");
                            IxriTra.toast("Failed to add source. Please send bug report.");
                        } else {
                            // Refreshes the activity's provider list before moving on to the
                            // confirmation step.
                            activity.updateSearchProviders();
                            moveToNextFragment(SearchProviderAddedFragment.newInstance(providerId, false), true);
                        }
                    }

                    @Override
                    public void onError(@NonNull String errorMessage) {
                        setProgress(false);
                        Logger.e(TAG, "addProvider:error: err=" + errorMessage);
                        IxriTra.toast(errorMessage);
                    }
                });
            }

            @Override
            public void onError(@NonNull String errorMessage) {
                setProgress(false);
                Logger.e(TAG, "addProvider:error: err=" + errorMessage);
                IxriTra.toast(errorMessage);
            }
        });

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
    }

    /**
     * Rebuilds the known-provider block inside result, starting at offset. The old divider,
     * heading and install entries are removed first, so repeated calls replace the block instead
     * of duplicating it. The offset is computed before the removal. Both callers pass a position
     * at or before the removed entries, so the offset stays valid.
     */
    private void addAvailableSearchProviders(List<GuidedAction> result, List<SearchProvider> availableSearchProviders, int offset) {
        Context context = getContext();
        if(context == null)
            return;

        // Remove old search providers
        Iterator<GuidedAction> it = result.iterator();
        while(it.hasNext()) {
            GuidedAction action = it.next();

            boolean remove = false;
            if(action.getId() == ACTION_CHANNEL_SOURCES_DIVIDER || action.getId() == ACTION_CHANNEL_SOURCES_TITLE) {
                remove = true;
            }
            else if(action.getId() >= DYNAMIC_ACTIONS_OFFSET) {
                Bundle tags = findTags((int)action.getId());
                if(tags != null) {
                    String cmd = tags.getString("action");
                    if(cmd != null && cmd.equals(CUSTOM_ACTION_INSTALL_CHANNEL_SOURCE)) {
                        remove = true;
                    }
                }
            }

            if(remove) {
                it.remove();
            }
        }

        result.add(offset, new GuidedAction.Builder(context)
                .id(ACTION_CHANNEL_SOURCES_DIVIDER)
                .enabled(false)
                .infoOnly(true)
                .focusable(false)
                .build());

        result.add(offset+1, new GuidedAction.Builder(context)
                .id(ACTION_CHANNEL_SOURCES_TITLE)
                .title(R.string.known_channel_sources)
                .enabled(false)
                .infoOnly(true)
                .focusable(false)
                .build());

        // Providers are inserted in list order right after the heading. Each one gets a fresh tag
        // id from addTags, and a title and a description are registered under that id.
        int pos = offset + 2;
        for(SearchProvider provider: availableSearchProviders) {
            Bundle bundle = new Bundle();
            bundle.putString("action", CUSTOM_ACTION_INSTALL_CHANNEL_SOURCE);
            bundle.putString("name", provider.getName());
            bundle.putString("url", provider.getUrl());
            long action = addTags(bundle);
            addActionTitle(action, provider.getName());
            addActionDescription(action, R.string.menu_desc_search_settings_custom_source);
            result.add(pos, new GuidedAction.Builder(context)
                    .id(action)
                    .title(provider.getName())
                    .build());
            pos += 1;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("count", availableSearchProviders.size());
    }

    @Override
    protected String getDefaultDescription() {
        return null;
    }

    @Override
    public void onPreferenceDialogResult(String key, Object _value) {
    }

    @Override
    public void onGotAvailableSearchProviders() {
        List<SearchProvider> availableSearchProviders = activity.getAvailableSearchProviders();

        // An empty list leaves any existing block untouched. Inserting after the editor entry
        // places the block where onCreateActions put it, and setActions then pushes the edited
        // list back to the view.
        if(availableSearchProviders.size() > 0) {
            List<GuidedAction> actions = getActions();
            addAvailableSearchProviders(actions, availableSearchProviders, findActionPositionById(ACTION_EDITOR) + 1);
            setActions(actions);
        }
    }

    @Override
    public void onGuidedActionFocused(GuidedAction action) {
        super.onGuidedActionFocused(action);

        // Uses the captured default size, or 14 sp if onCreateView has not captured one.
        float textSize = (mDefaultDescriptionTextSize == -1) ? 14 : mDefaultDescriptionTextSize;

        // Provider entries get a smaller 12 sp description. Any other action resets the size,
        // since the same description view is reused on every focus change.
        if(action.getId() >= DYNAMIC_ACTIONS_OFFSET) {
            Bundle tags = getTags((int)action.getId());
            if(tags != null) {
                String cmd = tags.getString("action");
                if(TextUtils.equals(cmd, CUSTOM_ACTION_INSTALL_CHANNEL_SOURCE)) {
                    textSize = 12;
                }
            }
        }

        TextView tv = getGuidanceStylist().getDescriptionView();
        if(tv != null) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }
}
