/*
 * Leanback guided-step screen for adding, editing, refreshing or removing an EPG source given by
 * URL. The factory arguments set standalone mode and whether a source id exists. onCreate copies
 * them into fields, which then decide the guidance title, whether the URL row is editable and
 * which buttons appear. In standalone mode changes go to the engine through nested asynchronous
 * EngineApi callbacks. Otherwise they go straight to the activity's add or update methods, which
 * report duplicates and unsupported formats by exceptions. Success and cancel both return to the
 * previous step.
 */
package org.ixritra.tvapp.setup;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.AddEpgSourceResponse;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.StringUtils;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.exceptions.EpgSourceExistsException;
import org.ixritra.tvapp.model.EpgSource;
import org.ixritra.tvapp.model.EpgSourceManager;

public class EditEpgSourceFragment extends BaseGuidedStepFragment {
    private final static String TAG = "AS/TV/EditEpgSource";

    private final static String ARG_STANDALONE = "standalone";
    private final static String ARG_SOURCE_ID = "source_id";
    private final static String ARG_SOURCE_URL = "source_url";

    /**
     * Button ids; INPUT_URL shares the same number space, so every value must stay distinct for
     * findActionById and the click dispatch to work.
     */
    private final static int ACTION_SAVE = 0;
    private final static int ACTION_CANCEL = 1;
    private final static int ACTION_UPDATE = 3;
    private final static int ACTION_REMOVE = 4;
    private final static int INPUT_URL = 2;

    /**
     * A null id marks a new source (see isNewSource); a non-null id names the existing source to
     * update or delete.
     */
    private String mSourceId = null;
    private boolean mStandalone;
    private String mSourceUrl;

    /**
     * Passes null id and URL, so isNewSource is true and the URL row starts empty.
     */
    public static EditEpgSourceFragment newInstance(boolean standalone) {
        return newInstance(null, null, standalone);
    }

    /**
     * Both strings may be null; they and the flag go into the arguments Bundle so they are kept
     * when the fragment is re-created, and onCreate reads them back.
     */
    public static EditEpgSourceFragment newInstance(String source_id, String source_url, boolean standalone) {
        EditEpgSourceFragment fragment = new EditEpgSourceFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_STANDALONE, standalone);
        args.putString(ARG_SOURCE_ID, source_id);
        args.putString(ARG_SOURCE_URL, source_url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getDefaultDescription() {
        // The hint is shown only in non-standalone mode.
        return mStandalone ? null : getString(R.string.edit_epg_source_hint);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if(getArguments() == null) {
            throw new IllegalStateException("missing arguments");
        }

        // Fields are filled before super.onCreate because the leanback guided-step base builds
        // guidance and actions from its own onCreate, and those builders read these fields.
        mStandalone = getArguments().getBoolean(ARG_STANDALONE);
        mSourceId = getArguments().getString(ARG_SOURCE_ID);
        mSourceUrl = getArguments().getString(ARG_SOURCE_URL);

        super.onCreate(savedInstanceState);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                getString(isNewSource() ? R.string.add_epg_source : R.string.edit_epg_source),
                getDefaultDescription(),
                null,
                null
        );
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        // The URL is locked only for an existing source in standalone mode, where the buttons
        // offer just refresh and removal; standalone with an id gives false, non-standalone always
        // gives true.
        actions.add(new GuidedAction.Builder(activity)
            .id(INPUT_URL)
            .title(getString(R.string.epg_source_url))
            .description(mSourceUrl)
            .descriptionEditable(!mStandalone || isNewSource())
            .build());
    }

    @Override
    public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateButtonActions(actions, savedInstanceState);

        // Standalone: a new source gets Add, an existing one gets Update and Remove but no Save
        // button.
        if(mStandalone) {
            if (isNewSource()) {
                actions.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_SAVE)
                    .title(getString(R.string.add))
                    .build());
            }
            else {
                actions.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_UPDATE)
                    .title(getString(R.string.update))
                    .build());

                actions.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_REMOVE)
                    .title(getString(R.string.remove))
                    .build());
            }
        }
        else {
            actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_SAVE)
                .title(isNewSource() ? R.string.add : R.string.save)
                .build());
        }
        // Cancel is appended in every mode, after the mode-specific buttons.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_CANCEL)
                .title(R.string.cancel)
                .build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if(action.getId() == ACTION_SAVE) {
            // Empty or null input stops here with a prompt and nothing is saved.
            String source = StringUtils.getNullableString(findActionById(INPUT_URL).getDescription());
            if(TextUtils.isEmpty(source)) {
                IxriTra.toast(R.string.enter_epg_source_url);
                return;
            }

            if(mStandalone) {
                if(isNewSource()) {
                    // The format is detected locally first, so an unsupported URL is rejected with
                    // a toast before any engine request.
                    final EpgSource epgSource = new EpgSource(source, true);

                    final int format;

                    try {
                        format = EpgSourceManager.detectSourceFormat(epgSource);
                    }
                    catch(EpgSourceManager.UnsupportedFormatException e) {
                        IxriTra.toast(R.string.unsupported_epg_source_format);
                        return;
                    }

                    // Two nested asynchronous steps: get the engine API, then add the source in
                    // the current language with the detected format; only the inner success leaves
                    // the screen, and both failures keep the user here.
                    activity.withEngineApi(new Callback<EngineApi>() {
                        @Override
                        public void onSuccess(EngineApi result) {
                            result.addEpgSource(
                                    IxriTra.getCurrentLanguage(),
                                    format,
                                    epgSource.getUrl(),
                                    -1,
                                    null,
                                    new Callback<AddEpgSourceResponse>() {
                                        @Override
                                        public void onSuccess(AddEpgSourceResponse result) {
                                            moveToPrevFragment();
                                        }

                                        @Override
                                        public void onError(String error) {
                                            Logger.e(TAG, "add source: " + error);
                                            IxriTra.toast(error);
                                        }
                                    });
                        }

                        @Override
                        public void onError(String error) {
                            showError(error);
                        }
                    });
                }
                else {
                    throw new IllegalStateException("Updating standalone EPG sources is not supported");
                }
            }
            else {
                // moveToPrevFragment runs only if the activity call did not throw, so a duplicate
                // or unsupported URL keeps the user here with a toast.
                try {
                    if (isNewSource()) {
                        activity.addEpgSource(new EpgSource(source, true), true);
                    } else {
                        activity.updateEpgSource(mSourceId, source, true);
                    }
                    moveToPrevFragment();
                } catch (EpgSourceExistsException e) {
                    IxriTra.toast(R.string.source_already_exists);
                } catch (EpgSourceManager.UnsupportedFormatException e) {
                    IxriTra.toast(R.string.unsupported_epg_source_format);
                }
            }
        }
        else if(action.getId() == ACTION_CANCEL) {
            moveToPrevFragment();
        }
        else if(action.getId() == ACTION_UPDATE) {
            // Refresh and removal need an existing id; a new source here is treated as a
            // programming error.
            if(isNewSource()) {
                throw new IllegalStateException("Cannot update new source");
            }

            // Asks the engine to refresh the source; success returns at once, with a toast saying
            // the update continues in the background.
            activity.withEngineApi(new Callback<EngineApi>() {
                @Override
                public void onSuccess(EngineApi result) {
                    result.updateEpgSource(mSourceId, new Callback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            IxriTra.toast(R.string.source_will_be_updated_in_background);
                            moveToPrevFragment();
                        }

                        @Override
                        public void onError(String error) {
                            showError(error);
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    showError(error);
                }
            });
        }
        else if(action.getId() == ACTION_REMOVE) {
            if(isNewSource()) {
                throw new IllegalStateException("Cannot remove new source");
            }

            // Deletes by id; both the engine lookup and the delete send errors to showError and
            // stay on this step.
            activity.withEngineApi(new Callback<EngineApi>() {
                @Override
                public void onSuccess(EngineApi result) {
                    result.deleteEpgSource(mSourceId, new Callback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            moveToPrevFragment();
                        }

                        @Override
                        public void onError(String error) {
                            showError(error);
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    showError(error);
                }
            });
        }
    }

    /**
     * The single test for new versus existing: whether the factory was given an id.
     */
    private boolean isNewSource() {
        return mSourceId == null;
    }
}
