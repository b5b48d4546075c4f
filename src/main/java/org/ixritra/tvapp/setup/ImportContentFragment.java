/*
 * Builds a form that adds one playlist item for a given descriptor. The form has an editable
 * title, a category row whose checkbox sub-actions come from IxriTra.getCategoryList, a logo URL
 * field, and a logo file row filled in by a file dialog. The arguments set by newInstance are read
 * in onCreate, which throws if the bundle, the type or the value is missing. Pressing Add reads
 * the row descriptions and the checked categories, disables Add, and asks the engine to add the
 * item. Success moves on to a syncing step; failure re-enables Add and shows the error as a toast.
 */
package org.ixritra.tvapp.setup;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.GuidanceStylist;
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

public class ImportContentFragment extends BaseGuidedStepFragment {
    private static final String TAG = "AS/TV/PlaylistItem";
    private static final String ARG_TITLE = "title";
    private static final String ARG_DESCRIPTOR_TYPE = "descriptor_type";
    private static final String ARG_DESCRIPTOR_VALUE = "descriptor_value";
    private static final String ARG_CATEGORIES = "categories";

    private static final int ACTION_ADD = 0;
    private static final int ACTION_CANCEL = 1;

    private static final int INPUT_NAME = 2;
    private static final int INPUT_GENRE = 3;
    private static final int INPUT_LOGO_URL = 4;
    private static final int INPUT_LOGO_PATH = 5;

    private GuidedAction mActionAdd;
    private String mDescriptorType;
    private String mDescriptorValue;
    private String mTitle;
    private String[] mCategories;
    /**
     * Pairs of category id and display name; a category sub-action's id is its index in this list.
     */
    private List<Pair<String, String>> mCategoryList;

    /**
     * Checkbox sub-actions of the category row, in the same order as mCategoryList; both selection
     * helpers scan this list.
     */
    private final List<GuidedAction> mGenreActions = new ArrayList<>();

    public static ImportContentFragment newInstance(String descriptorType, String descriptorValue, String title, String[] categories) {
        ImportContentFragment fragment = new ImportContentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DESCRIPTOR_TYPE, descriptorType);
        args.putString(ARG_DESCRIPTOR_VALUE, descriptorValue);
        args.putString(ARG_TITLE, title);
        args.putStringArray(ARG_CATEGORIES, categories);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read and checked before super.onCreate runs, so the fields are already set
        // at that point.
        Bundle args = this.getArguments();
        if(args == null) {
            throw new IllegalStateException("missing args");
        }

        mDescriptorType = args.getString(ARG_DESCRIPTOR_TYPE);
        mDescriptorValue = args.getString(ARG_DESCRIPTOR_VALUE);
        mTitle = args.getString(ARG_TITLE);
        mCategories = args.getStringArray(ARG_CATEGORIES);
        mCategoryList = IxriTra.getCategoryList();

        // Title and categories may be absent, but the engine call needs both the type and the
        // value, so either one being null or empty throws.
        if(TextUtils.isEmpty(mDescriptorType)) {
            throw new IllegalStateException("Missing descriptor type");
        }

        if(TextUtils.isEmpty(mDescriptorValue)) {
            throw new IllegalStateException("Missing descriptor value");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getString(R.string.new_playlist_item);
        return new GuidanceStylist.Guidance(title, null, null, null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        List<String> initiallySelectedCategories = new ArrayList<>();
        List<String> initiallySelectedCategoryNames = new ArrayList<>();
        // mCategories holds category ids; a null array means no category starts checked.
        if(mCategories != null) {
            initiallySelectedCategories.addAll(Arrays.asList(mCategories));
        }

        actions.add(new GuidedAction.Builder(activity)
                .id(INPUT_NAME)
                .title(R.string.title)
                .description(mTitle)
                .descriptionEditable(true)
                .build());

        // Example: with the list [(x, News), (y, Sports)] and mCategories [y], Sports is built
        // checked and its name is collected, so the category row below starts with the description
        // Sports.
        for(int i = 0; i < mCategoryList.size(); i++) {
            final String categoryId = mCategoryList.get(i).first;
            final String categoryName = mCategoryList.get(i).second;
            boolean isSelected = initiallySelectedCategories.contains(categoryId);
            if(isSelected) {
                initiallySelectedCategoryNames.add(categoryName);
            }
            // The id is the index i, which getSelectedCategoryIds turns back into the category id;
            // the checkbox check set makes each row an independent checkbox.
            GuidedAction action = new GuidedAction.Builder(activity)
                    .id(i)
                    .title(categoryName)
                    .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                    .checked(isSelected)
                    .build();
            mGenreActions.add(action);
        }

        actions.add(new GuidedAction.Builder(activity)
                .id(INPUT_GENRE)
                .title(R.string.category)
                .description(TextUtils.join(", ", initiallySelectedCategoryNames))
                .subActions(mGenreActions)
                .build());

        actions.add(new GuidedAction.Builder(activity)
                .id(INPUT_LOGO_URL)
                .title(R.string.logo_url)
                .descriptionEditable(true)
                .build());

        // This row has no editable text; its description is set only by onPreferenceDialogResult
        // after a file is picked.
        actions.add(new GuidedAction.Builder(activity)
                .id(INPUT_LOGO_PATH)
                .title(R.string.logo_file)
                .hasNext(true)
                .build());
    }

    @Override
    public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateButtonActions(actions, savedInstanceState);

        // The Add button is kept in a field so setProgress can retitle and disable it while a
        // request runs.
        mActionAdd = new GuidedAction.Builder(getActivity())
                .id(ACTION_ADD)
                .title(R.string.add)
                .build();
        actions.add(mActionAdd);

        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_CANCEL)
                .title(R.string.cancel)
                .build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if(action.getId() == ACTION_ADD) {
            // Each field's current text is read from its row's description; the selected
            // categories are gathered inside addPlaylistItem.
            addPlaylistItem(
                    StringUtils.getNullableString(findActionById(INPUT_NAME).getDescription()),
                    StringUtils.getNullableString(findActionById(INPUT_LOGO_URL).getDescription()),
                    StringUtils.getNullableString(findActionById(INPUT_LOGO_PATH).getDescription())
            );
        }
        else if(action.getId() == ACTION_CANCEL) {
            moveToPrevFragment();
        }
        else if(action.getId() == INPUT_LOGO_PATH) {
            // The key logo_path comes back with the chosen file in onPreferenceDialogResult.
            showFileSelectDialog(getString(R.string.select_logo), "logo_path");
        }
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        // Returning false keeps the sub-action list open, so several categories can be toggled in
        // a row while the summary follows each change.
        updateGenres();
        return false;
    }

    private void updateGenres() {
        updateActionDescription(INPUT_GENRE, TextUtils.join(", ", getSelectedCategoryNames()));
    }

    private List<String> getSelectedCategoryNames() {
        List<String> result = new ArrayList<>();
        for(GuidedAction action: mGenreActions) {
            if(action.isChecked()) {
                result.add(action.getTitle().toString());
            }
        }
        return result;
    }

    private List<String> getSelectedCategoryIds() {
        List<String> result = new ArrayList<>();
        for(GuidedAction action: mGenreActions) {
            if(action.isChecked()) {
                // The sub-action id indexes mCategoryList, so this maps a checked row back to its
                // category id.
                result.add(mCategoryList.get((int) action.getId()).first);
            }
        }
        return result;
    }

    private void setProgress(boolean inProgress) {
        if(inProgress) {
            mActionAdd.setTitle(getString(R.string.wait_etc));
            mActionAdd.setEnabled(false);
        }
        else {
            mActionAdd.setTitle(getString(R.string.add));
            mActionAdd.setEnabled(true);
        }
        // The button's view is refreshed only by this notify call, which needs the button's
        // position.
        notifyButtonActionChanged(findButtonActionPositionById(mActionAdd.getId()));
    }

    private void addPlaylistItem(final String itemName, final String logoUrl, final String logoPath) {
        Logger.v(TAG, "addPlaylistItem: name=" + itemName + " type=" + mDescriptorType + " descriptor=" + mDescriptorValue);

        // An empty name is rejected before the button is disabled, so there is no progress state
        // to undo.
        if(TextUtils.isEmpty(itemName)) {
            IxriTra.toast(R.string.enter_item_name);
            return;
        }

        // The categories are captured now, so checkbox changes made later do not alter the request
        // in flight.
        final String[] categories = getSelectedCategoryIds().toArray(new String[0]);
        setProgress(true);

        activity.withEngineApi(new Callback<EngineApi>() {
            @Override
            public void onSuccess(EngineApi engineApi) {
                engineApi.addPlaylistItem(
                        mDescriptorType,
                        mDescriptorValue,
                        itemName,
                        "tv",
                        categories,
                        logoUrl,
                        logoPath,
                        1,
                        new Callback<Integer>() {
                            @Override
                            public void onSuccess(Integer result) {
                                // Both outcomes re-enable Add; only success leaves this step.
                                setProgress(false);
                                moveToNextFragment(SyncingFragment.newInstance(activity, false, true, -1), true);
                            }

                            @Override
                            public void onError(String errorMessage) {
                                setProgress(false);
                                Logger.e(TAG, "addPlaylistItem:error: err=" + errorMessage);
                                IxriTra.toast(errorMessage);
                            }
                        }
                );
            }

            @Override
            public void onError(String errorMessage) {
                // Failing to reach the engine resets the button the same way a failed add does.
                setProgress(false);
                Logger.e(TAG, "addPlaylistItem: failed to get engine api: err=" + errorMessage);
                IxriTra.toast(errorMessage);
            }
        });
    }

    @Override
    public void onKeyEvent(KeyEvent keyEvent) {
        if(keyEvent.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = keyEvent.getKeyCode();
            // Only a released right key acts, and only while the category row is selected with its
            // checkboxes open: it closes them and moves focus to the first button.
            if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                int pos = getSelectedActionPosition();
                if(pos != -1) {
                    if(pos == findActionPositionById(INPUT_GENRE) && isSubActionsExpanded()) {
                        collapseSubActions();
                        setSelectedButtonActionPosition(0);

                        // TODO: is there a better way to switch focus to buttons?
                        View parentView = getView();
                        if(parentView != null) {
                            // guidedactions_list2 is the leanback id of the button action list.
                            View listView = parentView.findViewById(R.id.guidedactions_list2);
                            if (listView != null) {
                                listView.requestFocus();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPreferenceDialogResult(String key, Object value) {
        // The key must match the one passed to showFileSelectDialog; the value is cast to String
        // and becomes the logo file row's description, which Add reads.
        if(TextUtils.equals(key, "logo_path")) {
            updateActionDescription(INPUT_LOGO_PATH, (String) value);
        }
    }
}
