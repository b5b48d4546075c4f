/*
 * Setup step for channel logos with two actions: one opens the upload step and one removes all
 * logos. Both the removal and the logo-count refresh go through the delegate's engine API in two
 * async stages, first getting the API and then making the request. The count is written into the
 * upload action's description on each resume and after a successful removal. Failures are only
 * logged.
 */
package org.ixritra.tvapp.setup;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.LogosInfoResponse;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;

public class ChannelLogosFragment extends BaseGuidedStepFragment {

    private static final String TAG = "AS/TV/Logos";

    /**
     * Used both as action ids and for looking up the action in updateActionDescription.
     */
    private static final int ACTION_UPLOAD = 1;
    private static final int ACTION_REMOVE_ALL = 2;

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Only the title is set; description, breadcrumb and icon stay empty.
        return new GuidanceStylist.Guidance(
                getString(R.string.channel_logos),
                null,
                null,
                null
        );
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_UPLOAD)
                .title(R.string.upload_zip)
                .hasNext(true)
                .build());

        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_REMOVE_ALL)
                .title(R.string.remove_all_logos)
                .description(R.string.operation_cannot_be_undone)
                .build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so the count is fresh after returning from the upload step.
        updateUi();
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if(action.getId() == ACTION_UPLOAD) {
            // moveToNextFragment forwards this step's auth arguments to the upload step.
            moveToNextFragment(new UploadChannelLogosFragment());
        }
        else if(action.getId() == ACTION_REMOVE_ALL) {
            // Removal starts at once with no confirmation; the action's description gives the
            // warning.
            activity.withEngineApi(new Callback<EngineApi>() {
                @Override
                public void onSuccess(EngineApi engineApi) {
                    // The toast is shown before the request is sent, so the user sees feedback
                    // while it runs.
                    IxriTra.toast(R.string.removing_logos_etc);
                    engineApi.removeAllLogos(new Callback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            IxriTra.toast(R.string.all_logos_removed);
                            // Reloads the count so the upload action's description reflects the
                            // removal.
                            updateUi();
                        }

                        @Override
                        public void onError(String error) {
                            // A failed removal is only logged; the user gets no message.
                            Logger.e(TAG, "removeAllLogos: " + error);
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    Logger.e(TAG, "removeAllLogos: " + error);
                }
            });
        }
    }

    private void updateUi() {
        activity.withEngineApi(new Callback<EngineApi>() {
            @Override
            public void onSuccess(EngineApi engineApi) {
                engineApi.getLogosInfo(new Callback<LogosInfoResponse>() {
                    @Override
                    public void onSuccess(LogosInfoResponse result) {
                        // The count is formatted into the string and set as the upload action's
                        // description; this does nothing if that action is not found.
                        updateActionDescription(ACTION_UPLOAD, getString(R.string.current_number_of_logos,
                                result.count_logos));
                    }

                    @Override
                    public void onError(String error) {
                        Logger.e(TAG, "updateUi: " + error);
                    }
                });
            }

            @Override
            public void onError(String error) {
                Logger.e(TAG, "updateUi: " + error);
            }
        });
    }
}
