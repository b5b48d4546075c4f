/*
 * Keeps the remote config that maps hostnames to replacement host/port lists and carries app
 * settings, and answers lookups from it. One process-wide instance from getInstance loads the last
 * saved config from SharedPreferences when it is built, and update fetches a fresh one from
 * providers and saves it. The DNS and interceptor classes call resolve and resolveWithPort for
 * each request. The other getters read string settings from the config's app map, falling back to
 * fixed defaults when there is no config or key.
 */
package org.ixritra.resolver;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.ixritra.resolver.providers.IPFSResolveProvider;
import org.ixritra.resolver.providers.ResolveProvider;
import org.ixritra.resolver.providers.StellarResolveProvider;
import org.ixritra.sdk.utils.Logger;

public class Resolver {
    private final static String TAG = "AS/Resolver";

    private final static String PREF_NAME = "dns_resolver";

    private final static String PREF_REMOTE_CONFIG_KEY = "_remote_config";

    private static Resolver instance;

    private final Context context;
    private final List<ResolveProvider> providers;

    private RemoteConfig remoteConfig;

    /**
     * The first caller's context is kept for the life of the instance. Later calls ignore their
     * argument.
     */
    public static synchronized Resolver getInstance(Context context) {
        if(instance == null) {
            instance = new Resolver(context);
        }
        return instance;
    }

    public Resolver(Context context) {
        this.context = context;

        this.providers = new ArrayList<>();
        this.providers.add(new StellarResolveProvider());
        this.providers.add(new IPFSResolveProvider());  // IPFS always last

        // Runs after providers are set up and before any lookup, so a previously saved config is
        // in effect as soon as the constructor returns.
        removeOldState();
        loadState();
    }

    /**
     * Turns any other failure, such as a runtime error in the config, into UnknownHostException so
     * OkHttp's Dns callers see the one exception type they handle.
     */
    public List<InetAddress> resolve(String host) throws UnknownHostException {
        try {
            return resolveUnsafe(host);
        }
        catch(UnknownHostException e) {
            throw e;
        }
        catch(Throwable e) {
            Logger.e(TAG, "resolve:error: " + e.getMessage(), e);
            throw new UnknownHostException();
        }
    }

    public List<InetAddress> resolveUnsafe(String host) throws UnknownHostException {
        Map<String, List<Pair<String,Integer>>> config = getResolverConfig();
        List<Pair<String,Integer>> fromCache = config != null ? config.get(host) : null;

        Logger.vv(TAG, "resolve: host=" + host + " fromCache=" + fromCache);

        List<InetAddress> result;
        // Each configured host goes through InetAddress.getByName, so an IP literal needs no query
        // and a name is resolved by the system. Ports are ignored here. A host mapped to an empty
        // list yields an empty result.
        if(fromCache != null) {
            result = new ArrayList<>();
            for (Pair<String,Integer> addr : fromCache) {
                result.add(InetAddress.getByName(addr.first));
            }
        }
        else {
            // A host not in the config falls back to a normal system lookup of the host itself.
            result = Collections.singletonList(InetAddress.getByName(host));
        }

        return result;
    }

    public List<InetSocketAddress> resolveWithPort(String host) {
        try {
            // Gives null on any error, for example a null port that fails to unbox or a port
            // outside 0 to 65535, which HostRewriter treats as "do not rewrite".
            return resolveWithPortUnsafe(host);
        }
        catch(Throwable e) {
            Logger.e(TAG, "resolveWithPort:error: " + e.getMessage(), e);
            return null;
        }
    }

    public List<InetSocketAddress> resolveWithPortUnsafe(String host) {
        Map<String, List<Pair<String,Integer>>> config = getResolverConfig();
        List<Pair<String,Integer>> fromCache = config != null ? config.get(host) : null;

        Logger.vv(TAG, "resolve: host=" + host + " fromCache=" + fromCache);

        List<InetSocketAddress> result = null;
        if(fromCache != null) {
            result = new ArrayList<>();
            for (Pair<String,Integer> addr : fromCache) {
                // createUnresolved does no DNS query. The host string is kept as given and later
                // resolved by whatever client uses it.
                result.add(InetSocketAddress.createUnresolved(addr.first, addr.second));
            }
        }
        return result;
    }

    public boolean has(String host) {
        Map<String, List<Pair<String,Integer>>> config = getResolverConfig();
        // True for any key present, even one mapped to an empty or null list.
        return config != null && config.containsKey(host);
    }

    public boolean update() {
        try {
            Logger.v(TAG, "update");
            boolean updated = false;
            // Providers are asked in list order. Each success replaces remoteConfig, so when
            // several succeed, the config from the last of them is kept.
            for(ResolveProvider provider: this.providers) {
                try {
                    this.remoteConfig = provider.getRemoteConfig();
                    updated = true;
                }
                catch(ResolveFailedException e) {
                    // Try next provider
                    Logger.v(TAG, "Provider failed. Try next one.");
                }
            }
            if(updated) {
                // Save state to preferences
                saveState();
            }
            return updated;
        }
        catch(Exception e) {
            Logger.e(TAG, "Unexpected error", e);
            return false;
        }
    }

    private SharedPreferences getPrefs() {
        return this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private void saveState() {
        if(remoteConfig != null) {
            String jsonState = remoteConfig.toJson();
            Logger.vv(TAG, "saveState: jsonState=" + jsonState);
            // apply writes to disk asynchronously, while the in-memory config is already current.
            getPrefs().edit().putString(PREF_REMOTE_CONFIG_KEY, jsonState).apply();
        }
    }

    /**
     * Deletes any value under _domains; this class reads and writes only _remote_config.
     */
    private void removeOldState() {
        SharedPreferences prefs = getPrefs();
        final String PREF_DOMAINS_KEY = "_domains";
        if(prefs.contains(PREF_DOMAINS_KEY)) {
            prefs.edit().remove(PREF_DOMAINS_KEY).apply();
        }
    }

    private void loadState() {
        try {
            String jsonState = getPrefs().getString(PREF_REMOTE_CONFIG_KEY, null);
            if(jsonState != null) {
                Logger.vv(TAG, "loadState: jsonState=" + jsonState);
                remoteConfig = RemoteConfig.fromJson(jsonState);
            }
        }
        catch(Exception e) {
            Logger.e(TAG, "Failed to load state: " + e.getMessage(), e);
        }
    }

    public String getBackendDomain() {
        return getConfig("_backend_domain");
    }

    public List<String> getLicensingEndpoints() {
        return remoteConfig != null
                ? remoteConfig.getLicensingEndpoints()
                : Collections.emptyList();
    }

    public List<String> getChallengeEndpoints() {
        return remoteConfig != null
                ? remoteConfig.getChallengeEndpoints()
                : Collections.emptyList();
    }

    public List<String> getUiUpdateEndpoints() {
        return remoteConfig != null
                ? remoteConfig.getUiUpdateEndpoints()
                : Collections.emptyList();
    }

    public List<String> getAppUpdateNotificationEndpoints() {
        return remoteConfig != null
                ? remoteConfig.getAppUpdateNotificationEndpoints()
                : Collections.emptyList();
    }

    public List<String> getAppUpdateInstallEndpoints() {
        return remoteConfig != null
                ? remoteConfig.getAppUpdateInstallEndpoints()
                : Collections.emptyList();
    }

    public List<String> getAppConfigEndpoints() {
        return remoteConfig != null
                ? remoteConfig.getAppConfigEndpoints()
                : Collections.emptyList();
    }

    public boolean useCustomResolverForWebView() {
        return "true".equals(getConfig("_webview_custom_resolver"));
    }

    public boolean shouldRequestGDPRConsentTV() {
        return "true".equals(getConfig("_gdpr_consent_tv"));
    }

    public boolean shouldRequestGDPRConsentOnStart() {
        String value = getConfig("_gdpr_consent_start");
        if(value == null) {
            return false;
        }
        return "true".equals(value);
    }

    /**
     * Falls back to 86400 seconds (one day) when the key is missing or not an integer. For
     * example, "3600" gives 3600 and "abc" gives 86400. Negative values are returned as parsed.
     */
    public int getSelfUpdateNotificationIntervalSeconds() {
        String seconds = getConfig("_suni");
        if(seconds == null) {
            return 24 * 60 * 60;
        }
        try {
            return Integer.parseInt(seconds);
        }
        catch(NumberFormatException e) {
            return 24 * 60 * 60;
        }
    }

    /**
     * Keys are tried from most to least specific. For package "p" and channel "c" they are
     * "_use_inapp_isdkp:c", "_use_inapp_isdkp" and "_use_inapp_isdk". The first key present
     * decides, and any value other than "true" gives false even where the default is true.
     */
    public boolean useInAppImaSdk(String packageName, String channel) {
        boolean defaultValue = false;
        if("org.ixritra.node".equals(packageName)) {
            defaultValue = true;
        }
        String[] keys = new String[] {
                "_use_inapp_isdk" + packageName + ":" + channel,
                "_use_inapp_isdk" + packageName,
                "_use_inapp_isdk",
        };

        for(String key: keys) {
            String value = getConfig(key);
            if(value != null) {
                return "true".equals(value);
            }
        }

        return defaultValue;
    }

    /**
     * Uses the same most-specific-first key chain as useInAppImaSdk, with a ":" after "_pwd", and
     * returns the value as stored. Without any key, the result is a fixed URL for one package name
     * and null for others.
     */
    public String webViewDomain(String packageName, String channel) {
        String defaultValue = null;
        if("org.ixritra.node.web".equals(packageName)) {
            defaultValue = "https://tv.vendor.example";
        }
        String[] keys = new String[] {
                "_pwd:" + packageName + ":" + channel,
                "_pwd:" + packageName,
                "_pwd",
        };

        for(String key: keys) {
            String value = getConfig(key);
            if(value != null) {
                return value;
            }
        }

        return defaultValue;
    }

    /**
     * Any error is logged and reported as null, so callers see the same result as for a missing
     * key.
     */
    private String getConfig(String key) {
        try {
            return getConfigUnsafe(key);
        }
        catch(Throwable e) {
            Logger.e(TAG, "getConfig:error: " + e.getMessage(), e);
        }
        return null;
    }

    private String getConfigUnsafe(String key) {
        if(remoteConfig == null) {
            return null;
        }
        Map<String, String> appConfig = remoteConfig.getAppConfig();
        if(appConfig == null) {
            return null;
        }
        return appConfig.get(key);
    }

    private Map<String, List<Pair<String,Integer>>> getResolverConfig() {
        return remoteConfig != null ? remoteConfig.getResolverConfig() : null;
    }
}
