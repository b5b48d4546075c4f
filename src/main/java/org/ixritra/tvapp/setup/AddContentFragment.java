/*
 * A guided setup step that adds content from a typed URL or content ID, a chosen local file, or a
 * listed content provider, and also leads to synchronization. Continue reads the link field first
 * and the file field second, then passes the input to the engine's analyzeContent through the
 * activity's withEngineApi. The returned content_type decides the next screen: playlists go to
 * ImportPlaylistFragment, live single items go to ImportContentFragment, and VOD types are refused
 * with a toast. While analysis runs, the Continue button is disabled and retitled, and both error
 * paths and the success path restore it. Provider entries are inserted at most once, either while
 * the actions are first built or later through onGotContentProviders, under tag-based ids that
 * carry the provider's playlist URL.
 */
package org.ixritra.tvapp.setup;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.AnalyzeContentResponse;
import org.ixritra.sdk.controller.api.response.ContentProvider;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.StringUtils;
import org.ixritra.tvapp.R;

public class AddContentFragment extends BaseGuidedStepFragment {
    private static final String TAG = "AS/TV/Add";
    /**
     * Fixed action ids must stay below DYNAMIC_ACTIONS_OFFSET, because onGuidedActionClicked
     * treats any id at or above it as a tag id and looks it up with getTags.
     */
    private static final long ACTION_CONTINUE = 0;
    private static final long ACTION_CANCEL = 1;
    private static final long ACTION_SEARCH = 2;
    private static final long ACTION_SYNC = 3;
    private static final long INPUT_LINK = 4;
    private static final long INPUT_FILE = 5;
    private static final long ACTION_CONTENT_PROVIDERS_DIVIDER = 6;
    private static final boolean SHOW_DEBUG_CONTENT = false;
    private static final long ACTION_TEST_PLAYLIST_URL = 101;
    private static final long ACTION_TEST_TFILE_URL = 102;
    private static final long ACTION_TEST_CONTENT_ID = 103;
    private static final long ACTION_TEST_DIRECT_LIVE = 104;
    /**
     * The test ids 101 to 109 are handled in onGuidedActionClicked by copying the clicked action's
     * description into the link or file field.
     */
    private static final long ACTION_TEST_DIRECT_VOD = 105;
    private static final long ACTION_TEST_DIRECT_HLS = 106;
    private static final long ACTION_TEST_UPLOAD_PLAYLIST = 107;
    private static final long ACTION_TEST_UPLOAD_LIVE = 108;
    private static final long ACTION_TEST_UPLOAD_VOD = 109;

    private static final int DYNAMIC_ACTIONS_OFFSET = 1000;

    /**
     * Stored under the "action" key of a provider bundle; onGuidedActionClicked compares against
     * it before it reads "playlist_url".
     */
    private static final String CUSTOM_ACTION_INSTALL_PROVIDER_PLAYLIST = "install-provider-playlist";

    /**
     * Kept so that setProgress can retitle and enable the button, so setProgress must not run
     * before onCreateButtonActions.
     */
    private GuidedAction mActionContinue;
    /**
     * Set once the provider rows are inserted, so that onCreateActions and onGotContentProviders
     * cannot both add them.
     */
    private boolean mGotContentProviders = false;

    public AddContentFragment() {
        super();
        // Passes the offset to the tag store; provider action ids come from addTags and are told
        // apart from fixed ids by comparison with this offset.
        setTagsOffset(DYNAMIC_ACTIONS_OFFSET);
    }

    @Override
    protected Map<Long, String> getActionDescription() {
        Map<Long, String> desc = new HashMap<>();
        Context context = getContext();
        // Without a context the map is returned empty and no action gets its own description.
        if(context != null) {
            desc.put(INPUT_LINK, context.getString(R.string.menu_desc_add_content_input_link));
            desc.put(INPUT_FILE, context.getString(R.string.menu_desc_add_content_input_file));
            desc.put(ACTION_SYNC, context.getString(R.string.menu_desc_add_content_action_sync));
            desc.put(ACTION_SEARCH, context.getString(R.string.menu_desc_add_content_action_search));
        }
        return desc;
    }

    @Override
    protected String getDefaultDescription() {
        // Uses requireContext, unlike getActionDescription, so it throws if the fragment is
        // detached.
        return requireContext().getString(R.string.menu_desc_add_content_default);
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(@Nullable Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(R.string.add_content), getDefaultDescription(), null, null);
    }

    /**
     * Inserts a non-focusable divider and then one action per provider, starting at position and
     * counting up. With the three fixed actions and position 3, the divider lands at 3 and two
     * providers at 4 and 5. Each provider's playlist URL and update interval go into a Bundle
     * registered through addTags, whose returned tag becomes the action id.
     */
    private void addContentProviders(List<GuidedAction> actions, ContentProvider[] providers, int position) {
        Context context = getContext();
        if(context == null) {
            return;
        }

        // Prevent adding content providers multiple times.
        if(mGotContentProviders) {
            return;
        }

        mGotContentProviders = true;

        // divider
        GuidedAction separator = new GuidedAction.Builder(context)
                .id(ACTION_CONTENT_PROVIDERS_DIVIDER)
                .enabled(false)
                .infoOnly(true)
                .focusable(false)
                .build();
        actions.add(position, separator);
        position++;

        for(ContentProvider provider: providers) {
            Bundle data = new Bundle();
            data.putString("action", CUSTOM_ACTION_INSTALL_PROVIDER_PLAYLIST);
            data.putString("playlist_url", provider.playlist_url);
            data.putInt("update_interval_seconds", provider.update_interval_seconds);
            long tag = addTags(data);
            // Registers the provider's own text so that focusing its entry shows that description.
            addActionDescription(tag, provider.description);

            GuidedAction action = new GuidedAction.Builder(context)
                .id(tag)
                .title(provider.name)
                .build();
            actions.add(position, action);
            position++;
        }
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        Context context = getContext();
        if(context == null) {
            return;
        }

        // The link field is first and the file field second; fillInputLink and fillInputFile rely
        // on this when they select positions 0 and 1.
        actions.add(new GuidedAction.Builder(context)
            .id(INPUT_LINK)
            .title(R.string.add_by_url_or_content_id)
            .descriptionEditable(true)
            .build());

        actions.add(new GuidedAction.Builder(context)
            .id(INPUT_FILE)
            .title(R.string.add_local_file)
            .hasNext(true)
            .build());

        actions.add(new GuidedAction.Builder(context)
            .id(ACTION_SYNC)
            .title(R.string.synchronize)
            .build());

        // inject content providers
        ContentProvider[] providers = activity.getContentProviders();
        if(providers != null && providers.length > 0) {
            // Appends after the sync action, the same spot onGotContentProviders computes with the
            // sync action's position plus one.
            addContentProviders(actions, providers, actions.size());
        }
    }

    @Override
    public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateButtonActions(actions, savedInstanceState);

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
        long id = action.getId();

        if(id == ACTION_CONTINUE) {
            // Both fields are read from action descriptions: the link is typed in, and the path is
            // set by onPreferenceDialogResult.
            String link = StringUtils.getNullableString(findActionById(INPUT_LINK).getDescription());
            String path = StringUtils.getNullableString(findActionById(INPUT_FILE).getDescription());

            // A non-empty link wins over a selected file; with both filled, only the link is
            // analyzed.
            if(!TextUtils.isEmpty(link)) {
                addContent(link, null);
            }
            else if(!TextUtils.isEmpty(path)) {
                addContent(null, path);
            }
            else {
                // Returns with nothing started, so the Continue button stays enabled.
                IxriTra.toast(R.string.enter_url_or_select_file);
                return;
            }
        }
        else if(id == INPUT_FILE) {
            // The file chooser reports back under the key "input_path", which
            // onPreferenceDialogResult turns into the file field's text.
            showFileSelectDialog(getString(R.string.select_file), "input_path");
        }
        else if(id == ACTION_CANCEL) {
            moveToPrevFragment();
        }
        else if(id == ACTION_SEARCH) {
            // Returns to the previous step first, then asks the activity to open its search
            // settings.
            moveToPrevFragment(true, false);
            activity.showSearchSettings();
        }
        else if(id == ACTION_SYNC) {
            moveToNextFragment(new SyncingFragment(), true);
        }
        else if(id == ACTION_TEST_PLAYLIST_URL) {
            fillInputLink(action.getDescription().toString());
        }
        else if(id == ACTION_TEST_TFILE_URL) {
            fillInputLink(action.getDescription().toString());
        }
        else if(id == ACTION_TEST_CONTENT_ID) {
            fillInputLink(action.getDescription().toString());
        }
        else if(id == ACTION_TEST_DIRECT_LIVE) {
            fillInputLink(action.getDescription().toString());
        }
        else if(id == ACTION_TEST_DIRECT_VOD) {
            fillInputLink(action.getDescription().toString());
        }
        else if(id == ACTION_TEST_DIRECT_HLS) {
            fillInputLink(action.getDescription().toString());
        }
        else if(id == ACTION_TEST_UPLOAD_PLAYLIST) {
            fillInputFile(action.getDescription().toString());
        }
        else if(id == ACTION_TEST_UPLOAD_LIVE) {
            fillInputFile(action.getDescription().toString());
        }
        else if(id == ACTION_TEST_UPLOAD_VOD) {
            fillInputFile(action.getDescription().toString());
        }

        else if(id >= DYNAMIC_ACTIONS_OFFSET) {
            // The id is cast to int for the tag lookup; a null bundle or an unknown "action" value
            // makes the click do nothing.
            Bundle info = getTags((int)id);
            if(info != null) {
                String actionName = info.getString("action");
                if(Objects.equals(actionName, CUSTOM_ACTION_INSTALL_PROVIDER_PLAYLIST)) {
                    String playlistUrl = info.getString("playlist_url", null);
                    // A provider playlist goes through the same analysis as a typed link, with no
                    // file path.
                    addContent(playlistUrl, null);
                }
            }
        }
    }

    /**
     * Called after moving to the import screen, so the fields are empty when the user comes back
     * to this step.
     */
    private void resetInput() {
        findActionById(INPUT_LINK).setDescription("");
        findActionById(INPUT_FILE).setDescription("");
    }

    private void fillInputLink(String content) {
        findActionById(INPUT_LINK).setDescription(content);
        // The changed action must be redrawn for the new description to show.
        notifyActionChanged(findActionPositionById(INPUT_LINK));
        setSelectedActionPosition(0);
    }

    private void fillInputFile(String content) {
        findActionById(INPUT_FILE).setDescription(content);
        notifyActionChanged(findActionPositionById(INPUT_FILE));
        setSelectedActionPosition(1);
    }

    private void setProgress(boolean running) {
        if(running) {
            mActionContinue.setTitle(getString(R.string.wait_etc));
            mActionContinue.setEnabled(false);
        }
        else {
            mActionContinue.setTitle(getString(R.string.msg_continue));
            mActionContinue.setEnabled(true);
        }

        // Refreshes only the Continue button by looking up its position among the button actions.
        notifyButtonActionChanged(findButtonActionPositionById(mActionContinue.getId()));
    }

    /**
     * Exactly one of input and filePath is non-null in the calls shown here. setProgress(true)
     * runs before the engine is reached, and each callback below calls setProgress(false) before
     * doing anything else.
     */
    private void addContent(final String input, final String filePath) {
        Logger.v(TAG, "addContent: input=" + input);

        setProgress(true);

        activity.withEngineApi(new Callback<EngineApi>(this) {
            @Override
            public void onSuccess(EngineApi engineApi) {
                engineApi.analyzeContent(input, filePath, new Callback<AnalyzeContentResponse>(AddContentFragment.this) {
                    @Override
                    public void onSuccess(AnalyzeContentResponse result) {
                        setProgress(false);
                        // An unrecognized content_type reaches the default branch and throws
                        // IllegalStateException inside the success callback.
                        switch(result.content_type) {
                            case "playlist":
                                // A playlist from a local file is imported from the file path;
                                // otherwise the URL the engine returned is used.
                                if(!TextUtils.isEmpty(filePath)) {
                                    addPlaylist(null, filePath);
                                }
                                else if(!TextUtils.isEmpty(result.item_url)) {
                                    addPlaylist(result.item_url, null);
                                }
                                else {
                                    Logger.e(TAG, "addContent: cannot add playlist: result=" + new Gson().toJson(result));
                                    IxriTra.toast(R.string.cannot_add_playlist);
                                }
                                break;
                            case "transport_file":
                                // A transport file with isLive == 0 is refused. Otherwise its
                                // identifier is chosen in this order: content_id, infohash,
                                // item_url, then the local file path.
                                if(result.isLive == 0) {
                                    // VOD content is not supported for IPTV
                                    IxriTra.toast(R.string.only_live_content_is_supported);
                                    return;
                                }
                                else if(!TextUtils.isEmpty(result.content_id)) {
                                    addPlaylistItem("content_id", result.content_id, result.title, result.categories, false);
                                }
                                else if(!TextUtils.isEmpty(result.infohash)) {
                                    addPlaylistItem("infohash", result.infohash, result.title, result.categories, false);
                                }
                                else if(!TextUtils.isEmpty(result.item_url)) {     // TF URL
                                    // Only the URL-based kinds pass true, so a missing title can
                                    // be taken from the URL's last path segment.
                                    addPlaylistItem("transport_file_url", result.item_url, result.title, result.categories, true);
                                }
                                else if(!TextUtils.isEmpty(filePath)) {
                                    addPlaylistItem("local_file_path", filePath, result.title, result.categories, false);
                                }
                                else {
                                    Logger.e(TAG, "addContent: cannot add transport file: result=" + new Gson().toJson(result));
                                    IxriTra.toast(R.string.cannot_add_transport_file);
                                }
                                break;
                            case "direct_content":
                                // VOD content is not supported for IPTV
                                IxriTra.toast(R.string.only_live_content_is_supported);
                                return;
                            case "direct_stream":
                                // The item URL from the analysis is used as the stream source,
                                // with the title filled from its path when empty.
                                addPlaylistItem("video_url", result.item_url, result.title, result.categories, true);
                                break;
                            case "hls_vod":
                                // VOD content is not supported for IPTV
                                IxriTra.toast(R.string.only_live_content_is_supported);
                                return;
                            case "hls":
                                addPlaylistItem("hls_manifest_url", result.item_url, result.title, result.categories, true);
                                break;
                            default:
                                throw new IllegalStateException("unknown content type: " + result.content_type);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // The button is restored and the engine's own message is shown, so the
                        // user can edit the input and retry.
                        setProgress(false);
                        Logger.e(TAG, "failed to analyze content: input=" + input + " err=" + errorMessage);
                        IxriTra.toast(errorMessage);
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                // Covers failure to obtain the engine itself, reported the same way as a failed
                // analysis.
                setProgress(false);
                Logger.e(TAG, "failed to analyze content: input=" + input + " err=" + errorMessage);
                IxriTra.toast(errorMessage);
            }
        });
    }

    private void addPlaylist(String url, String inputFile) {
        moveToNextFragment(ImportPlaylistFragment.newInstance(url, inputFile));
        resetInput();
    }

    /**
     * When fillTitleFromDataPath is true and the title is empty, the title becomes the last path
     * segment of data. For example, data ending in /live/news.ts gives the title news.ts. With
     * false, an empty title is passed through unchanged.
     */
    private void addPlaylistItem(String type, String data, String title, String[] categories, boolean fillTitleFromDataPath) {
        moveToNextFragment(ImportContentFragment.newInstance(
                type,
                data,
                fillTitleFromDataPath && TextUtils.isEmpty(title)?Uri.parse(data).getLastPathSegment():title,
                categories
        ));
        resetInput();
    }

    @Override
    public void onPreferenceDialogResult(String preferenceKey, Object value) {
        // Any other preference key is ignored; the value is cast to String, and it becomes the
        // file path that Continue reads.
        if(TextUtils.equals(preferenceKey, "input_path")) {
            updateActionDescription(INPUT_FILE, (String)value);
        }
    }
    @Override
    public void onGotContentProviders() {
        // Called when providers arrive after the actions were built. The actions are read,
        // extended after the sync action and set back so the list redraws; the
        // mGotContentProviders guard makes a repeat call add nothing.
        ContentProvider[] providers = activity.getContentProviders();
        if(providers != null && providers.length > 0) {
            List<GuidedAction> actions = getActions();
            addContentProviders(actions, providers, findActionPositionById(ACTION_SYNC) + 1);
            setActions(actions);
        }
    }
}
