/*
 * Builds the in-playback settings step from the state of the current TvInputService session and
 * turns each click into a session call or a move to another step. Values such as video size, track
 * counts and switch capabilities are read once when the actions are created. Some entries appear
 * only when a condition holds: stream choice when the session has streams, picture-in-picture when
 * the device supports it, and debug level and bug report when debug info is enabled. Every click
 * first needs a live session; without one it is logged and ignored.
 */
package org.ixritra.tvapp.setup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import androidx.leanback.widget.GuidedAction;

import java.util.List;

import org.ixritra.sdk.preferences.CommonPreferences;
import org.ixritra.sdk.utils.DeviceFeatures;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.TvInputService;

public class PlaybackSettingsFragment extends BaseGuidedStepFragment {
    private static final String TAG = "AS/TV/PlaybackSettings";

    private static final int ACTION_PIP = 0;
    private static final int ACTION_AUDIO_TRACK = 1;
    private static final int ACTION_AUDIO_OUTPUT = 2;
    private static final int ACTION_SUBTITLE_TRACK = 3;
    private static final int ACTION_VIDEO_SIZE = 4;
    private static final int ACTION_SEND_BUG_REPORT = 5;
    private static final int ACTION_TOGGLE_DEBUG_LEVEL = 6;
    private static final int ACTION_SELECT_STREAM = 7;
    private static final int ACTION_SWITCH_PLAYER = 8;
    private static final int ACTION_SWITCH_MEDIA_GROUP = 9;

    @Override
    protected String getTitle() {
        return getString(R.string.playback_settings);
    }

    protected boolean hasTitle() { return true; }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // These defaults apply when there is no session: the video size has no description, the
        // track entries are disabled, stream choice is left out and both switch entries are
        // disabled.
        String videoSize = null;
        int audioTracks = 0;
        int subtitleTracks = 0;
        boolean hasStreams = false;
        boolean canSwitchPlayer = false;
        boolean canSwitchMediaGroup = false;

        // The activity field comes from the base class; the session may be null when nothing is
        // playing.
        TvInputService.Session session = activity.getCurrentSession();

        if(session != null) {
            videoSize = session.getVideoSize();
            audioTracks = session.getAudioTracksCount();
            subtitleTracks = session.getSubtitleTracksCount();
            hasStreams = session.hasStreams();
            canSwitchPlayer = session.canSwitchPlayer();
            canSwitchMediaGroup = session.canSwitchMediaGroup();
        }

        final Context c = requireContext();

        actions.add(new GuidedAction.Builder(c)
                .id(ACTION_VIDEO_SIZE)
                .title(getString(R.string.video_size))
                .description(videoSize)
                .build());

        // Disabled when the session reports no audio tracks, so an empty selection step cannot be
        // opened; subtitles below follow the same rule.
        actions.add(new GuidedAction.Builder(c)
                .id(ACTION_AUDIO_TRACK)
                .title(getString(R.string.audio_tracks))
                .description(getString(R.string.select_audio_track))
                .hasNext(true)
                .enabled(audioTracks > 0)
                .build());

        actions.add(new GuidedAction.Builder(c)
                .id(ACTION_AUDIO_OUTPUT)
                .title(getString(R.string.audio_output))
                .description(getString(R.string.change_audio_output))
                .hasNext(true)
                .build());

        actions.add(new GuidedAction.Builder(c)
                .id(ACTION_SUBTITLE_TRACK)
                .title(getString(R.string.subtitles))
                .description(getString(R.string.select_subtitle_track))
                .hasNext(true)
                .enabled(subtitleTracks > 0)
                .build());

        // hasStreams can only be true when a session was found, so session is not null inside this
        // block.
        if(hasStreams) {
            actions.add(new GuidedAction.Builder(c)
                    .id(ACTION_SELECT_STREAM)
                    .title(getString(R.string.select_stream))
                    .description(session.getCurrentStreamName())
                    .hasNext(true)
                    .build());
        }

        // Picture-in-picture is offered only when DeviceFeatures reports support for it.
        if(DeviceFeatures.with(c).hasPiP()) {
            actions.add(new GuidedAction.Builder(c)
                    .id(ACTION_PIP)
                    .title(getString(R.string.pip))
                    .build());
        }

        actions.add(new GuidedAction.Builder(c)
                .id(ACTION_SWITCH_PLAYER)
                .title(getString(R.string.watch_in_another_player))
                .enabled(canSwitchPlayer)
                .build());

        actions.add(new GuidedAction.Builder(c)
                .id(ACTION_SWITCH_MEDIA_GROUP)
                .title(R.string.select_channel_source)
                .enabled(canSwitchMediaGroup)
                .build());

        // The debug-level and bug-report entries exist only while the shared debug-info preference
        // is on.
        if(CommonPreferences.showDebugInfo(c)) {
            actions.add(new GuidedAction.Builder(c)
                    .id(ACTION_TOGGLE_DEBUG_LEVEL)
                    .title(getString(R.string.toggle_debug_level))
                    .build());

            actions.add(new GuidedAction.Builder(c)
                .id(ACTION_SEND_BUG_REPORT)
                .title(getString(R.string.send_bug_report))
                .build());
        }
    }

    @Override
    public void onGuidedActionClicked(final GuidedAction action) {
        TvInputService.Session session = activity.getCurrentSession();
        // A session can end while this step is open, so it is fetched again here rather than kept
        // from onCreateActions.
        if(session == null) {
            Logger.e(TAG, "onGuidedActionClicked: missing session");
            return;
        }

        if(action.getId() == ACTION_PIP) {
            // After entering picture-in-picture the step goes back, so the settings list does not
            // stay over the shrunken video.
            activity.enterPictureInPictureMode();
            moveToPrevFragment();
        } else if(action.getId() == ACTION_AUDIO_TRACK) {
            moveToNextFragment(new SelectAudioTrackFragment());
        } else if(action.getId() == ACTION_SUBTITLE_TRACK) {
            moveToNextFragment(new SelectSubtitleTrackFragment());
        } else if(action.getId() == ACTION_AUDIO_OUTPUT) {
            moveToNextFragment(new SelectAudioOutputFragment());
        } else if(action.getId() == ACTION_VIDEO_SIZE) {
            // resizeVideo changes the size mode, and the new value is read back right away so the
            // entry's description matches what is shown.
            session.resizeVideo();
            int actionPosition = findActionPositionById(ACTION_VIDEO_SIZE);
            // -1 means the video-size action is not in the list, and then only the resize happens.
            if(actionPosition != -1) {
                getActions().get(actionPosition).setDescription(session.getVideoSize());
                notifyActionChanged(actionPosition);
            }
        } else if(action.getId() == ACTION_TOGGLE_DEBUG_LEVEL) {
            session.toggleDebugLevel();
        } else if(action.getId() == ACTION_SEND_BUG_REPORT) {
            session.sendBugReport();

            // Avoid multiple taps
            updateActionEnabled(ACTION_SEND_BUG_REPORT, false);
            // The no-argument Handler posts to the looper of the calling thread, here the UI
            // thread, and re-enables the entry after 5000 ms, that is 5 seconds.
            new Handler().postDelayed(() -> updateActionEnabled(ACTION_SEND_BUG_REPORT, true), 5000);
        } else if(action.getId() == ACTION_SELECT_STREAM) {
            moveToNextFragment(new SelectStreamFragment());
        } else if(action.getId() == ACTION_SWITCH_PLAYER) {
            session.showResolver();
        } else if(action.getId() == ACTION_SWITCH_MEDIA_GROUP) {
            session.showMediaGroupSelector();
            // The step goes back after the selector is asked for, so it does not stay on top of
            // the media-group selector.
            moveToPrevFragment();
        }
    }
}
