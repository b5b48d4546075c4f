/*
 * Queues a download with the platform's DownloadManager, which fetches it in the background and
 * shows a notification while it runs and after it completes.
 */
package org.ixritra.engine.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.ixritra.engine.R;
import org.ixritra.sdk.IxriTra;

public class Util {
    /**
     * Hands the download to the system's download manager: audio goes to Music, anything else to
     * Downloads.
     */
    public static void downloadFile(Context context, String url, String filename, String type, boolean showToast) {
        // Only the exact type "audio" picks Music; null or any other type goes to Downloads. The
        // file name is both the notification title and the file's name in that public folder.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(filename)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(
                        "audio".equals(type) ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_DOWNLOADS,
                        filename);
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        // The toast follows enqueue at once, so it reports the download as queued, not as
        // finished.
        if(showToast) {
            IxriTra.toast(context.getString(R.string.download) + ": " + filename);
        }
    }
}
