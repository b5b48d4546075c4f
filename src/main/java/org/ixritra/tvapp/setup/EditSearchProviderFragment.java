/*
 * Edits one search provider in a leanback guided step. The provider is looked up by id through the
 * activity and supplies the editable name row, the enabled checkbox and the URL shown as guidance
 * text. Save and Remove each get the engine API asynchronously and call updateSearchProvider or
 * deleteSearchProvider. On success they tell the activity which provider changed and return to the
 * previous screen, and on failure they only log and toast, leaving the screen open.
 */
package org.ixritra.tvapp.setup;

import android.content.Context;
import android.os.Bundle;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.SearchProviderResponse;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.StringUtils;
import org.ixritra.tvapp.R;

public class EditSearchProviderFragment extends BaseGuidedStepFragment {

    private final static String TAG = "AS/TV/SP/Edit";

    /**
     * Key for the int id that newInstance writes and onCreate reads.
     */
    private final static String ARG_PROVIDER_ID = "provider_id";
    /**
     * Row ids 3 and 4 stay clear of the button ids 0 to 2, because onGuidedActionClicked
     * dispatches on the id alone.
     */
    private final static int INPUT_NAME = 3;
    private final static int INPUT_ENABLED = 4;
    private final static int ACTION_SAVE = 0;
    private final static int ACTION_CANCEL = 1;
    private final static int ACTION_DELETE = 2;

    /**
     * Once onCreate returns normally this is non-null, because an unknown id throws; later methods
     * use it without checks.
     */
    private SearchProviderResponse mProvider = null;

    public static EditSearchProviderFragment newInstance(int providerId) {

        EditSearchProviderFragment fragment = new EditSearchProviderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PROVIDER_ID, providerId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected String getDefaultDescription() {
        // The provider's URL is shown as the guidance text under the title, or nothing before the
        // provider is known.
        return mProvider == null ? null : mProvider.url;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(R.string.edit_source), getDefaultDescription(), null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if(args != null) {
            if(args.containsKey(ARG_PROVIDER_ID)) {
                int providerId = args.getInt(ARG_PROVIDER_ID);
                // The provider is resolved before super.onCreate so it is ready when the guidance
                // and rows that read it are built.
                mProvider = activity.getSearchProvider(providerId);
                if(mProvider == null) {
                    throw new IllegalStateException("Unknown provider: id=" + providerId);
                }
            }
            else {
                throw new IllegalStateException("Missing provider id argument");
            }
        }
        else {
            throw new IllegalStateException("Missing arguments");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // Without a context no rows are added, and the screen shows only its buttons.
        Context context = getContext();
        if(context == null) {
            return;
        }

        actions.add(new GuidedAction.Builder(context)
                .id(INPUT_NAME)
                .title(R.string.name)
                .description(mProvider.name)
                .descriptionEditable(true)
                .build());

        // The provider stores enabled as an int: any nonzero value shows as checked, and Save
        // writes back exactly 1 or 0.
        actions.add(new GuidedAction.Builder(context)
                .id(INPUT_ENABLED)
                .title(getString(R.string.enabled))
                .checked(mProvider.enabled != 0)
                .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                .build());
    }

    @Override
    public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // Super runs first here, so any base-class buttons come before Save, Cancel and Remove.
        super.onCreateButtonActions(actions, savedInstanceState);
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
    public void onGuidedActionClicked(GuidedAction action) {
        if (action.getId() == ACTION_SAVE) {
            // Both values are read at click time, before the asynchronous call, and are captured
            // as finals for the callbacks.
            final String name = StringUtils.getNullableString(findActionById(INPUT_NAME).getDescription());
            final int enabled = findActionById(INPUT_ENABLED).isChecked() ? 1 : 0;

            activity.withEngineApi(new Callback<EngineApi>() {
                @Override
                public void onSuccess(EngineApi api) {
                    api.updateSearchProvider(mProvider.id, name, enabled, new Callback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            // The activity is notified only after the engine confirms the update,
                            // so a failed save leaves the screen open and notifies nobody.
                            activity.notifySearchProviderUpdated(mProvider.id);
                            moveToPrevFragment();
                        }

                        @Override
                        public void onError(String err) {
                            Logger.e(TAG, "update: failed update item: " + err);
                            IxriTra.toast(R.string.failed_to_update_source);
                        }
                    });
                }

                @Override
                public void onError(String err) {
                    Logger.e(TAG, "update: failed to get engine api: " + err);
                    IxriTra.toast(R.string.failed_to_update_source);
                }
            });
        }
        else if(action.getId() == ACTION_CANCEL) {
            moveToPrevFragment();
        }
        else if(action.getId() == ACTION_DELETE) {
            activity.withEngineApi(new Callback<EngineApi>() {
                @Override
                public void onSuccess(EngineApi api) {
                    // Remove is always offered here. On success the same notification as Save is
                    // sent, followed by a toast, before the screen closes.
                    api.deleteSearchProvider(mProvider.id, new Callback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            activity.notifySearchProviderUpdated(mProvider.id);
                            IxriTra.toast(R.string.source_removed);
                            moveToPrevFragment();
                        }

                        @Override
                        public void onError(String err) {
                            Logger.e(TAG, "Failed to delete item: " + err);
                            // The raw error text is appended directly after the localized failure
                            // message.
                            IxriTra.toast(getString(R.string.failed_to_remove_source) + err);
                        }
                    });
                }

                @Override
                public void onError(String err) {
                    Logger.e(TAG, "Failed to delete item: " + err);
                    IxriTra.toast(getString(R.string.failed_to_remove_source) + err);
                }
            });
        }
    }
}
