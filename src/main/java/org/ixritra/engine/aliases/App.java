package org.ixritra.engine.aliases;

import org.ixritra.sdk.utils.Logger;

/**
 * Short names for the app log, used by the player.
 */
public class App {
    public static void v(String tag, String message) {
        Logger.v(tag, message);
    }

    public static void vv(String tag, String message) {
        Logger.vv(tag, message);
    }
}
