/*
 * Lists the current session's audio tracks as one radio group, using each track's id as the action
 * id and ticking the track the session reports as current. A click narrows the action id to int,
 * hands it to the session as the new track and returns to the previous step.
 */
package org.ixritra.tvapp.setup;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import org.ixritra.sdk.TrackDescription;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.TvInputService;

public class SelectAudioTrackFragment extends BaseGuidedStepFragment {
    private final static String TAG = "AS/TV/AudioTrack";

    @Override
    protected String getTitle() {
        return getString(R.string.audio_tracks);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        TvInputService.Session session = activity.getCurrentSession();
        // Without a session, the step shows no tracks.
        if(session == null)
            return;

        int currentTrack = session.getAudioTrack();
        TrackDescription[] tracks = session.getAudioTracks();

        // Track ids become action ids, which is how onGuidedActionClicked recovers the chosen
        // track without a lookup table.
        for(TrackDescription track: tracks) {
            actions.add(new GuidedAction.Builder(requireContext())
                    .id(track.id)
                    .title(track.name)
                    .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                    .checked(track.id == currentTrack)
                    .build());
        }
    }

    @Override
    protected boolean hasTitle() {
        return true;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        TvInputService.Session session = activity.getCurrentSession();
        if(session == null) {
            Logger.e(TAG, "onGuidedActionClicked: missing session");
            return;
        }

        // The id is the track.id set in onCreateActions, narrowed to int for setAudioTrack.
        session.setAudioTrack((int)action.getId());
        moveToPrevFragment();
    }
}
