/*
 * Holds the resolver map, which sends a hostname to a list of host/port pairs, and a string
 * app-settings map. The object is read from and written to JSON with Gson. The endpoint getters
 * pick app-config values by key prefix.
 */
package org.ixritra.resolver;

import android.util.Pair;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RemoteConfig {
    private final static String LICENSING_ENDPOINT_PREFIX = "_licd_";
    private final static String CHALLENGE_ENDPOINT_PREFIX = "_chald_";
    private final static String UI_UPDATE_ENDPOINT_PREFIX = "_ui_update_";
    private final static String APP_UPDATE_ENDPOINT_PREFIX = "_app_update_";
    private final static String APP_INSTALL_ENDPOINT_PREFIX = "_app_install_";
    private final static String APP_CONFIG_ENDPOINT_PREFIX = "_app_config_";

    private final Map<String, List<Pair<String,Integer>>> resolverConfig;
    private final Map<String, String> appConfig;

    public static RemoteConfig fromJson(String json) {
        // Gson fills the final fields reflectively, and a field absent from the JSON stays null.
        return new Gson().fromJson(json, RemoteConfig.class);
    }

    public RemoteConfig(Map<String, List<Pair<String,Integer>>> resolverConfig, Map<String, String> appConfig) {
        this.resolverConfig = resolverConfig;
        this.appConfig = appConfig;
    }

    public Map<String, String> getAppConfig() {
        return appConfig;
    }

    public Map<String, List<Pair<String,Integer>>> getResolverConfig() {
        return resolverConfig;
    }

    public List<String> getLicensingEndpoints() {
        return collectEndpoints(LICENSING_ENDPOINT_PREFIX);
    }

    public List<String> getChallengeEndpoints() {
        return collectEndpoints(CHALLENGE_ENDPOINT_PREFIX);
    }

    public List<String> getUiUpdateEndpoints() {
        return collectEndpoints(UI_UPDATE_ENDPOINT_PREFIX);
    }

    public List<String> getAppUpdateNotificationEndpoints() {
        return collectEndpoints(APP_UPDATE_ENDPOINT_PREFIX);
    }

    public List<String> getAppUpdateInstallEndpoints() {
        return collectEndpoints(APP_INSTALL_ENDPOINT_PREFIX);
    }

    public List<String> getAppConfigEndpoints() {
        return collectEndpoints(APP_CONFIG_ENDPOINT_PREFIX);
    }

    /**
     * Returns an immutable empty list when appConfig is null, otherwise a new list in the map's
     * iteration order. For example, keys "_licd_1" and "_licd_2" under prefix "_licd_" yield both
     * values, while "_chald_1" is skipped. Entries with a null key or value are ignored.
     */
    private List<String> collectEndpoints(String prefix) {
        if(appConfig == null) {
            return Collections.emptyList();
        }
        List<String> endpoints = new ArrayList<>();
        for (Map.Entry<String, String> entry : appConfig.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if(key == null || value == null) {
                continue;
            }
            if(!key.startsWith(prefix)) {
                continue;
            }
            endpoints.add(value);
        }
        return endpoints;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
