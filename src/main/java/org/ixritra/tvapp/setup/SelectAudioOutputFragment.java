/*
 * Shows the two audio output choices for the current playback session as one radio group, ticking
 * the one whose output name the session reports. A click sets the chosen output on the session and
 * returns to the previous step. The same two name strings mark the current choice and set the new
 * one, so they must match between the two methods.
 */
package org.ixritra.tvapp.setup;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.TvInputService;

public class SelectAudioOutputFragment extends BaseGuidedStepFragment {
    private final static String TAG = "AS/TV/SelectAOut";

    private static final int ACTION_AUDIO_TRACK = 0;
    private static final int ACTION_OPENSLES = 1;

    @Override
    protected String getTitle() {
        return getString(R.string.audio_output);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        Context context = requireContext();

        // Stays null when there is no session, so neither choice is ticked.
        String currentAudioOutput = null;
        TvInputService.Session session = activity.getCurrentSession();
        if(session != null) {
            currentAudioOutput = session.getAudioOutput();
        }

        actions.add(new GuidedAction.Builder(context)
                .id(ACTION_AUDIO_TRACK)
                .title("AudioTrack")
                .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                .checked(TextUtils.equals(currentAudioOutput, "android_audiotrack"))
                .build());

        actions.add(new GuidedAction.Builder(context)
                .id(ACTION_OPENSLES)
                .title("OpenSL ES")
                .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                .checked(TextUtils.equals(currentAudioOutput, "opensles_android"))
                .build());
    }

    @Override
    protected boolean hasTitle() {
        return true;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        TvInputService.Session session = activity.getCurrentSession();
        // Without a session, nothing is changed and the screen stays open.
        if(session == null) {
            Logger.e(TAG, "onGuidedActionClicked: missing session");
            return;
        }

        // Both branches, and any other id, end at moveToPrevFragment.
        if(action.getId() == ACTION_AUDIO_TRACK) {
            session.setAudioOutput("android_audiotrack");
        }
        else if(action.getId() == ACTION_OPENSLES) {
            session.setAudioOutput("opensles_android");
        }

        moveToPrevFragment();
    }
}
