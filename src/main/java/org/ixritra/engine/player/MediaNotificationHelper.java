/*
 * Builds the media-style playback notification in one static call and leaves posting it to the
 * caller. It creates the low-importance channel on every call, then fills in the texts and cover.
 * It adds up to three actions in a fixed order: previous, play or pause, next. Each action is a
 * PendingIntent broadcast of the service's action to this app's package. Swiping the notification
 * away sends a media-button stop, and the session token links the notification to the media
 * session.
 */
package org.ixritra.engine.player;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import org.ixritra.engine.BuildConfig;
import org.ixritra.engine.R;

/**
 * The notification of the media that plays as audio: its title, artist and album, and the previous,
 * play or pause, and next actions that the session enables. The actions reach the service as its
 * playback broadcasts.
 */
public class MediaNotificationHelper {
    public static Notification createPlaybackNotification(
            Context context,
            boolean isVideo,
            String title,
            String artist,
            String album,
            Bitmap cover,
            boolean isPlaying,
            boolean pausable,
            boolean seekable,
            float rate,
            boolean ongoing,
            long enabledActions,
            MediaSessionCompat.Token token,
            PendingIntent contentIntent) {
        // Re-creating an existing channel keeps its importance and only updates its name, so
        // repeated calls do no harm.
        NotificationManagerCompat.from(context).createNotificationChannel(
                new NotificationChannelCompat.Builder(BuildConfig.SERVICE_NOTIFICATION_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(context.getString(R.string.playback_notification_channel))
                        .build());

        // setOngoing follows the caller's flag, so the caller decides whether the user can swipe
        // the notification away; the delete intent then reaches the media button receiver as a
        // stop.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, BuildConfig.SERVICE_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.baseline_play_arrow_24)
                .setContentTitle(title)
                .setContentText(artist)
                .setSubText(album)
                .setLargeIcon(cover)
                .setContentIntent(contentIntent)
                .setOngoing(ongoing)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP));

        // enabledActions is a PlaybackStateCompat action bitmask; for example,
        // ACTION_SKIP_TO_PREVIOUS | ACTION_SKIP_TO_NEXT adds both skip buttons.
        if((enabledActions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            builder.addAction(R.drawable.hud_previous, context.getString(R.string.previous), action(context, MediaSessionService.BROADCAST_PREV));
        }
        // An item that is playing but can't be paused gets neither a pause nor a play button.
        if(isPlaying && pausable) {
            builder.addAction(R.drawable.rci_pause_selector, context.getString(R.string.pause), action(context, MediaSessionService.BROADCAST_PAUSE));
        }
        else if(!isPlaying) {
            builder.addAction(R.drawable.rci_play_selector, context.getString(R.string.play), action(context, MediaSessionService.BROADCAST_PLAY));
        }
        if((enabledActions & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(R.drawable.hud_next, context.getString(R.string.next), action(context, MediaSessionService.BROADCAST_NEXT));
        }

        return builder
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(token))
                .build();
    }

    /**
     * Every action uses request code 0, but the intents differ by action, so each keeps its own
     * PendingIntent, and FLAG_UPDATE_CURRENT refreshes one that already exists. FLAG_IMMUTABLE
     * sets the mutability flag that Android 12 and later require.
     */
    private static PendingIntent action(Context context, String action) {
        return PendingIntent.getBroadcast(
                context,
                0,
                new Intent(action).setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
