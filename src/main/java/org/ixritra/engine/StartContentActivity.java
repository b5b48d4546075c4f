/*
 * Takes a transport descriptor and a chosen player from its intent, or asks the resolver for a
 * player first. Once the activity is resumed with the playback manager connected, it starts the
 * engine once and asks it for the content's media files. It then opens an engine session for the
 * first file and launches the player with the session's URL. Every failure path logs, shows a
 * toast and finishes the activity. A live session without premium is stopped and treated as a
 * failure.
 */
package org.ixritra.engine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.ixritra.engine.helpers.IntentHelper;
import org.ixritra.sdk.EngineSession;
import org.ixritra.sdk.EngineSessionStartListener;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.PlaybackData;
import org.ixritra.sdk.SelectedPlayer;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.TransportFileDescriptor;
import org.ixritra.sdk.controller.api.response.MediaFilesResponse;
import org.ixritra.sdk.utils.Logger;

/**
 * Plays content in the player that the user chose (org.ixritra.action.start_content, with the
 * content's descriptor and the player, or with no player: then the resolver asks for one): the
 * engine starts a session, and the player's app opens the session's URL. Another app's player
 * plays live content only for premium users.
 */
public class StartContentActivity extends PlaybackManagerFragmentActivity implements IxriTraManagerImpl.Callback {
    private static final String TAG = "AS/StartContent";
    private static final int REQUEST_PLAYER = 1;

    private TransportFileDescriptor mDescriptor;
    private SelectedPlayer mPlayer;
    /**
     * onResumeConnected runs on every resume, so this flag keeps the engine from being started
     * more than once.
     */
    private boolean mStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super starts connecting to the playback manager first; nothing starts until mPlayer is
        // set, whichever comes first.
        super.onCreate(savedInstanceState);
        mDescriptor = TransportFileDescriptor.fromJson(getIntent().getStringExtra("org.ixritra.EXTRA_TRANSPORT_DESCRIPTOR"));
        if(getIntent().hasExtra("org.ixritra.EXTRA_SELECTED_PLAYER")) {
            mPlayer = SelectedPlayer.fromIntentExtra(getIntent());
        }
        else {
            // With no player in the intent, the resolver is opened with the original extras copied
            // onto its intent; its answer arrives in onActivityResult.
            Intent chooser = new IxriTra.Resolver.IntentBuilder(mDescriptor, null, mDescriptor.getInfohash(), -1, null, 0, null, true).build();
            startActivityForResult(chooser.putExtras(getIntent()), REQUEST_PLAYER);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, including the user backing out, ends the activity. Because
        // onActivityResult runs before onResume, the next onResumeConnected already sees mPlayer.
        if(resultCode == RESULT_OK) {
            mPlayer = SelectedPlayer.fromIntentExtra(data);
        }
        else {
            finish();
        }
    }

    @Override
    public void onResumeConnected() {
        // mPlayer is null while the resolver is open, so nothing starts until a player has been
        // chosen.
        if(!mStarted && mPlayer != null) {
            mStarted = true;
            mPlaybackManager.addCallback(this);
            mPlaybackManager.startEngine();
        }
    }

    @Override
    public void onEngineConnected(EngineApi engineApi) {
        // The callback is removed on the first connection, so later engine events cannot start a
        // second media-file lookup.
        mPlaybackManager.removeCallback(this);
        engineApi.getMediaFiles(mDescriptor, new Callback<MediaFilesResponse>() {
            @Override
            public void onSuccess(MediaFilesResponse result) {
                // Only the first media file is played, and an empty list is treated as a failure.
                if(result.files.length == 0) {
                    fail("No media files");
                }
                else {
                    startSession(result.files[0]);
                }
            }

            @Override
            public void onError(String error) {
                fail(error);
            }
        });
    }

    private void startSession(MediaFilesResponse.MediaFile mediaFile) {
        PlaybackData data = new PlaybackData(mDescriptor, mediaFile);
        // The playback manager chooses the output format from the file's type and mime and the
        // descriptor's transport type.
        data.outputFormat = mPlaybackManager.getOutputFormatForContent(mediaFile.type, mediaFile.mime, mDescriptor.getTransportType(), false, false);
        data.setSelectedPlayer(mPlayer);
        mPlaybackManager.initEngineSession(data, new EngineSessionStartListener() {
            @Override
            public void onSuccess(EngineSession session) {
                // A nonzero isLive without premium stops the session that was just opened, so it
                // does not stay open after the activity finishes.
                if(session.isLive != 0 && !IxriTraEngineBaseApplication.hasPremium()) {
                    mPlaybackManager.stopEngineSession(false);
                    fail(getString(R.string.premium_feature_need_premium));
                    return;
                }
                // The player id is split at its first slash: "pkg/cls" gives package pkg and class
                // cls. An id with no slash gives only a package and a null class.
                String[] parts = mPlayer.getId().split("/", 2);
                IntentHelper.startActivity(StartContentActivity.this, parts[0], parts.length == 2 ? parts[1] : null,
                        Uri.parse(session.playbackUrl), mediaFile.mime);
                finish();
            }

            @Override
            public void onError(String error) {
                fail(error);
            }
        });
    }

    private void fail(String error) {
        Logger.e(TAG, "start content: " + error);
        IxriTra.toast(error);
        finish();
    }

    @Override
    public void onEngineFailed() {
        // The callback is removed here too, so a later connection cannot resume the flow after the
        // activity has finished.
        mPlaybackManager.removeCallback(this);
        fail("Engine is not running");
    }

    @Override
    public void onEngineUnpacking() {
    }

    @Override
    public void onEngineStarting() {
    }

    @Override
    public void onEngineStopped() {
    }
}
