/*
 * Publishes the app's TV channels as preview programs on a single home-screen preview channel, and
 * can also post one channel as a recommendation notification. update creates or refreshes the
 * preview channel first, then loads the programs already stored under it. It matches each eligible
 * app channel against those programs, updates or inserts rows, and deletes any programs left
 * unmatched. Poster images come either straight from a channel's art URL or from a padded poster
 * built from its icon. Building that poster needs an asynchronous Picasso load, a background
 * composition step and a PNG file cache, and the insert happens only when these finish.
 */
package org.ixritra.tvapp.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.utils.CompatUtils;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.MiscUtils;
import org.ixritra.sdk.utils.ThreadManager;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.model.TvContract;
import org.ixritra.tvapp.preferences.TvPreferences;

@SuppressWarnings("WeakerAccess")
public class RecommendationUtils {
    private static final boolean VERBOSE = false;
    private static final String TAG = "AS/RecommendationUtils";
    private static final String LAUNCHER_SCHEME = "acelaucher";
    private static final String LAUNCHER_ACTION_DEFAULT = "start";
    static final String LAUNCHER_ACTION_TUNE_CHANNEL = "tune";
    static final String LAUNCHER_PARAM_CHANNEL_ID = "channel_id";

    /**
     * Cached poster files are exposed under this root plus their file name; the cleanup loop in
     * update uses the same prefix to recognise programs whose poster file it owns and may delete.
     */
    static final String CONVERTED_IMAGES_WEB_ROOT = "http://127.0.0.1:6878/webui/converted_images/";

    // Picasso holds targets weakly, so pending targets are kept here until their load completes.
    private static final List<Target> sPendingTargets = Collections.synchronizedList(new ArrayList<Target>());

    /**
     * Builds the app-link URI for the preview channel itself; -1 selects the default action.
     */
    private static Uri createUri(String appId) {
        return createUri(appId, -1);
    }

    private static Uri createUri(String appId, long channelId) {
        Uri.Builder uri = new Uri.Builder().scheme(LAUNCHER_SCHEME).authority(appId);

        if(channelId != -1) {
            uri.appendPath(LAUNCHER_ACTION_TUNE_CHANNEL)
                .appendQueryParameter(LAUNCHER_PARAM_CHANNEL_ID, String.valueOf(channelId));
        }
        else {
            uri.appendPath(LAUNCHER_ACTION_DEFAULT);
        }
        return uri.build();
    }

    /**
     * The preview channel id is persisted in TvPreferences, with -1 meaning none has been created
     * yet. The first call inserts the channel, saves its id, asks the system to make it browsable
     * and stores the logo. Later calls only rewrite the display name and app link on the saved
     * row.
     */
    private static long createOrUpdateChannel(Context context, String appId, String channelName) {
        long channelId = TvPreferences.getRecommendationsChannelId(context);
        final Channel channel = new Channel.Builder()
                .setType(TvContractCompat.Channels.TYPE_PREVIEW)
                .setDisplayName(channelName)
                .setAppLinkIntentUri(createUri(appId))
                .build();
        if(channelId == -1) {
            Uri channelUrl = context.getContentResolver().insert(
                    TvContractCompat.Channels.CONTENT_URI, channel.toContentValues());
            channelId = ContentUris.parseId(channelUrl);

            TvPreferences.setRecommendationsChannelId(context, channelId);

            TvContractCompat.requestChannelBrowsable(context, channelId);
            ChannelLogoUtils.storeChannelLogo(context, channelId,
                    Uri.parse("android.resource://"
                            + appId + "/"
                            + R.drawable.recommendation_channel_icon));
        }
        else {
            context.getContentResolver().update(
                    TvContractCompat.buildChannelUri(channelId),
                    channel.toContentValues(), null, null);
        }

        return channelId;
    }

    /**
     * internalId is the app channel id read back from the program's internal provider id;
     * programId is the provider row id used for later update and delete calls.
     */
    private static class TvPreviewProgram {
        long internalId;
        long programId;
        String title;
        String posterArtUri;

        TvPreviewProgram(long internalId, long programId, String title, String posterArtUri) {
            this.internalId = internalId;
            this.programId = programId;
            this.title = title;
            this.posterArtUri = posterArtUri;
        }
    }

    /**
     * Column order matters because existingPrograms reads the cursor by position 0 to 3.
     */
    private static String[] TV_PROGRAMS_MAP_PROJECTION = {
            TvContractCompat.PreviewPrograms._ID,
            TvContractCompat.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID,
            TvContractCompat.PreviewPrograms.COLUMN_TITLE,
            TvContractCompat.PreviewPrograms.COLUMN_POSTER_ART_URI
    };

    /**
     * Each eligible channel gets a weight equal to its position among eligible channels, so the
     * first one gets 1. Matched programs are removed from tvProgramsMap as the loop runs, so
     * whatever remains afterwards is stale and gets deleted.
     */
    public static void update(Context context, List<org.ixritra.tvapp.model.Channel> allChannels) {
        String appId = IxriTra.getApplicationId();
        String channelName = context.getResources().getString(R.string.app_name);
        long channelId = createOrUpdateChannel(context, appId, channelName);

        List<TvPreviewProgram> tvProgramsMap = existingPrograms(context, channelId);
        if(VERBOSE)
            Log.d(TAG, "update: programs=" + tvProgramsMap.size());

        // Weight only advances for channels that pass the filters below, so skipped channels leave
        // no gaps.
        int weight = 0;
        for(org.ixritra.tvapp.model.Channel channel : allChannels) {
            if(channel.isLocked())
                continue;

            // An id of -1 would make createUri build the default launch link instead of a tune
            // link.
            if(channel.getId() == -1)
                continue;

            // Icon 3 is used as ready-made poster art; icon 1 is only used when icon 3 is empty,
            // and then it is converted into a padded poster.
            String url = channel.getIcon(1);
            String artUrl = channel.getIcon(3);
            if(TextUtils.isEmpty(url)
                && TextUtils.isEmpty(artUrl)) {
                continue;
            }

            weight += 1;

            PreviewProgram.Builder builder;
            // An existing program only has its weight refreshed; its title and poster are left as
            // they were.
            TvPreviewProgram program = removeByChannelId(tvProgramsMap, channel.getId());
            if(program != null) {
                if(VERBOSE)
                    Log.d(TAG, "update: channel found: " + program.internalId + ":" + program.programId);
                PreviewProgram updatedProgram = new PreviewProgram.Builder().setWeight(weight).build();
                int updated = context.getContentResolver().update(
                        TvContractCompat.buildPreviewProgramUri(program.programId),
                        updatedProgram.toContentValues(), null,
                        null
                );
                if(VERBOSE)
                    Log.d(TAG, "update: updated=" + updated);
                continue;
            }

            if(VERBOSE)
                Log.d(TAG, "update: channel not found: " + channel.getId() + ", name=" + channel.getDisplayName());

            builder = new PreviewProgram.Builder()
                    .setChannelId(channelId)
                    .setType(TvContractCompat.PreviewProgramColumns.TYPE_CLIP)
                    .setWeight(weight)
                    .setTitle(channel.getDisplayName())
                    .setIntentUri(createUri(appId, channel.getId()));
            // Stores the channel id as text; existingPrograms reads it back with getLong to match
            // programs to channels.
            builder.setInternalProviderId(String.valueOf(channel.getId()));

            try {
                if (!TextUtils.isEmpty(artUrl)) {
                    createRecommendation(
                            context,
                            builder,
                            Uri.parse(artUrl)
                    );
                } else {
                    /*
                     * Poster is a 220x132 image with the channel icon centered on it;
                     * converted posters are cached by the hash of the icon url.
                     */
                    String iconFileName = MiscUtils.sha1Hash(url) + ".png";
                    // A poster already converted for the same icon URL is reused without
                    // downloading it again.
                    File srcFile = new File(IxriTra.getConvertedImagesDir(true), iconFileName);
                    if (srcFile.exists()) {
                        createRecommendation(context, builder, srcFile);
                    } else {
                        // The program is inserted later, from the callback. If the load never
                        // succeeds, no row exists, so the next update tries again.
                        PicassoCallback target = new PicassoCallback(context, builder, srcFile);
                        sPendingTargets.add(target);
                        Picasso.with(context)
                                .load(Uri.parse(url))
                                .into(target);
                    }
                }
            } catch (Exception e) {
                // A failure for one channel is logged and the loop continues with the next
                // channel.
                Logger.e(TAG, "Failed to update recommendations", e);
            }

        }

        // These programs matched no eligible channel. Their converted poster file is removed
        // first, and the provider row is deleted even if removing the file throws.
        for(TvPreviewProgram program : tvProgramsMap) {
            try {
                if (!TextUtils.isEmpty(program.posterArtUri)
                        && program.posterArtUri.startsWith(CONVERTED_IMAGES_WEB_ROOT)) {
                    Uri uri = Uri.parse(program.posterArtUri);
                    String filename = uri.getLastPathSegment();
                    File file = new File(IxriTra.getConvertedImagesDir(false), filename);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
            catch(Throwable e) {
                Logger.e(TAG, "Failed to delete converted image", e);
            }

            if(VERBOSE)
                Log.e(TAG, "update: Deleting: " + program.internalId + ":" + program.programId + " " + program.title);

            context.getContentResolver().delete(
                    TvContractCompat.buildPreviewProgramUri(program.programId),
                    null, null
            );
        }
    }

    /**
     * If several programs share a channel id, the last one is returned and removed; the others
     * stay in the list and are deleted as stale by update.
     */
    private static TvPreviewProgram removeByChannelId(List<TvPreviewProgram> programs, long channelId) {
        TvPreviewProgram found = null;
        for(int i = 0; i < programs.size(); i += 1) {
            if(programs.get(i).internalId == channelId) {
                found = programs.get(i);
            }
        }
        if(found != null) {
            programs.remove(found);
            return found;
        }
        return null;
    }

    /**
     * A failed query is logged and yields an empty or partial list, and update then treats the
     * missing channels as new.
     */
    private static List<TvPreviewProgram> existingPrograms(Context context, long channelId) {
        List<TvPreviewProgram> programs = new ArrayList<>();
        Cursor cursor = null;

        try {
            if(VERBOSE) Log.d(TAG, "existingPrograms: load programs from db");
            Uri programsUri = TvContractCompat.buildPreviewProgramsUriForChannel(channelId);
            cursor = context.getContentResolver().query(programsUri, TV_PROGRAMS_MAP_PROJECTION, null, null, null);
            if (cursor != null) {
                // Column indexes follow TV_PROGRAMS_MAP_PROJECTION
                while (cursor.moveToNext()) {
                    long programId =
                            cursor.getLong(0);
                    long channelInternalId =
                            cursor.getLong(1);
                    String title =
                            cursor.getString(2);
                    String posterArtUri =
                            cursor.getString(3);

                    if(VERBOSE) Log.d(TAG, "existingPrograms: load program: " + title + ", id=" + programId);
                    programs.add(new TvPreviewProgram(channelInternalId, programId, title, posterArtUri));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "fail", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return programs;
    }

    /**
     * Points the poster at the cached file's URL under CONVERTED_IMAGES_WEB_ROOT rather than a
     * local path.
     */
    private static void createRecommendation(Context context,
                                             PreviewProgram.Builder builder,
                                             File posterFile) {
        createRecommendation(context, builder, Uri.parse(CONVERTED_IMAGES_WEB_ROOT+posterFile.getName()));
    }

    /**
     * Inserts a new preview program; the builder already carries channel, type, weight, title,
     * intent and provider id from update.
     */
    private static void createRecommendation(Context context, PreviewProgram.Builder builder, Uri posterUri) {
        builder.setPosterArtUri(posterUri);
        if(VERBOSE) Log.d(TAG, "createRecommendation: url=" + posterUri);

        context.getContentResolver().insert(
                TvContractCompat.PreviewPrograms.CONTENT_URI,
                builder.build().toContentValues()
        );
    }

    /**
     * Holds the half-built program and the cache file path until Picasso delivers the icon.
     */
    private static class PicassoCallback implements Target {
        private final Context mContext;
        private final File mOutputFile;
        private final PreviewProgram.Builder mBuilder;

        PicassoCallback(Context context, PreviewProgram.Builder builder, File outputFile) {
            mContext = context;
            mBuilder = builder;
            mOutputFile = outputFile;
        }

        /**
         * Picasso delivers this callback on the main thread, so drawing and file writing are moved
         * to a background thread.
         */
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            // Dropping the strong reference here is safe because the bitmap is already delivered.
            sPendingTargets.remove(this);
            ThreadManager.getInstance().runBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The poster is a fixed 220x132 canvas filled with the background colour.
                        Bitmap posterBitmap = Bitmap.createBitmap(220, 132, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(posterBitmap);
                        canvas.drawColor(mContext.getResources().getColor(R.color.bluegrey900));

                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        // A zero height gives ratio 0, which selects the width-fitted branch.
                        float imageRatio = height == 0 ? 0 : (float)height / (float)width;
                        float posterRatio = (float)132/(float)220;
                        int resizedWidth, resizedHeight;
                        final float POSTER_IMAGE_RATIO = 0.55f;
                        // Fits the icon to 55% of one poster side while keeping its aspect ratio.
                        // A 100x50 icon has ratio 0.5 ≤ 0.6, so width = round(121.0) = 121 and
                        // height = 50*121/100 = 60. A 50x100 icon has ratio 2, so height =
                        // round(72.6) = 73 and width = 50*73/100 = 36.
                        if(posterRatio >= imageRatio) {
                            resizedWidth = Math.round(POSTER_IMAGE_RATIO * 220);
                            resizedHeight = height * resizedWidth / width;
                        }
                        else {
                            resizedHeight = Math.round(POSTER_IMAGE_RATIO * 132);
                            resizedWidth = width * resizedHeight / height;
                        }

                        // Centres the icon; for 121x60 that gives x = 49 and y = 36.
                        int xPos = (220 - resizedWidth) / 2;
                        int yPos = (132 - resizedHeight) / 2;

                        canvas.drawBitmap(
                                resizeBitmap(bitmap, resizedWidth, resizedHeight),
                                xPos,
                                yPos,
                                new Paint(Paint.FILTER_BITMAP_FLAG)
                        );

                        // The file is written before the insert, so the poster URL never points at
                        // a missing file; the same file then serves as the cache for later
                        // updates.
                        FileOutputStream fos = new FileOutputStream(mOutputFile);
                        posterBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.close();

                        createRecommendation(mContext, mBuilder, mOutputFile);
                    } catch (IOException e) {
                        Logger.e(TAG, "Failed to create poster for recommendations", e);
                    }
                }
            });
        }

        /**
         * Nothing is inserted on failure; only the pending reference is released.
         */
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            sPendingTargets.remove(this);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }

    /**
     * Scales the source to exactly resizedWidth x resizedHeight using separate X and Y factors
     * around the target's centre.
     */
    private static Bitmap resizeBitmap(Bitmap bitmap, int resizedWidth, int resizedHeight) {
        Bitmap result = Bitmap.createBitmap(resizedWidth, resizedHeight, Bitmap.Config.ARGB_8888);
        float ratioX = resizedWidth / (float) bitmap.getWidth();
        float ratioY = resizedHeight / (float) bitmap.getHeight();
        float middleX = resizedWidth / 2.0f;
        float middleY = resizedHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(result);
        canvas.setMatrix(scaleMatrix);
        // The source is first placed centred on the target's midpoint; the matrix then scales it
        // around that point to fill the target.
        canvas.drawBitmap(
                bitmap,
                middleX - bitmap.getWidth() / 2,
                middleY - bitmap.getHeight() / 2,
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Takes a tvprovider Channel rather than the app's model Channel. The notification opens the
     * channel's URI with read permission granted to the receiving activity.
     */
    public static void recommendChannel(Context context, Channel channel, Bitmap picture) {
        // Create an intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, TvContract.buildChannelUri(channel.getId()));

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Build an PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, CompatUtils.pendingIntentFlagsImmutable(0));

        // Build a notification.
        String channelTitle = channel.getDisplayName();
        // The content text falls back to the channel's display number when the name is empty, and
        // the small icon depends on webcast mode.
        Notification notification =
                new Notification.Builder(context)
                        .setContentIntent(pendingIntent)
                        // Set notification title and body by channel information.
                        .setContentTitle(channelTitle)
                        .setContentText(TextUtils.isEmpty(channelTitle) ? channel.getDisplayNumber() : channelTitle)
                        .setContentInfo(channelTitle)
                        // This makes this notification automatically disappeared when user clicks it.
                        .setAutoCancel(true)
                        // Set largeIcon if there is one.
                        .setLargeIcon(picture)
                        .setSmallIcon(IxriTra.isWebcastMode() ? R.drawable.send_cast_logo : R.mipmap.ic_ixritra)
                        // Set notification category for DND.
                        .setCategory(Notification.CATEGORY_RECOMMENDATION)
                        .build();

        // Get the notification service and register the notification with a tag and id,
        // so the notification can be canceled later.
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The tag and id are fixed, so each call replaces the previous recommendation rather
            // than adding another.
            notificationManager.notify("ixritra_recommendation", 1, notification);
        }
    }


}
