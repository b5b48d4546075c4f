/*
 * Lets the user pick a zip archive of channel logos and upload it through the engine API. The file
 * is chosen in a preference dialog under the key "logo_path", and the resulting path is stored as
 * the description of the input action, where the Upload button reads it back. mUploading switches
 * the button title to OK and the description to a waiting text. Results that arrive after the
 * fragment has stopped are ignored. A successful upload closes the step.
 */
package org.ixritra.tvapp.setup;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.StringUtils;
import org.ixritra.tvapp.R;

public class UploadChannelLogosFragment extends BaseGuidedStepFragment {

    private final static String TAG="AS/TV/LogosUpload";

    /**
     * INPUT_FILE is the list entry, while ACTION_UPLOAD and ACTION_CANCEL are buttons; all three
     * ids are compared in a single click handler, so they must differ.
     */
    private static final int INPUT_FILE = 1;

    private static final int ACTION_UPLOAD = 2;
    private static final int ACTION_CANCEL = 3;

    /**
     * True from the moment an upload is requested until its result is handled; it drives the
     * button title and the description.
     */
    private boolean mUploading = false;

    @Override
    protected String getDefaultDescription() {
        if(mUploading) {
            return getString(R.string.file_uploaded_please_wait_etc);
        }
        else {
            return getString(R.string.select_zip_archive_with_logos);
        }
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                getString(R.string.upload_channel_logos),
                getDefaultDescription(),
                null,
                null
        );
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(getActivity())
                .id(INPUT_FILE)
                .title(getString(R.string.select_zip_file))
                .hasNext(true)
                .build()
        );
    }

    @Override
    public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_UPLOAD)
                .title(getString(R.string.upload))
                .build()
        );
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_CANCEL)
                .title(R.string.cancel)
                .build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if(action.getId() == ACTION_UPLOAD) {
            // The chosen path is kept only in the input action's description. A null or empty
            // value counts as no file selected.
            String filePath = StringUtils.getNullableString(findActionById(INPUT_FILE).getDescription());
            if(TextUtils.isEmpty(filePath)) {
                IxriTra.toast(R.string.file_is_not_selected);
            }
            else {
                // While an upload is running, the same button reads OK, so a second click leaves
                // instead of starting another upload.
                if(mUploading) {
                    // just close this fragment
                    moveToPrevFragment();
                    return;
                }

                // Set before the asynchronous request, so further clicks hit the branch above.
                setUploading(true);

                activity.withEngineApi(new Callback<EngineApi>() {
                    @Override
                    public void onSuccess(EngineApi engine) {
                        engine.uploadLogos(filePath, new Callback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean result) {
                                // mStarted comes from the base class. When the fragment is not
                                // started, the result is dropped without touching the views.
                                if(!mStarted) {
                                    // fragment is not started
                                    return;
                                }

                                setUploading(false);
                                updateFragmentDescription();
                                moveToPrevFragment();
                            }

                            @Override
                            public void onError(String err) {
                                if(!mStarted) {
                                    // fragment is not started
                                    return;
                                }
                                Logger.e(TAG, "uploadLogos: " + err);
                                IxriTra.toast(err);
                                // Resetting the state restores the Upload title, so the user can
                                // retry with the same file.
                                setUploading(false);
                            }
                        });
                    }

                    @Override
                    public void onError(String err) {
                        // Failing to obtain the engine API is handled like an upload error, but
                        // without the mStarted check.
                        Logger.e(TAG, "uploadLogos: " + err);
                        IxriTra.toast(err);
                        setUploading(false);
                    }
                });
            }
        }
        else if(action.getId() == ACTION_CANCEL) {
            moveToPrevFragment();
        }
        else if(action.getId() == INPUT_FILE) {
            // The key "logo_path" must match the one checked in onPreferenceDialogResult.
            showFileSelectDialog(getString(R.string.select_logo), "logo_path");
        }
    }

    @Override
    public void onPreferenceDialogResult(String key, Object value) {
        if(TextUtils.equals(key, "logo_path")) {
            // The dialog value is cast to String and stored as the input action's description,
            // which is where the upload reads the path.
            updateActionDescription(INPUT_FILE, (String) value);
        }
    }

    /**
     * The button reads OK while uploading, so a click then only leaves the screen, and Upload
     * otherwise.
     */
    private void setUploading(boolean uploading) {
        mUploading = uploading;
        updateButtonActionTitle(ACTION_UPLOAD, getString(uploading ? R.string.ok : R.string.upload));
        updateFragmentDescription();
    }

    private void updateFragmentDescription() {
        // The guidance is built only once, in onCreateGuidance, so state changes have to rewrite
        // the description view directly.
        getGuidanceStylist().getDescriptionView().setText(getDefaultDescription());
    }
}
