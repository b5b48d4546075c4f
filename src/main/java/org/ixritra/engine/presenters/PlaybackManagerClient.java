package org.ixritra.engine.presenters;

import android.content.Context;

import io.reactivex.rxjava3.core.Observable;

import org.ixritra.engine.PlaybackManager;

/**
 * The playback manager as an Observable: it emits the manager once connected, and disconnects
 * when the subscription is disposed.
 */
public class PlaybackManagerClient {
    public static Observable<PlaybackManager> connect(Context context) {
        return Observable.create(emitter -> {
            PlaybackManager.Client client = new PlaybackManager.Client(context, new PlaybackManager.Client.Callback() {
                @Override
                public void onConnected(PlaybackManager playbackManager) {
                    emitter.onNext(playbackManager);
                }

                @Override
                public void onDisconnected() {
                }
            });
            emitter.setCancellable(client::disconnect);
            client.connect();
        });
    }
}
