package org.ixritra.engine.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.SelectedPlayer;
import org.ixritra.sdk.model.PlaybackHistoryItem;

/**
 * M3U playlists that the resolver opens: reads them, keeps local ones in a file, records them in
 * the playback history and builds the intent that opens them in a player.
 */
public class PlaylistIntentHelper {
    public static final String PLAYLIST_MIME = "audio/x-mpegurl";

    public static class ReadPlaylistResult {
        public boolean isLocalFile;
        public String playlistContent;
    }

    /**
     * An intent that opens the playlist in the chosen app, or in this app for its own player.
     * Throws when nothing can open it.
     */
    public static Intent startPlaylistIntent(Context context, String playlistUri, SelectedPlayer player) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(playlistUri), PLAYLIST_MIME);
        if(player.isOurPlayer()) {
            intent.setPackage(IxriTra.getApplicationId());
        }
        else {
            String[] parts = player.getId().split("/", 2);
            if(parts.length == 2) {
                intent.setClassName(parts[0], parts[1]);
            }
            else {
                intent.setPackage(parts[0]);
            }
        }
        if(intent.resolveActivity(context.getPackageManager()) == null) {
            throw new IllegalStateException("no activity opens the playlist: player=" + player);
        }
        return intent;
    }

    /**
     * Content and file URIs are local; anything else is fetched.
     */
    public static ReadPlaylistResult readPlaylist(Context context, String uri) throws Exception {
        Uri parsed = Uri.parse(uri);
        ReadPlaylistResult result = new ReadPlaylistResult();
        result.isLocalFile = "content".equals(parsed.getScheme()) || "file".equals(parsed.getScheme());
        try(InputStream in = result.isLocalFile
                ? context.getContentResolver().openInputStream(parsed)
                : new URL(uri).openStream()) {
            result.playlistContent = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return result;
    }

    /**
     * Saves the playlist in the app's files (or its cache, for a temporary one).
     */
    public static Uri savePlaylistToFile(Context context, String content, boolean temporary) throws Exception {
        File dir = new File(temporary ? context.getCacheDir() : context.getFilesDir(), "playlists");
        dir.mkdirs();
        File file = new File(dir, UUID.randomUUID() + ".m3u");
        try(FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return Uri.fromFile(file);
    }

    public static void addPlaylistToHistory(Context context, String uri) {
        String title = Uri.parse(uri).getLastPathSegment();
        IxriTra.getPlaybackHistoryManager().add(new PlaybackHistoryItem(title != null ? title : uri, uri, System.currentTimeMillis()));
    }
}
