package org.ixritra.engine;

import android.os.Bundle;

/**
 * A fragment activity that uses the playback manager: it is a client of it while it exists, and
 * onResumeConnected runs each time it resumes with the manager connected.
 */
public abstract class PlaybackManagerFragmentActivity extends BaseFragmentActivity {
    protected PlaybackManager mPlaybackManager;
    private PlaybackManager.Client mPlaybackManagerClient;
    private boolean mResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Connected before the theme is chosen: applyTheme may ask the manager.
        mPlaybackManagerClient = new PlaybackManager.Client(this, new PlaybackManager.Client.Callback() {
            @Override
            public void onConnected(PlaybackManager playbackManager) {
                mPlaybackManager = playbackManager;
                if(mResumed) {
                    onResumeConnected();
                }
            }

            @Override
            public void onDisconnected() {
                mPlaybackManager = null;
            }
        });
        mPlaybackManagerClient.connect();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        if(mPlaybackManager != null) {
            onResumeConnected();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPlaybackManagerClient.disconnect();
    }

    public void onResumeConnected() {
    }
}
