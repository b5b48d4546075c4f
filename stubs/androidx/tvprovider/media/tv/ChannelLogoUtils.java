/*
 * Stand-in for androidx.tvprovider (served only from Google's own repository): the same calls over
 * the platform's android.media.tv.TvContract, which holds the home screen's channels and programs.
 */
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ChannelLogoUtils {
    private ChannelLogoUtils() {}

    /**
     * Copies the image at logoUri into the channel's logo; false when either side fails.
     */
    public static boolean storeChannelLogo(Context context, long channelId, Uri logoUri) {
        try(InputStream in = context.getContentResolver().openInputStream(logoUri);
            OutputStream out = context.getContentResolver().openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            if(in == null || out == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            int n;
            while((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        }
        catch(IOException | RuntimeException e) {
            return false;
        }
    }
}
