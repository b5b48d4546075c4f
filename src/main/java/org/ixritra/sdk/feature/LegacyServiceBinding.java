/*
 * Decides once at startup whether legacy service binding is in use, and restarts the app when an
 * app install or removal changes that decision.
 */
package org.ixritra.sdk.feature;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.events.AppEvent;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.utils.android.AndroidUtils;

public class LegacyServiceBinding {
    private static boolean useLegacyBinding = false;

    private final static boolean FORCE_LEGACY_BINDING = true;

    public static void init() {
        // Cached for the process lifetime; the listener below compares fresh results against it.
        useLegacyBinding = shouldUseLegacyBinding();
        IxriTra.appEvent().subscribe(appEvent -> {
            if(AppEvent.APP_INSTALLED_OR_REMOVED.equals(appEvent.getName())) {
                // Recomputed on each install or removal event; for example, engine activation
                // flipping from false to true makes this true against the cached false, which
                // forces a restart.
                if(shouldUseLegacyBinding() != useLegacyBinding) {
                    Logger.i("AS/App", "Legacy binding changed, restart app");
                    IxriTra.restartApp();
                }
            }
        }, Logger::e);
    }

    // Legacy binding is never used in webcast mode
    public static boolean shouldUseLegacyBinding() {
        if (IxriTra.isWebcastMode()) {
            return false;
        }
        return IxriTra.isEngineActivated();
    }

    private static boolean isAppInstalled(String pkg, int minimumVersion) {
        return AndroidUtils.getAppVersionCode(IxriTra.context(), pkg) >= minimumVersion;
    }
}
