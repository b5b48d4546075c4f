/*
 * Shows the media session service's player on a full-screen SurfaceView. onCreate registers the
 * screen with VideoPlayerManager, listens for the local close broadcast and connects a service
 * client. onConnected keeps the service and attaches the surface to the playlist's player, and
 * onDisconnected drops the service so later calls skip it. onDestroy undoes these steps in reverse
 * order, ending with the client's disconnect.
 */
package org.ixritra.engine.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.SurfaceView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.ixritra.engine.BaseActivity;
import org.ixritra.engine.helpers.VideoPlayerManager;

/**
 * The local video screen: shows the media session service's player while its playlist plays as
 * video. It closes on the close_video_player broadcast; closed while the playlist plays as video,
 * it ends playback.
 */
public class VideoPlayerActivity extends BaseActivity implements MediaSessionService.Client.Callback {
    private SurfaceView mSurfaceView;
    private MediaSessionService.Client mClient;
    private MediaSessionService mService;

    private final BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurfaceView = new SurfaceView(this);
        setContentView(mSurfaceView);
        // Recorded as the current player screen; onDestroy clears it only if it is still this one,
        // so a newer screen that replaced it stays registered.
        VideoPlayerManager.INSTANCE.setPlayerInstance(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(mCloseReceiver, new IntentFilter("org.ixritra.broadcast.close_video_player"));
        mClient = new MediaSessionService.Client(this, this);
        mClient.connect();
    }

    @Override
    public void onConnected(MediaSessionService service) {
        mService = service;
        switchToVideo();
    }

    @Override
    public void onDisconnected() {
        mService = null;
    }

    public void switchToVideo() {
        // mService is null before onConnected and after onDisconnected, and in either case nothing
        // is attached.
        if(mService != null && mService.isPlayerUsable()) {
            mService.getPlaylistManager().getPlayer().attachViews(mSurfaceView);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCloseReceiver);
        if(VideoPlayerManager.INSTANCE.getPlayerInstance() == this) {
            VideoPlayerManager.INSTANCE.setPlayerInstance(null);
        }
        // Playback is stopped only while the playlist plays as video, so audio playback keeps
        // running after this screen closes; the surface is detached before the stop.
        if(mService != null && mService.isPlayerUsable() && mService.getPlaylistManager().isVideo()) {
            mService.getPlaylistManager().getPlayer().detachViews();
            mService.stop(false, true, false);
        }
        mClient.disconnect();
        super.onDestroy();
    }
}
