/*
 * Static helpers that ask the package manager, the resource configuration and the process list
 * about the device. hasBrowser and hasMarketApp each work out their answer once by resolving a
 * view intent and then keep it in a static Boolean for the rest of the process. isMainProcess
 * reports MAIN, SECONDARY or UNKNOWN, falling back to a scan of running processes when the process
 * name is not directly available.
 */
package org.ixritra.utils.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import java.util.List;

public class AndroidUtils {
    /**
     * Package names of market apps that count as present as soon as they are installed.
     */
    private static final String[] KNOWN_MARKETS = new String[]{
            "com.android.vending",
            "com.amazon.venezia",
            "cm.aptoidetv.pt",
    };

    /**
     * A null value means the check has not run yet, and after the first run the stored value is
     * returned.
     */
    private static Boolean hasMarketAppCached = null;
    private static Boolean hasBrowserCached = null;

    /**
     * Returns -1 when the package is not installed.
     */
    public static int getAppVersionCode(Context context, String packageName) {
        int versionCode = -1;
        PackageInfo pinfo = null;

        try {
            pinfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        if(pinfo != null) {
            versionCode = pinfo.versionCode;
        }

        return versionCode;
    }

    /**
     * Returns null when the package is not installed.
     */
    public static String getAppVersionName(Context context, String packageName) {
        String versionName = null;
        PackageInfo pinfo = null;

        try {
            pinfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        if(pinfo != null) {
            versionName = pinfo.versionName;
        }

        return versionName;
    }

    public static boolean isNightMode(Context context) {
        // Only the night bits of uiMode are compared, so other mode flags in the same field do not
        // affect the result.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public enum MainProcessState {
        MAIN, SECONDARY, UNKNOWN;
    }

    /**
     * A process whose name equals the package name is MAIN; any other name, such as one with a
     * ":suffix", is SECONDARY.
     */
    public static MainProcessState isMainProcess(Context context) {
        String process = null;
        // Application.getProcessName() exists only from API 28, so older devices always go through
        // the pid lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            process = Application.getProcessName();
        }

        // The fallback finds this process by its own pid in the list of running app processes.
        if(process == null) {
            int pid = Process.myPid();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if(manager != null) {
                List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = manager.getRunningAppProcesses();
                if(runningAppProcessInfoList != null) {
                    for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfoList) {
                        if(processInfo.pid == pid) {
                            process = processInfo.processName;
                            break;
                        }
                    }
                }
            }
        }

        if(process == null) {
            return MainProcessState.UNKNOWN;
        }

        return process.equals(context.getPackageName()) ? MainProcessState.MAIN : MainProcessState.SECONDARY;
    }

    /**
     * Returns true if a browser app can be started.
     * Framework stub packages are not counted as browsers.
     */
    public static boolean hasBrowser(Context context) {
        // A null context returns false and does not cache that answer.
        if(context == null) {
            return false;
        }
        if(hasBrowserCached != null) {
            return hasBrowserCached;
        }
        // Only the first non-null context decides the cached answer, and later calls ignore their
        // context.
        hasBrowserCached = hasBrowserInternal(context);

        return hasBrowserCached;
    }

    private static boolean hasBrowserInternal(Context context) {
        // The URL is never opened; it is only resolved to see which activity would handle a web
        // link.
        String url = "https://stackoverflow.com";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        PackageManager pm = context.getPackageManager();
        ComponentName cn = intent.resolveActivity(pm);

        if(cn == null) {
            return false;
        }

        String className = cn.getClassName();
        // A resolver that is a framework stub package is not counted as a browser.
        return !className.contains("frameworkpackagestubs");
    }

    /**
     * Returns true if a known market app is installed or a market link can be opened.
     * Framework stub packages are not counted as markets.
     */
    public static boolean hasMarketApp(Context context) {
        if(context == null) {
            return false;
        }
        if(hasMarketAppCached != null) {
            return hasMarketAppCached;
        }
        hasMarketAppCached = hasMarketAppInternal(context);

        return hasMarketAppCached;
    }

    private static boolean hasMarketAppInternal(Context context) {
        // An installed known market is enough, so the intent check is skipped.
        if(hasKnownMarketInstalled(context)) {
            return true;
        }

        // check android market API
        String url = "market://details?id=android";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        PackageManager pm = context.getPackageManager();
        ComponentName cn = intent.resolveActivity(pm);

        if(cn == null) {
            return false;
        }

        String className = cn.getClassName();
        // Both the class name and the package name are checked for the stub marker, and either one
        // rejects the handler.
        if(className != null && className.contains("frameworkpackagestubs")) {
            return false;
        }

        String packageName = cn.getPackageName();
        if(packageName != null && packageName.contains("frameworkpackagestubs")) {
            return false;
        }

        return true;
    }

    private static boolean hasKnownMarketInstalled(Context context) {
        PackageManager pm = context.getPackageManager();

        for(String marketPackage : KNOWN_MARKETS) {
            try {
                // getPackageInfo throws when the package is missing, so reaching the return means
                // the market is installed.
                pm.getPackageInfo(marketPackage, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed, try the next one
            }
        }

        return false;
    }
}
