/*
 * Builds a plain-text problem report from the user's comment and, when withDetails is set, appends
 * the source, app id, version, architecture, Android release and device model. It then opens the
 * system share chooser so the user picks the app that sends it.
 */
package org.ixritra.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.ixritra.sdk.IxriTra;

/**
 * Problem reports: the user's comment with, when asked, the app's and device's details, handed
 * to an app that sends it.
 */
public class ReportProblemFragment {
    public static void sendReport(String source, String comment, boolean withDetails) {
        Context context = IxriTra.context();
        // A null comment is treated as empty, so the report never contains the text "null".
        StringBuilder text = new StringBuilder(comment == null ? "" : comment);
        if(withDetails) {
            text.append("\n\nsource=").append(source)
                    .append(" app=").append(IxriTra.getApplicationId())
                    .append(" version=").append(IxriTra.getApplicationVersionName())
                    .append(" arch=").append(IxriTra.getArch())
                    .append(" android=").append(Build.VERSION.RELEASE)
                    .append(" device=").append(Build.MODEL);
        }
        // trim drops the two leading newlines when the comment is empty and only the details
        // follow.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Problem report")
                .putExtra(Intent.EXTRA_TEXT, text.toString().trim());
        Intent chooser = Intent.createChooser(intent, null);
        // NEW_TASK lets startActivity work from a context that is not an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
