/*
 * Debug switches held as compile-time constants. Every boolean is false except
 * ACECAST_SYNC_M3U_PLAYLIST. Because static final primitives and strings are inlined where they
 * are read, changing a value needs a recompile of the code that uses it. Branches guarded by a
 * false constant can be dropped by the compiler.
 */
package org.ixritra.sdk.config;

public class DebugFlags {
    public final static boolean TEST_MODE = false;
    public final static boolean DEBUG_EXTERNAL_PLAYER_DENIED = false;
    public final static boolean DISABLE_ACECAST_DISCOVERY = false; // Disable searching local devices
    public final static boolean ALWAYS_ALLOW_YOUTUBE_PLUGIN = false;

    // Disable LogcatReader threads
    public final static boolean DEBUG_DISABLE_LOGCAT_READER = false;

    public final static boolean DEBUG_USE_TEST_ADMOB_ADS = false;
    public final static boolean VERBOSE_AD_LOGS = false;

    public final static boolean LOAD_APP_UI_FROM_DEV_SERVER = false;
    public final static boolean LOAD_PLAYER_UI_FROM_DEV_SERVER = false;
    public final static boolean RELOAD_UI_ON_UPDATE = false;
    public final static boolean SKIP_AUTH_UPDATE_IN_MAIN_ACTIVITY = false;
    public final static boolean SHOW_DEBUG_STREAM_SELECTOR = false;
    public final static boolean ALWAYS_UNPACK_ENGINE = false;
    public final static boolean ALLOW_NETWORK_ON_MAIN_THREAD = false;
    public final static String APP_UI_DEV_SERVER_URL = "http://192.168.1.130:8082/";
    public final static String PLAYER_UI_DEV_SERVER_URL = "http://192.168.1.130:8081/";

    public final static boolean ACECAST_SYNC_M3U_PLAYLIST = true;
    public static final boolean DEBUG_CUSTOM_COMPOSITE_DISPOSABLE = false;
    public static final boolean DEBUG_ALWAYS_LOG_VERBOSE_MESSAGES = false;
}
