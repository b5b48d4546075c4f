/*
 * Holds process-wide state behind static methods: the application context that initialize()
 * stores, four serialized Rx subjects for app, engine, readiness and setting-change events, a byte
 * cache for transport files, and lazily built manager singletons. Many methods go through
 * context(), so initialize() must run first; it also registers the settings listener that feeds
 * observePreferences(). The selected engine and the list of remote engines are kept as JSON
 * strings in the default shared preferences. Player lookups ask the package manager which
 * activities would view a loopback http address with a given MIME type.
 */
package org.ixritra.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import androidx.annotation.StringRes;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import org.ixritra.sdk.ads.AdManager;
import org.ixritra.sdk.ads.ConsentManager;
import org.ixritra.sdk.controller.FavoritesManager;
import org.ixritra.sdk.controller.PlaybackHistoryManager;
import org.ixritra.sdk.controller.api.TransportFileDescriptor;
import org.ixritra.sdk.controller.api.event.EngineEvent;
import org.ixritra.sdk.events.AppEvent;
import org.ixritra.sdk.model.MemoryCacheConfig;
import org.ixritra.sdk.preferences.CommonPreferences;
import org.ixritra.sdk.preferences.ResolverPreferences;
import org.ixritra.sdk.state.RemoteEngineState;
import org.ixritra.sdk.state.SelectedEngineState;
import org.ixritra.sdk.utils.DeviceFeatures;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.ThreadManager;
import org.ixritra.utils.android.AndroidUtils;
import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app-wide facade: the application context, the event streams, the app's identity and flags,
 * players, categories, caches, the selected engine, and the managers it hands out.
 * initialize() runs once, when the application starts.
 */
public final class IxriTra {
    private static final String TAG = "AS/IxriTra";

    /**
     * Key of the selected-engine JSON in the default preferences; a missing or unreadable value
     * reads as the local-engine default.
     */
    private static final String PREF_KEY_SELECTED_ENGINE_STATE = "selected_engine_state";
    /**
     * Written once by initialize() and read by getFirstInstallationTime.
     */
    private static final String PREF_KEY_FIRST_INSTALLATION_TIME = "first_installation_time";

    /**
     * Players known to play what the engine streams; they are offered first when installed.
     */
    private static final List<String> KNOWN_PLAYERS = Arrays.asList(
            "org.videolan.vlc",
            "com.mxtech.videoplayer.ad",
            "com.mxtech.videoplayer.pro");

    /**
     * The playlist categories: ids the engine stores, with the names shown.
     */
    private static final String[][] CATEGORIES = {
            {"informational", "Informational"},
            {"entertaining", "Entertaining"},
            {"educational", "Educational"},
            {"movies", "Movies"},
            {"documentaries", "Documentaries"},
            {"sport", "Sport"},
            {"fashion", "Fashion"},
            {"music", "Music"},
            {"regional", "Regional"},
            {"ethnic", "Ethnic"},
            {"religion", "Religion"},
            {"teleshop", "Teleshop"},
            {"erotic_18_plus", "Erotic 18+"},
            {"other_18_plus", "Other 18+"},
            {"cyber_games", "Cyber games"},
            {"amateur", "Amateur"},
            {"webcam", "Webcam"},
            {"kids", "Kids"},
            {"series", "Series"},
    };

    /**
     * Always the application context, so holding it in a static field keeps no activity alive; it
     * is null until initialize() runs.
     */
    private static Context sContext;

    /**
     * toSerialized lets publishers on different threads call onNext concurrently while subscribers
     * still get events one at a time. A PublishSubject keeps nothing, so a subscriber sees only
     * the events published after it subscribed.
     */
    private static final Subject<AppEvent> sAppEvents = PublishSubject.<AppEvent>create().toSerialized();
    private static final Subject<EngineEvent> sEngineEvents = PublishSubject.<EngineEvent>create().toSerialized();
    /**
     * A BehaviorSubject holding false until the first publish, so each new subscriber gets the
     * latest value at once.
     */
    private static final Subject<Boolean> sEngineReady = BehaviorSubject.createDefault(false).toSerialized();
    private static final Subject<AppEvent> sPreferences = PublishSubject.<AppEvent>create().toSerialized();
    // SharedPreferences keeps its listeners weakly, so this one is held here.
    private static final SharedPreferences.OnSharedPreferenceChangeListener sPreferenceListener =
            (prefs, key) -> {
                // A null key, which Android gives when a preferences file is cleared, produces no
                // event.
                if(key != null) {
                    sPreferences.onNext(AppEvent.create(key));
                }
            };

    /**
     * A synchronized map, so put and get may run on different threads. Nothing in this class
     * removes entries, so they last for the life of the process.
     */
    private static final Map<String, byte[]> sTransportFileCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * Each manager is built on first request by the synchronized getters below and is null until
     * then.
     */
    private static FavoritesManager sFavoritesManager;
    private static PlaybackHistoryManager sPlaybackHistoryManager;
    private static AdManager sAdManager;
    private static ConsentManager sConsentManager;

    private IxriTra() {}

    /**
     * Keeps only the application context. The one listener is registered on both the default
     * preferences and the "resolver" file, so observePreferences() reports changes to either. The
     * first-install time is written only if absent, so repeat calls and restarts keep the first
     * value.
     */
    public static synchronized void initialize(Context context) {
        sContext = context.getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(sContext).registerOnSharedPreferenceChangeListener(sPreferenceListener);
        sContext.getSharedPreferences("resolver", 0).registerOnSharedPreferenceChangeListener(sPreferenceListener);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sContext);
        if(!prefs.contains(PREF_KEY_FIRST_INSTALLATION_TIME)) {
            prefs.edit().putLong(PREF_KEY_FIRST_INSTALLATION_TIME, System.currentTimeMillis()).apply();
        }
    }

    public static Context context() {
        // Every context-based call fails fast with this exception until initialize() has run.
        if(sContext == null) {
            throw new IllegalStateException("IxriTra.initialize() has not run");
        }
        return sContext;
    }

    // Events

    public static Observable<AppEvent> appEvent() {
        return sAppEvents;
    }

    public static void publishAppEvent(AppEvent event) {
        sAppEvents.onNext(event);
    }

    /**
     * Engine events, many from the engine's WebSocket thread, reach their subscribers (the channel
     * data, the player, setup steps) on the main thread.
     */
    public static Observable<EngineEvent> engineEvent() {
        // publishEngineEvent does not switch threads itself; the hop to the main thread is added
        // here, on the subscribing side.
        return sEngineEvents.observeOn(AndroidSchedulers.mainThread());
    }

    public static void publishEngineEvent(EngineEvent event) {
        sEngineEvents.onNext(event);
    }

    /**
     * Emits the engine's readiness, starting with the current value.
     */
    public static Observable<Boolean> engineReady() {
        // distinctUntilChanged drops repeated values, so publishing true twice in a row emits only
        // once to each subscriber.
        return sEngineReady.distinctUntilChanged();
    }

    public static void publishEngineReady(boolean ready) {
        sEngineReady.onNext(ready);
    }

    /**
     * Each changed setting, as an event named after its key.
     */
    public static Observable<AppEvent> observePreferences() {
        // Fed only by sPreferenceListener, for keys of both registered preference files.
        return sPreferences;
    }

    // Identity and flags

    public static String getApplicationId() {
        return context().getPackageName();
    }

    public static int getApplicationVersionCode() {
        return AndroidUtils.getAppVersionCode(context(), getApplicationId());
    }

    /**
     * @param withArch also names the build's architecture, as "code-arch"
     */
    public static String getApplicationVersionCode(boolean withArch) {
        // With the flag, the code and the first ABI are joined, e.g. 123 and arm64-v8a give
        // "123-arm64-v8a"; without it the result is just "123".
        return withArch ? getApplicationVersionCode() + "-" + getArch() : String.valueOf(getApplicationVersionCode());
    }

    public static String getApplicationVersionName() {
        return AndroidUtils.getAppVersionName(context(), getApplicationId());
    }

    public static long getFirstInstallationTime() {
        // Returns 0 if the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(context()).getLong(PREF_KEY_FIRST_INSTALLATION_TIME, 0);
    }

    public static String getArch() {
        // SUPPORTED_ABIS lists the device's most preferred ABI first; an empty array gives
        // "unknown".
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "unknown";
    }

    public static String getUserAgentSuffix() {
        // For example, version name 1.2.3 gives "IxriTra/1.2.3".
        return "IxriTra/" + getApplicationVersionName();
    }

    /**
     * A string from the application's manifest meta-data, or null.
     */
    public static String getStringAppMetadata(String key) {
        try {
            ApplicationInfo info = context().getPackageManager().getApplicationInfo(getApplicationId(), PackageManager.GET_META_DATA);
            // Returns null when the application has no meta-data bundle at all, or has no string
            // under the key.
            return info.metaData == null ? null : info.metaData.getString(key);
        }
        catch(PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String makeShortAppId(String appId) {
        // Strips the shared package prefix, so "org.ixritra.foo" becomes "foo"; any other id comes
        // back unchanged.
        return appId.startsWith("org.ixritra.") ? appId.substring("org.ixritra.".length()) : appId;
    }

    public static boolean isIxriTraApp(String packageName) {
        return packageName != null && packageName.startsWith("org.ixritra.");
    }

    /**
     * The base app ships without the engine: it uses an installed or a remote one.
     */
    public static boolean isBaseApp() {
        // Compared against build flavor constants, so the answer is fixed for each build.
        return "base".equals(org.ixritra.engine.BuildConfig.FLAVOR_arch);
    }

    /**
     * Webcast builds send content to other screens instead of playing it here.
     */
    public static boolean isWebcastMode() {
        return "webcast".equals(org.ixritra.engine.BuildConfig.FLAVOR_distribution);
    }

    /**
     * Premium is offered in this app; whether an account has it is the account's auth level.
     */
    public static boolean isPremiumEnabled() {
        return true;
    }

    /**
     * An engine is there to use: a remote one is selected, or the engine's service is installed.
     */
    public static boolean isEngineActivated() {
        // A selected remote engine counts without any package-manager check.
        if(useRemoteEngine()) {
            return true;
        }
        // An implicit lookup by action, so a service declared for ACTION_ENGINE_SERVICE by any
        // installed package counts.
        Intent intent = new Intent(ACTION_ENGINE_SERVICE);
        return !context().getPackageManager().queryIntentServices(intent, 0).isEmpty();
    }

    /**
     * The action the engine's service answers to.
     */
    public static final String ACTION_ENGINE_SERVICE = "org.ixritra.engine.service.ENGINE";

    /**
     * This flag and the flags for consent and web view are decided by isAndroidTv alone and are
     * false on a TV; the server default flag is true only on a TV.
     */
    public static boolean isChromecastEnabled() {
        return !isAndroidTv();
    }

    public static boolean shouldStartAceCastServerByDefault() {
        return isAndroidTv();
    }

    public static boolean shouldRequestGDPRConsent() {
        return !isAndroidTv();
    }

    public static boolean shouldProxyIntent(String packageName) {
        // No package is proxied: every name gets false.
        return false;
    }

    public static boolean isUsingWebView() {
        return !isAndroidTv();
    }

    public static boolean isAndroidTv() {
        return DeviceFeatures.with(context()).isAndroidTv();
    }

    public static boolean hasTouchScreen() {
        return context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    public static boolean hasBrowser() {
        return AndroidUtils.hasBrowser(context());
    }

    public static boolean hasMarketApp() {
        return AndroidUtils.hasMarketApp(context());
    }

    public static boolean canInstallPackages() {
        // Before Android 8.0 there is no per-app install permission to check, so true is returned;
        // from 8.0 on the result is whether the user has allowed this app to install packages.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context().getPackageManager().canRequestPackageInstalls();
    }

    // Language

    public static String getCurrentLanguage() {
        return CommonPreferences.getCurrentLanguage(context());
    }

    public static String getISO3Language() {
        // For example, "en" gives "eng"; Locale throws MissingResourceException when no
        // three-letter code exists.
        return new Locale(getCurrentLanguage()).getISO3Language();
    }

    public static void setLanguage(String code) {
        // apply() writes the file asynchronously but updates memory at once. The registered
        // preference listener also emits an event named after the key, alongside the
        // LANGUAGE_CHANGED event below.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(CommonPreferences.PREF_KEY_LANGUAGE, code).apply();
        publishAppEvent(AppEvent.create(AppEvent.LANGUAGE_CHANGED));
    }

    // Players

    private static List<ResolveInfo> queryPlayers(String mime, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Only activities that would view a loopback http URL with this MIME type match.
        intent.setDataAndType(Uri.parse("http://127.0.0.1/content"), mime);
        if(packageName != null) {
            // setPackage narrows the match to one app, so the list is empty when that app can't
            // view the type.
            intent.setPackage(packageName);
        }
        return context().getPackageManager().queryIntentActivities(intent, 0);
    }

    private static List<ResolveInfo> known(List<ResolveInfo> installed) {
        List<ResolveInfo> result = new ArrayList<>();
        for(ResolveInfo info: installed) {
            // Keeps the package manager's order, and only apps in KNOWN_PLAYERS pass.
            if(KNOWN_PLAYERS.contains(info.activityInfo.packageName)) {
                result.add(info);
            }
        }
        return result;
    }

    public static List<ResolveInfo> getInstalledPlayers() {
        return queryPlayers("video/*", null);
    }

    public static List<ResolveInfo> getKnownPlayers() {
        return known(getInstalledPlayers());
    }

    public static List<ResolveInfo> getInstalledPlaylistPlayers() {
        // audio/x-mpegurl is the M3U playlist type, so only apps that open playlists match.
        return queryPlayers("audio/x-mpegurl", null);
    }

    public static List<ResolveInfo> getKnownPlaylistPlayers() {
        return known(getInstalledPlaylistPlayers());
    }

    public static List<ResolveInfo> getSpecificPlayer(String packageName) {
        return queryPlayers("video/*", packageName);
    }

    /**
     * The given internal players, then every installed player app.
     */
    public static List<SelectedPlayer> getAvailablePlayers(List<SelectedPlayer> internalPlayers) {
        // A copy, so the caller's list is left unchanged and the internal players stay first.
        List<SelectedPlayer> players = new ArrayList<>(internalPlayers);
        for(ResolveInfo info: getInstalledPlayers()) {
            // The family's own apps are left out, so those players come only from internalPlayers.
            if(!isIxriTraApp(info.activityInfo.packageName)) {
                players.add(SelectedPlayer.fromResolveInfo(context(), info));
            }
        }
        return players;
    }

    public static void setLastSelectedPlayer(SelectedPlayer player) {
        ResolverPreferences.saveSelectedPlayer(context(), player, true);
    }

    public static List<AppInfo> getInstalledApps() {
        List<AppInfo> apps = new ArrayList<>();
        for(PackageInfo info: context().getPackageManager().getInstalledPackages(0)) {
            // Only each app's package name is kept.
            apps.add(new AppInfo(info.packageName));
        }
        return apps;
    }

    // Categories

    public static String[] getCategoryIds() {
        // Ids and names follow the table's order, so index i of getCategoryIds matches index i of
        // getCategoryNames.
        String[] ids = new String[CATEGORIES.length];
        for(int i = 0; i < ids.length; i++) {
            ids[i] = CATEGORIES[i][0];
        }
        return ids;
    }

    public static String[] getCategoryNames() {
        String[] names = new String[CATEGORIES.length];
        for(int i = 0; i < names.length; i++) {
            names[i] = CATEGORIES[i][1];
        }
        return names;
    }

    /**
     * The name shown for a category id; an unknown id is shown as it is.
     */
    public static String getCategoryName(String id) {
        // A fresh map is built on each call; a null id also gets null from the map, and so null
        // comes back.
        String name = getCategoryMap().get(id);
        return name != null ? name : id;
    }

    public static Map<String, String> getCategoryMap() {
        // LinkedHashMap keeps the table's order, and each call returns a new map that callers may
        // change.
        Map<String, String> map = new LinkedHashMap<>();
        for(String[] category: CATEGORIES) {
            map.put(category[0], category[1]);
        }
        return map;
    }

    public static List<Pair<String, String>> getCategoryList() {
        List<Pair<String, String>> list = new ArrayList<>();
        for(String[] category: CATEGORIES) {
            list.add(new Pair<>(category[0], category[1]));
        }
        return list;
    }

    // Cache and files

    public static File getExternalFilesDir(String name, boolean create) {
        // getExternalFilesDir(null) gives null when external storage is not available, and the
        // internal files directory is used in that case.
        File base = context().getExternalFilesDir(null);
        File dir = new File(base != null ? base : context().getFilesDir(), name);
        // A failed mkdirs is only logged, so the returned File may name a directory that doesn't
        // exist.
        if(create && !dir.exists() && !dir.mkdirs()) {
            Logger.e(TAG, "getExternalFilesDir: failed to create " + dir);
        }
        return dir;
    }

    public static File getConvertedImagesDir(boolean create) {
        File dir = new File(context().getCacheDir(), "converted-images");
        if(create && !dir.exists() && !dir.mkdirs()) {
            Logger.e(TAG, "getConvertedImagesDir: failed to create " + dir);
        }
        return dir;
    }

    /**
     * Internal storage first, then each external storage the device has.
     */
    public static List<CacheDirLocation> getCacheDirLocations() {
        List<CacheDirLocation> locations = new ArrayList<>();
        locations.add(new CacheDirLocation("Internal", context().getCacheDir().getAbsolutePath()));
        // Entries for volumes not available now are null and skipped, so the list may hold only
        // the Internal entry.
        for(File dir: context().getExternalCacheDirs()) {
            if(dir != null) {
                locations.add(new CacheDirLocation("External", dir.getAbsolutePath()));
            }
        }
        return locations;
    }

    /**
     * The engine's memory cache may take from 64 MB up to a quarter of the device's memory.
     */
    public static MemoryCacheConfig getMemoryCacheConfig(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // Bytes become whole megabytes. A 3072 MB device gets a maximum of 768; a 200 MB total
        // gives 50, which is raised to the 64 floor.
        long totalMb = info.totalMem / (1024 * 1024);
        long availMb = info.availMem / (1024 * 1024);
        int maxSize = (int) Math.max(64, totalMb / 4);
        return new MemoryCacheConfig(false, 64, maxSize, totalMb, availMb);
    }

    public static void putTransportFileToCache(String descriptorString, byte[] data) {
        // Null data is not stored, so a null from getTransportFileFromCache always means there is
        // no entry; putting the same descriptor string again replaces the earlier bytes.
        if(data != null) {
            sTransportFileCache.put(descriptorString, data);
        }
    }

    public static byte[] getTransportFileFromCache(String descriptorString) {
        return sTransportFileCache.get(descriptorString);
    }

    // Engine selection

    public static SelectedEngineState getSelectedEngineState() {
        String json = PreferenceManager.getDefaultSharedPreferences(context()).getString(PREF_KEY_SELECTED_ENGINE_STATE, null);
        if(json != null) {
            try {
                org.json.JSONObject root = new org.json.JSONObject(json);
                org.json.JSONObject remote = root.optJSONObject("remoteState");
                // getBoolean throws for a missing key, so an object without hasLocal or useRemote
                // also falls back to the default below; remoteState is optional.
                return new SelectedEngineState(root.getBoolean("hasLocal"), root.getBoolean("useRemote"),
                        remote == null ? null : RemoteEngineState.Companion.fromJson(remote.toString()));
            }
            catch(org.json.JSONException e) {
                Logger.e(TAG, "getSelectedEngineState: bad value", e);
            }
        }
        // Default: a local engine exists, remote is not used, and no remote is selected.
        return new SelectedEngineState(true, false, null);
    }

    /**
     * A remote engine that is selected also joins the list of known remote engines.
     */
    public static void setSelectedEngineState(SelectedEngineState state) {
        try {
            org.json.JSONObject root = new org.json.JSONObject();
            root.put("hasLocal", state.getHasLocal());
            root.put("useRemote", state.getUseRemote());
            // Only a selected remote joins the list, compared by equals, so selecting it again
            // adds no duplicate.
            if(state.getRemoteState() != null) {
                root.put("remoteState", new org.json.JSONObject(state.getRemoteState().toJson()));
                List<RemoteEngineState> list = CommonPreferences.getRemoteEngineList(context());
                if(!list.contains(state.getRemoteState())) {
                    list.add(state.getRemoteState());
                    saveRemoteEngineList(list);
                }
            }
            PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(PREF_KEY_SELECTED_ENGINE_STATE, root.toString()).apply();
        }
        catch(org.json.JSONException e) {
            // A JSON error is rethrown unchecked, and the selection is not saved.
            throw new IllegalStateException(e);
        }
    }

    public static void removeRemoteServer(RemoteEngineState remote) {
        List<RemoteEngineState> list = CommonPreferences.getRemoteEngineList(context());
        // Removal uses equals; if the remote is absent the list stays as it is but is still
        // rewritten.
        list.remove(remote);
        saveRemoteEngineList(list);
        SelectedEngineState state = getSelectedEngineState();
        // equals is called on the removed remote, so a selection with a null remote simply doesn't
        // match; removing the selected remote falls back to the local default.
        if(remote.equals(state.getRemoteState())) {
            setSelectedEngineState(new SelectedEngineState(true, false, null));
        }
    }

    private static void saveRemoteEngineList(List<RemoteEngineState> list) {
        // The whole list is written as one JSON array string, replacing the stored one.
        JSONArray items = new JSONArray();
        for(RemoteEngineState item: list) {
            try {
                items.put(new org.json.JSONObject(item.toJson()));
            }
            catch(org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(CommonPreferences.PREF_KEY_REMOTE_ENGINE_LIST, items.toString()).apply();
    }

    public static boolean useRemoteEngine() {
        // Reads and parses the stored JSON on every call.
        return getSelectedEngineState().getUseRemote();
    }

    public static boolean useLocalEngine() {
        SelectedEngineState state = getSelectedEngineState();
        // True only when a local engine exists and remote is not selected, so both this and
        // useRemoteEngine can be false.
        return state.getHasLocal() && !state.getUseRemote();
    }

    // Managers

    public static synchronized FavoritesManager getFavoritesManager() {
        // Synchronized lazy creation gives one instance per process, built with the application
        // context.
        if(sFavoritesManager == null) {
            sFavoritesManager = new FavoritesManager(context());
        }
        return sFavoritesManager;
    }

    public static synchronized PlaybackHistoryManager getPlaybackHistoryManager() {
        if(sPlaybackHistoryManager == null) {
            sPlaybackHistoryManager = new PlaybackHistoryManager(context());
        }
        return sPlaybackHistoryManager;
    }

    public static synchronized AdManager getAdManager() {
        if(sAdManager == null) {
            sAdManager = new AdManager();
        }
        return sAdManager;
    }

    public static synchronized ConsentManager getConsentManager() {
        if(sConsentManager == null) {
            // Built on the shared AdManager, which is created first if needed.
            sConsentManager = new ConsentManager(getAdManager());
        }
        return sConsentManager;
    }

    // UI

    public static void toast(@StringRes int resId) {
        toast(context().getString(resId));
    }

    /**
     * May be called from any thread.
     */
    public static void toast(final String message) {
        // ThreadManager runs the toast on the main thread, which Toast needs for its looper; the
        // application context lets it show with no activity.
        ThreadManager.getInstance().runOnMainThread(() -> Toast.makeText(context(), message, Toast.LENGTH_SHORT).show());
    }

    public static void openWebViewActivity(Context context, String url) {
        // A plain ACTION_VIEW intent, so the URL opens in whichever app handles it; NEW_TASK is
        // needed when the context is not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openReportProblemActivity(Context context) {
        openReportProblemActivity(context, true);
    }

    /**
     * Lets the user send a problem report, with the app's and device's details.
     */
    public static void openReportProblemActivity(Context context, boolean withDetails) {
        org.ixritra.engine.ReportProblemFragment.sendReport("app", "", withDetails);
    }

    public static void restartApp() {
        // Without a launch intent for this package, nothing happens.
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(getApplicationId());
        if(intent != null) {
            // CLEAR_TASK together with NEW_TASK ends the current task's activities before the
            // launch activity starts fresh.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context().startActivity(intent);
        }
    }

    public static void stopApp() {
        Logger.i(TAG, "stopApp");
        // Kills this process at once, so no lifecycle callbacks or later code run.
        Process.killProcess(Process.myPid());
    }

    /**
     * Opens content in the engine's resolver, which asks which player to use.
     */
    public static class Resolver {
        public static class IntentBuilder {
            private final Intent mIntent;

            public IntentBuilder(TransportFileDescriptor descriptor, String transportType, String infohash, int isLive,
                                 String mime, int flags, Bundle params, boolean allowDownloading) {
                mIntent = new Intent();
                // An explicit target by class name inside this app's package, so only the resolver
                // activity receives the intent.
                mIntent.setClassName(context(), "org.ixritra.engine.ResolverActivity");
                if(descriptor != null) {
                    // The descriptor travels as JSON, and without one the extra is absent.
                    mIntent.putExtra("org.ixritra.EXTRA_TRANSPORT_DESCRIPTOR", descriptor.toJson());
                }
                mIntent.putExtra("org.ixritra.EXTRA_TRANSPORT_TYPE", transportType);
                mIntent.putExtra("org.ixritra.EXTRA_INFOHASH", infohash);
                mIntent.putExtra("org.ixritra.EXTRA_IS_LIVE", isLive);
                mIntent.putExtra("org.ixritra.EXTRA_MIME", TextUtils.isEmpty(mime) ? "video/*" : mime);
                mIntent.putExtra("org.ixritra.EXTRA_FLAGS", flags);
                mIntent.putExtra("org.ixritra.EXTRA_PARAMS", params);
                mIntent.putExtra("org.ixritra.EXTRA_ALLOW_DOWNLOADING", allowDownloading);
            }

            public IntentBuilder showIxriTraPlayer(boolean show) {
                mIntent.putExtra("org.ixritra.EXTRA_SHOW_IXRITRA_PLAYER", show);
                return this;
            }

            /**
             * Returns the builder's own intent, not a copy, so later builder calls still change
             * it.
             */
            public Intent build() {
                return mIntent;
            }
        }
    }
}
