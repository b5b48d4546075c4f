package org.ixritra.engine;

import android.os.Bundle;

import io.reactivex.rxjava3.disposables.Disposable;

import org.ixritra.engine.presenters.PlaybackManagerClient;

/**
 * A fragment activity that uses the playback manager: it is a client of it while it exists, and
 * onResumeConnected runs each time it resumes with the manager connected.
 */
public abstract class PlaybackManagerFragmentActivity extends BaseFragmentActivity {
    protected PlaybackManager mPlaybackManager;
    private Disposable mConnection;
    private boolean mResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Connected before the theme is chosen: applyTheme may ask the manager.
        mConnection = PlaybackManagerClient.connect(this).subscribe(playbackManager -> {
            mPlaybackManager = playbackManager;
            if(mResumed) {
                onResumeConnected();
            }
        });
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
        mConnection.dispose();
        mPlaybackManager = null;
    }

    public void onResumeConnected() {
    }
}
