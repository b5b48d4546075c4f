/*
 * Keeps the item list, the current position and the repeat and shuffle settings, and drives its
 * own LocalPlayer through them. Each load replaces the list and resets the position to -1; when
 * asked to play, it then starts at the first item. playIndex is the one place that opens an item,
 * and it marks the state as skipping until libVLC reports Playing. Player events come back through
 * onEvent, which advances at the end of an item and forwards every event to the service.
 * playIndex, a clearing stop, a Playing event and the repeat and shuffle setters publish a
 * PlaylistState snapshot.
 */
package org.ixritra.engine.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.ixritra.engine.MediaItem;
import org.ixritra.engine.PlaybackManager;
import org.ixritra.engine.helpers.M3uPlaylistParser;
import org.ixritra.engine.helpers.PlaylistIntentHelper;
import org.ixritra.engine.helpers.VideoPlayerManager;
import org.ixritra.engine.model.M3uPlaylistItem;
import org.ixritra.engine.model.M3uPlaylistTag;
import org.ixritra.engine.player.state.MediaItemState;
import org.ixritra.engine.player.state.PlaylistState;
import org.ixritra.sdk.utils.Logger;
import org.videolan.libvlc.MediaPlayer;

/**
 * The media session service's playlist: the items it plays on its local player, one after the
 * other, as video (on the video screen) or as audio. A playlist comes from an intent: the
 * "playlist" extra holds an M3U playlist, or a VIEW intent names one item or an M3U file. It is
 * kept when playback stops, unless the stop clears it, and plays again as the last playlist.
 */
public class PlaylistManager implements MediaPlayer.EventListener {
    private static final String TAG = "AS/PlaylistManager";

    private final MediaSessionService mService;
    private final LocalPlayer mPlayer;
    /**
     * Starts with an empty state, so subscribers get a value before any playlist loads.
     */
    private final BehaviorSubject<PlaylistState> mState = BehaviorSubject.createDefault(PlaylistState.empty());
    private final List<MediaItem> mItems = new ArrayList<>();
    /**
     * -1 means no current item; getCurrentItem also treats a position past the end as none.
     */
    private int mPosition = -1;
    private int mRepeatType = PlaybackStateCompat.REPEAT_MODE_NONE;
    private boolean mShuffling;
    /**
     * True from playIndex until the next Playing event, so the published state marks a switch in
     * progress.
     */
    private boolean mSkipping;
    private boolean mAudioMode;

    /**
     * The broadcast stops playback without clearing the list, reports completion and ends the
     * engine's session.
     */
    private final BroadcastReceiver mStopAllPlaybackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stop(false, true, true);
        }
    };

    public PlaylistManager(MediaSessionService service) {
        mService = service;
        mPlayer = new LocalPlayer(service, this);
        // Registered for the manager's lifetime and unregistered in onServiceDestroyed.
        LocalBroadcastManager.getInstance(service).registerReceiver(
                mStopAllPlaybackReceiver,
                new IntentFilter("org.ixritra.broadcast.stop_all_playback"));
    }

    public LocalPlayer getPlayer() {
        return mPlayer;
    }

    public Observable<PlaylistState> observeState() {
        return mState;
    }

    public void loadPlaylistFromIntent(Intent intent, boolean play, PlaybackParams params) {
        String playlist = intent.getStringExtra("playlist");
        if(playlist == null) {
            Logger.e(TAG, "loadPlaylistFromIntent: no playlist");
            return;
        }
        // An empty parse result still clears the current list in load.
        load(M3uPlaylistParser.INSTANCE.parse(playlist), play, params);
    }

    public void loadPlaybackIntent(Intent intent, boolean play, PlaybackParams params) {
        Uri uri = intent.getData();
        List<M3uPlaylistItem> items = new ArrayList<>();
        // Only the playlist MIME type is read as an M3U file. Any other type becomes a single item
        // titled with the URI's last path segment, with duration -1.
        if(TextUtils.equals(intent.getType(), PlaylistIntentHelper.PLAYLIST_MIME)) {
            try {
                items = M3uPlaylistParser.INSTANCE.parse(PlaylistIntentHelper.readPlaylist(mService, uri.toString()).playlistContent);
            }
            catch(Exception e) {
                Logger.e(TAG, "loadPlaybackIntent: cannot read the playlist", e);
                // Returning here skips load, so the previous playlist stays.
                return;
            }
        }
        else {
            items.add(new M3uPlaylistItem(uri.getLastPathSegment(), uri.toString(), -1, new ArrayList<>(), null));
        }
        load(items, play, params);
    }

    public void loadLastPlaylist(boolean play, PlaybackParams params) {
        // Nothing happens unless play is true and there are items. A position of -1, as after
        // load, starts at index 0; otherwise the current item restarts at the start offset from
        // params.
        if(play && !mItems.isEmpty()) {
            playIndex(Math.max(mPosition, 0), params.getStartFrom());
        }
    }

    private void load(List<M3uPlaylistItem> items, boolean play, PlaybackParams params) {
        mItems.clear();
        for(M3uPlaylistItem item: items) {
            String album = null;
            // When an entry has several group-title tags the last one wins; an entry without one
            // gets a null album.
            for(M3uPlaylistTag tag: item.getTags()) {
                if("group-title".equals(tag.getKey())) {
                    album = tag.getValue();
                }
            }
            // The M3U entry's duration and state are not carried into the MediaItem.
            mItems.add(new MediaItem(Uri.parse(item.getUrl()), item.getTitle(), null, album));
        }
        // Reset before loadLastPlaylist, so a load that plays starts at the first item rather than
        // the old position.
        mPosition = -1;
        loadLastPlaylist(play, params);
    }

    public void next() {
        if(mShuffling && mItems.size() > 1) {
            // An offset from 1 to size-1 never lands on the current item. With 4 items at position
            // 2, nextInt(3) gives 0 to 2, which selects 3, 0 or 1.
            playIndex((mPosition + 1 + new Random().nextInt(mItems.size() - 1)) % mItems.size());
        }
        else if(hasNext()) {
            playIndex(mPosition + 1);
        }
        else if(mRepeatType != PlaybackStateCompat.REPEAT_MODE_NONE) {
            // Any repeat mode other than NONE wraps from the last item to the first; with NONE,
            // next at the end of the list does nothing.
            playIndex(0);
        }
    }

    public void previous() {
        if(mPosition > 0) {
            playIndex(mPosition - 1);
        }
        else if(mRepeatType != PlaybackStateCompat.REPEAT_MODE_NONE) {
            // At the first item, or with no current item, repeat wraps to the last item; on an
            // empty list playIndex only logs.
            playIndex(mItems.size() - 1);
        }
    }

    public void playIndex(int position) {
        playIndex(position, 0);
    }

    private void playIndex(int position, long startFrom) {
        // Out-of-range positions, including any position on an empty list, only log, and the state
        // and player stay as they were.
        if(position < 0 || position >= mItems.size()) {
            Logger.e(TAG, "playIndex: no item at " + position);
            return;
        }
        mPosition = position;
        // Published before the player opens the item, so subscribers learn the new position first.
        mSkipping = true;
        publishState();
        mPlayer.open(mItems.get(position), startFrom);
    }

    public void play() {
        if(hasMedia()) {
            mPlayer.play();
        }
    }

    public void pause() {
        mPlayer.pause();
    }

    /**
     * A stop that clears the state forgets the playlist. stopLive also ends the engine's session.
     */
    public void stop(boolean clearState, boolean notifyComplete, boolean stopLive) {
        // The list and position survive unless clearState is set; the service is told with true
        // when the playlist remains.
        mPlayer.stop();
        // Skipped when no PlaybackManager instance exists.
        if(stopLive && PlaybackManager.getInstance() != null) {
            PlaybackManager.getInstance().stopEngineSession(false);
        }
        if(clearState) {
            mItems.clear();
            mPosition = -1;
            publishState();
        }
        if(notifyComplete) {
            mService.onPlaybackStopped(!clearState);
        }
    }

    public boolean hasMedia() {
        return getCurrentItem() != null;
    }

    public boolean hasNext() {
        return mPosition + 1 < mItems.size();
    }

    public boolean isShuffling() {
        return mShuffling;
    }

    public void setShuffling(boolean shuffling) {
        mShuffling = shuffling;
        publishState();
    }

    public int getRepeatType() {
        return mRepeatType;
    }

    public void setRepeatType(int repeatType) {
        mRepeatType = repeatType;
        publishState();
    }

    public boolean isVideo() {
        // Video is the default mode. Only switchToAudio sets audio mode and only switchToVideo
        // clears it, and neither mode reports true without a current item.
        return hasMedia() && !mAudioMode;
    }

    public boolean isAudio() {
        return hasMedia() && mAudioMode;
    }

    public void switchToAudio() {
        mAudioMode = true;
        // Detaching the views keeps the player running with sound only.
        mPlayer.detachViews();
    }

    /**
     * Opens the video screen unless it is open; an open one shows the video itself.
     */
    public void switchToVideo() {
        mAudioMode = false;
        // NEW_TASK is needed because a service has no activity task to start the screen in.
        if(VideoPlayerManager.INSTANCE.getPlayerInstance() == null) {
            mService.startActivity(new Intent(mService, VideoPlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public MediaItem getCurrentItem() {
        return mPosition >= 0 && mPosition < mItems.size() ? mItems.get(mPosition) : null;
    }

    public void onServiceDestroyed() {
        LocalBroadcastManager.getInstance(mService).unregisterReceiver(mStopAllPlaybackReceiver);
        // The player is released here, and the manager must not play anything afterwards.
        mPlayer.release();
    }

    /**
     * The next item (or the same one, when repeating one) follows the end of one; every event goes on to the service.
     */
    @Override
    public void onEvent(MediaPlayer.Event event) {
        // Playing ends the skip that playIndex began, and the state is republished.
        if(event.type == MediaPlayer.Event.Playing) {
            mSkipping = false;
            publishState();
        }
        else if(event.type == MediaPlayer.Event.EndReached) {
            // Repeat-one reopens the same position from the start. Every other case goes to next,
            // which stops at the end of the list only with NONE.
            if(mRepeatType == PlaybackStateCompat.REPEAT_MODE_ONE && hasMedia()) {
                playIndex(mPosition);
            }
            else {
                next();
            }
        }
        // Forwarded after the playlist has reacted, so on EndReached the next item has already
        // been opened.
        mService.onMediaPlayerEvent(event);
    }

    private void publishState() {
        MediaItem item = getCurrentItem();
        // The item state carries only the title; position and size let subscribers show, for
        // example, item 3 of 10 for position 2.
        mState.onNext(new PlaylistState(
                item != null ? new MediaItemState(item.getTitle()) : null,
                mPosition,
                mItems.size(),
                mRepeatType,
                mShuffling,
                mSkipping));
    }
}
