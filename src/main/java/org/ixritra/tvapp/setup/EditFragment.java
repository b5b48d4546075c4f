/*
 * Builds a leanback guided-step editor for one channel, identified by the id passed to
 * newInstance. onCreate checks that id and fetches the category list. loadChannel then asks the
 * activity's ChannelDataManager for the channel asynchronously and, when it arrives, fills the
 * title, favorite, category, logo URL and logo file rows, plus an optional Remove button. Edits
 * stay in the GuidedAction objects until Save reads them back and passes them to updateChannel,
 * while Remove deletes the item through the engine API. Each category sub-action uses its index in
 * mCategoryList as its id, which is how checked boxes are mapped back to category ids.
 */
package org.ixritra.tvapp.setup;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;

import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.StringUtils;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.main.ChannelDataManager;
import org.ixritra.tvapp.model.Channel;

public class EditFragment extends BaseGuidedStepFragment {

    private final static String TAG = "AS/TV/Edit";

    private final static String ARG_CHANNEL_ID = "channel_id";
    /**
     * Ids of the main rows start at 3 so they stay apart from the button ids 0 to 2, because
     * onGuidedActionClicked dispatches on the id alone.
     */
    private final static int INPUT_DISPLAY_NAME = 3;
    private final static int INPUT_FAVORITE = 4;
    private final static int INPUT_GENRE = 5;
    private final static int INPUT_LOGO_URL = 6;
    private final static int INPUT_LOGO_PATH = 7;
    private final static int ACTION_SAVE = 0;
    private final static int ACTION_CANCEL = 1;
    private final static int ACTION_DELETE = 2;

    /**
     * Stays null until loadChannel's callback succeeds, and Save checks it to decide whether there
     * is anything to write.
     */
    private Channel mChannel;
    /**
     * Stays -1 until onCreate copies the argument, and onCreate throws rather than continue
     * without it.
     */
    private long mChannelId = -1;
    /**
     * Pairs of category id and display name, where the list position doubles as the id of the
     * matching sub-action.
     */
    private List<Pair<String, String>> mCategoryList;
    /**
     * Checkbox sub-actions under the category row, in the same order as mCategoryList; loadChannel
     * appends to it and both selection helpers read its checked state.
     */
    private List<GuidedAction> mGenreActions = new ArrayList<>();

    @Override
    protected boolean hasTitle() {
        return true;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.edit_channel);
    }

    @Override
    protected boolean showMiniPlayer() {
        return true;
    }

    /**
     * The id goes into the arguments bundle, which onCreate reads back, so it is kept when the
     * framework recreates the fragment.
     */
    public static EditFragment newInstance(long channelId) {

        EditFragment fragment = new EditFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_CHANNEL_ID, channelId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if(args != null) {
            if(args.containsKey(ARG_CHANNEL_ID)) {
                mChannelId = args.getLong(ARG_CHANNEL_ID);
            }
            else {
                throw new IllegalStateException("Missing channel id argument");
            }
        }
        else {
            throw new IllegalStateException("Missing arguments");
        }
        // The list is fetched before super.onCreate and before loadChannel, which iterates it
        // without a null check.
        mCategoryList = IxriTra.getCategoryList();
        super.onCreate(savedInstanceState);
        // Loading is asynchronous, so the rows appear only when the callback fires.
        loadChannel();
    }

    /**
     * Without a data manager nothing is loaded, and the screen shows only its buttons.
     */
    private void loadChannel() {
        ChannelDataManager dataManager = activity.getChannelDataManager();
        if (dataManager == null) {
            return;
        }

        dataManager.getChannel(mChannelId, new Callback<Channel>() {
            @Override
            public void onSuccess(Channel channel) {
                if(channel == null) {
                    showError("Channel not found");
                    return;
                }

                // requireContext throws if the fragment is no longer attached when the callback
                // arrives.
                Context context = requireContext();
                mChannel = channel;
                List<GuidedAction> actions = getActions();
                // The channel's genre ids may be null; copying them into a list lets contains be
                // called for each category below.
                String[] selectedGenreIds = mChannel.getCanonicalGenres();
                List<String> selectedGenreNames = new ArrayList<>();
                List<String> selectedGenreIdList = new ArrayList<>();

                if(selectedGenreIds != null) {
                    selectedGenreIdList.addAll(Arrays.asList(selectedGenreIds));
                }

                actions.add(new GuidedAction.Builder(context)
                        .id(INPUT_DISPLAY_NAME)
                        .title(getString(R.string.title))
                        .description(mChannel.getDisplayName())
                        .descriptionEditable(true)
                        .build());

                actions.add(new GuidedAction.Builder(context)
                        .id(INPUT_FAVORITE)
                        .title(getString(R.string.favorite))
                        .checked(mChannel.isFavorite())
                        .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                        .build());

                // Example: with categories ("news","News") and ("sport","Sport") and channel
                // genres ["sport"], sub-action 0 is unchecked, sub-action 1 is checked, and the
                // row description becomes "Sport".
                for(int i = 0; i < mCategoryList.size(); i++) {
                    String categoryId = mCategoryList.get(i).first;
                    String catname = mCategoryList.get(i).second;
                    boolean isChecked = selectedGenreIdList.contains(categoryId);
                    if(isChecked) {
                        selectedGenreNames.add(catname);
                    }

                    mGenreActions.add(new GuidedAction.Builder(context)
                            .id(i)
                            .title(catname)
                            .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                            .checked(isChecked)
                            .build());
                }
                // The sub-actions open as a nested list, and Save reads their checked state
                // through mGenreActions rather than through this row.
                actions.add(new GuidedAction.Builder(context)
                        .id(INPUT_GENRE)
                        .title(getString(R.string.category))
                        .description(TextUtils.join(", ", selectedGenreNames))
                        .subActions(mGenreActions)
                        .build());

                actions.add(new GuidedAction.Builder(context)
                        .id(INPUT_LOGO_URL)
                        .title(getString(R.string.logo_url))
                        .description(mChannel.getCustomLogo())
                        .descriptionEditable(true)
                        .build());

                // This row has no editable description: clicking it opens the file dialog, and
                // onPreferenceDialogResult writes the chosen path into it.
                actions.add(new GuidedAction.Builder(context)
                        .id(INPUT_LOGO_PATH)
                        .title(getString(R.string.logo_file))
                        .hasNext(true)
                        .build());

                setActions(actions);

                /*
                 * Remove button is shown only for channels not from an external playlist
                 */
                List<GuidedAction> buttonActions = getButtonActions();
                if(mChannel.getExternalPlaylistId() == -1) {
                    buttonActions.add(new GuidedAction.Builder(getActivity())
                            .id(ACTION_DELETE)
                            .title(R.string.remove)
                            .build());
                }
                // The buttons are rebuilt from the current list, so Remove comes after the Save
                // and Cancel buttons added in onCreateButtonActions.
                setButtonActions(buttonActions);
            }

            @Override
            public void onError(String err) {
                showError(err);
            }
        });
    }

    @Override
    public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // Save and Cancel are added before super is called, so they come ahead of any buttons the
        // base class appends.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_SAVE)
                .title(R.string.save)
                .build());

        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_CANCEL)
                .title(R.string.cancel)
                .build());

        super.onCreateButtonActions(actions, savedInstanceState);
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        // refresh categories in the action description
        updateGenres();
        // Returning false keeps the sub-action list open, so several categories can be toggled in
        // a row while the description updates after each click.
        return false;
    }

    private void updateGenres() {
        // The checked names are joined with ", ", so an empty selection leaves the description
        // empty.
        updateActionDescription(INPUT_GENRE, TextUtils.join(", ", getSelectedCategoryNames()));
    }

    private List<String> getSelectedCategoryNames() {
        List<String> selectedCategories = new ArrayList<>();
        for(GuidedAction action: mGenreActions) {
            if(action.isChecked()) {
                selectedCategories.add(action.getTitle().toString());
            }
        }

        return selectedCategories;
    }

    private List<String> getSelectedCategoryIds() {
        List<String> selectedCategories = new ArrayList<>();
        for(GuidedAction action: mGenreActions) {
            if(action.isChecked()) {
                // The sub-action id is the index into mCategoryList set in loadChannel, so this
                // lookup recovers the category id; in the example above, a checked action 1 yields
                // "sport".
                selectedCategories.add(mCategoryList.get((int)action.getId()).first);
            }
        }

        return selectedCategories;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (action.getId() == ACTION_SAVE) {
            // Save before the channel has loaded has nothing to update, so it only leaves the
            // screen.
            if (mChannel == null) {
                moveToPrevFragment();
                return;
            }
            String titleName = StringUtils.getNullableString(findActionById(INPUT_DISPLAY_NAME).getDescription());
            boolean isChecked = findActionById(INPUT_FAVORITE).isChecked();
            String[] categories = getSelectedCategoryIds().toArray(new String[0]);
            String logoUrl = StringUtils.getNullableString(findActionById(INPUT_LOGO_URL).getDescription());
            String logoPath = StringUtils.getNullableString(findActionById(INPUT_LOGO_PATH).getDescription());

            // Empty logo fields are passed on as empty strings instead of null, while the title
            // stays nullable.
            if(logoUrl == null) {
                logoUrl = "";
            }
            if(logoPath == null) {
                logoPath = "";
            }
            ChannelDataManager dataManager = activity.getChannelDataManager();
            // If the data manager is gone, the edits are dropped but the screen still closes.
            if (dataManager != null) {
                dataManager.updateChannel(mChannel, titleName, isChecked, categories, logoUrl, logoPath);
            }
            moveToPrevFragment();
        } else if (action.getId() == ACTION_CANCEL) {
            moveToPrevFragment();
        }
        else if(action.getId() == ACTION_DELETE) {
            // Deletion goes through the engine API rather than the data manager. The screen closes
            // only after the engine reports success and otherwise stays open with a toast.
            activity.withEngineApi(new Callback<EngineApi>() {
                @Override
                public void onSuccess(EngineApi api) {
                    api.playlistDeleteItem(mChannel.getId(), new Callback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            IxriTra.toast(R.string.item_deleted);
                            moveToPrevFragment();
                        }

                        @Override
                        public void onError(String err) {
                            Logger.e(TAG, "Failed to delete item: " + err);
                            IxriTra.toast("Failed to delete item: " + err);
                        }
                    });
                }

                @Override
                public void onError(String err) {
                    Logger.e(TAG, "Failed to delete item: " + err);
                    IxriTra.toast("Failed to delete item: " + err);
                }
            });
        }
        else if (action.getId() == INPUT_LOGO_PATH) {
            // The key "logo_path" ties the dialog's result back to onPreferenceDialogResult.
            showFileSelectDialog(getString(R.string.select_logo), "logo_path");
        }
    }

    /**
     * Close categories panel if it's open and right key is pressed.
     */
    @Override
    public void onKeyEvent(KeyEvent e) {
        // Only the release of D-pad right is handled, so the press and any key repeats are
        // ignored.
        if(e.getAction() != KeyEvent.ACTION_UP || e.getKeyCode() != KeyEvent.KEYCODE_DPAD_RIGHT) {
            return;
        }

        // A position of -1 means no row is selected.
        int position = getSelectedActionPosition();
        if(position == -1) {
            return;
        }

        if(position != findActionPositionById(INPUT_GENRE)) {
            return;
        }

        if(isSubActionsExpanded()) {
            collapseSubActions();
            // Selecting the first button and focusing the button list makes the right key leave
            // the open category panel instead of staying inside it.
            setSelectedButtonActionPosition(0);
            View view = getView();
            if(view != null) {
                View view2 = view.findViewById(R.id.guidedactions_list2);
                if(view2 != null) {
                    view2.requestFocus();
                }
            }
        }
    }

    @Override
    public void onPreferenceDialogResult(String key, Object value) {
        // Results for other keys are ignored, and for this key the value is cast to String.
        if(TextUtils.equals(key, "logo_path")) {
            updateActionDescription(INPUT_LOGO_PATH, (String)value);
        }
    }
}
