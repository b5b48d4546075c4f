/*
 * Builds settings descriptions and checks values typed in for them. Each getter returns a newly
 * built HashMap, or a list of them, with the keys "name", "type" ("bool", "int", "string" or
 * "list") and "title" (a string resource id), plus an optional "defaultValue". List settings take
 * their choices in one of two ways: as array resource ids under "entries" and "entryValues", or
 * with those keys set to 0 and inline String arrays under "entriesList" and "entryValuesList".
 * Some getters read live data from IxriTra when called, so their maps can differ between calls.
 * validateSetting checks numeric values for certain keys through validateLong and returns either
 * the new value or the old one.
 */
package org.ixritra.sdk;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Access to the IxriTraEngine and player settings.
 * Use {@link #validateSetting(String, CharSequence, CharSequence)} to
 * validate settings if needed.
 */
public class IxriTraSettings {
    /**
     * Builds the UI language list from the locale_entries and locale_values string arrays of the
     * given context's resources. Because the choices are loaded here as inline arrays, "entries"
     * and "entryValues" are set to 0 and the arrays go under the list keys. The labels and values
     * come from two separate resources, so their lengths and order are only as aligned as those
     * resources keep them. No defaultValue is set.
     */
    public static Map<String, Object> getUiLanguageSetting(Context context) {
        String[] entries = context.getResources().getStringArray(R.array.locale_entries);
        String[] values = context.getResources().getStringArray(R.array.locale_values);

        Map<String, Object> langPref = new HashMap<>();
        langPref.put("name", "language");
        langPref.put("type", "list");
        langPref.put("entries", 0);
        langPref.put("entryValues", 0);
        langPref.put("entriesList", entries);
        langPref.put("entryValuesList", values);
        langPref.put("title", R.string.settings_ui_language);
        return langPref;
    }

    /**
     * Returns two boolean TorrServer toggles, avoid-deadlocks and fix-crashes, in that order in a
     * new list, and both default to true.
     */
    public static List<Map<String, Object>> getDevSetting(Context context) {
        List<Map<String, Object>> settings = new ArrayList<>();

        Map<String, Object> torrServerAvoidDeadlocksPref = new HashMap<>();
        torrServerAvoidDeadlocksPref.put("name", "torrserver_avoid_deadlocks");
        torrServerAvoidDeadlocksPref.put("type", "bool");
        torrServerAvoidDeadlocksPref.put("title", R.string.prefs_torrserver_avoid_deadlocks);
        torrServerAvoidDeadlocksPref.put("defaultValue", true);
        settings.add(torrServerAvoidDeadlocksPref);

        Map<String, Object> torrServerFixCrashesPref = new HashMap<>();
        torrServerFixCrashesPref.put("name", "torrserver_fix_crashes");
        torrServerFixCrashesPref.put("type", "bool");
        torrServerFixCrashesPref.put("title", R.string.prefs_torrserver_fix_crashes);
        torrServerFixCrashesPref.put("defaultValue", true);
        settings.add(torrServerFixCrashesPref);

        return settings;
    }

    /**
     * The two arrays are paired by position, so "BitTorrent V1" stores "ixritra" and "BitTorrent
     * V2" stores "torrserver". The default "torrserver" therefore selects the second label. Both
     * arrays are created again on each call, so changing a returned array does not affect later
     * maps.
     */
    public static Map<String, Object> getVodEngineSetting() {
        final String[] engineNames = { "BitTorrent V1", "BitTorrent V2" };
        final String[] engineIds = { "ixritra", "torrserver" };

        Map<String, Object> torrServerEnabledPref = new HashMap<>();
        torrServerEnabledPref.put("name", "vod_engine");
        torrServerEnabledPref.put("type", "list");
        torrServerEnabledPref.put("title", R.string.settings_vod_engine);
        torrServerEnabledPref.put("entries", 0);
        torrServerEnabledPref.put("entryValues", 0);
        torrServerEnabledPref.put("entriesList", engineNames);
        torrServerEnabledPref.put("entryValuesList", engineIds);
        torrServerEnabledPref.put("defaultValue", "torrserver");
        return torrServerEnabledPref;
    }

    /**
     * Boolean setting for starting the AceCast receiver at boot. It is the only getter here whose
     * default comes from a call into IxriTra.
     */
    public static Map<String, Object> getEnableAceCastServerSetting() {
        Map<String, Object> enablePref = new HashMap<>();
        enablePref.put("name", "start_acecast_server_on_boot");
        enablePref.put("type", "bool");
        // The default is asked of IxriTra each time the map is built, so it can differ between
        // calls.
        enablePref.put("defaultValue", IxriTra.shouldStartAceCastServerByDefault());
        enablePref.put("title", R.string.enable_acecast_receiver);

        return enablePref;
    }

    /**
     * Boolean setting for intranet access with no defaultValue key, so the map carries no default
     * of its own.
     */
    public static Map<String, Object> getAllowIntranetAccessSetting() {
        Map<String, Object> allowLanPref = new HashMap<>();
        allowLanPref.put("name", "allow_intranet_access");
        allowLanPref.put("type", "bool");
        allowLanPref.put("title", R.string.settings_remote_access_allow_local);

        return allowLanPref;
    }

    /**
     * Boolean setting for internet access. Like the intranet setting, it has no defaultValue key.
     */
    public static Map<String, Object> getAllowRemoteAccessSetting() {
        Map<String, Object> allowRemotePref = new HashMap<>();
        allowRemotePref.put("name", "allow_remote_access");
        allowRemotePref.put("type", "bool");
        allowRemotePref.put("title", R.string.settings_remote_access_allow_internet);

        return allowRemotePref;
    }

    /**
     * Boolean setting stored under use_disk_vod, with no default.
     */
    public static Map<String, Object> getUseDiskCacheVodSetting() {
        Map<String, Object> useCacheOnDiskVodPref = new HashMap<>();
        useCacheOnDiskVodPref.put("name", "use_disk_vod");
        useCacheOnDiskVodPref.put("type", "bool");
        useCacheOnDiskVodPref.put("title", R.string.prefs_use_cache_on_disk_vod);

        return useCacheOnDiskVodPref;
    }

    /**
     * Boolean setting stored under the key live_cache_type, with no default.
     */
    public static Map<String, Object> getUseDiskCacheLiveSetting() {
        Map<String, Object> useCacheOnDiskLivePref = new HashMap<>();
        useCacheOnDiskLivePref.put("name", "live_cache_type");
        useCacheOnDiskLivePref.put("type", "bool");
        useCacheOnDiskLivePref.put("title", R.string.prefs_use_cache_on_disk_live);

        return useCacheOnDiskLivePref;
    }

    /**
     * Integer setting with no default. validateSetting accepts 100 up to Integer.MAX_VALUE for
     * this key.
     */
    public static Map<String, Object> getCacheSizeDiskSetting() {
        Map<String, Object> cacheSizeDiskPref = new HashMap<>();
        cacheSizeDiskPref.put("name", "disk_cache_size");
        cacheSizeDiskPref.put("type", "int");
        cacheSizeDiskPref.put("title", R.string.prefs_item_disk_cache_limit);

        return cacheSizeDiskPref;
    }

    /**
     * Boolean setting stored under virtual_drop_cache_on_stop, with no default.
     */
    public static Map<String, Object> getRemoveCacheOnStopSetting() {
        Map<String, Object> removeCacheOnStopPref = new HashMap<>();
        removeCacheOnStopPref.put("name", "virtual_drop_cache_on_stop");
        removeCacheOnStopPref.put("type", "bool");
        removeCacheOnStopPref.put("title", R.string.settings_remove_cache_on_stop);

        return removeCacheOnStopPref;
    }

    /**
     * The only getter that also puts a "titleSmartphone" entry. Its value is a ready-made String,
     * while "title" holds a resource id like every other map here.
     */
    public static Map<String, Object> getCacheSizeRamSetting() {
        Map<String, Object> cacheSizePref = new HashMap<>();
        cacheSizePref.put("name", "ram_cache_size");
        cacheSizePref.put("type", "int");
        cacheSizePref.put("title", R.string.prefs_item_memory_cache_limit);
        // The label is resolved through IxriTra.context() when this map is built, not through a
        // caller-supplied context. The " (0=auto)" suffix matches validateSetting, which accepts 0
        // for ram_cache_size outside its 50 to 4096 range.
        cacheSizePref.put(
                "titleSmartphone",
                IxriTra.context().getString(R.string.prefs_item_memory_cache_limit) + " (0=auto)"
        );

        return cacheSizePref;
    }

    /**
     * Builds parallel label and value arrays one slot longer than the cache-directory list from
     * IxriTra. Each location gives its type as the label and its path as the stored value, and the
     * extra last slot is the directory-picker choice. For example, two locations give arrays of
     * length 3: indexes 0 and 1 come from the locations and index 2 is the picker. With no
     * locations, the arrays hold only the picker entry. The list is fetched once and reused, so
     * the array sizes and the loop bounds agree.
     */
    public static Map<String, Object> getDiskCacheLocationSetting(Context context) {
        Map<String, Object> diskCacheLocationPref = new HashMap<>();
        List<CacheDirLocation> locations = IxriTra.getCacheDirLocations();
        String[] paths = new String[locations.size() + 1];
        String[] values = new String[locations.size() + 1];

        // Index i of both arrays comes from the same location, which keeps each label next to its
        // own path.
        for(int i=0; i<locations.size(); i++) {
            paths[i] = locations.get(i).type;
            values[i] = locations.get(i).path;
        }

        // last entry lets the user pick a custom directory
        paths[locations.size()] = context.getResources().getString(R.string.select_directory);
        // The picker entry stores an empty string rather than a path. No defaultValue is set for
        // this list.
        values[locations.size()] = "";

        diskCacheLocationPref.put("name", "disk_cache_location");
        diskCacheLocationPref.put("type", "list");
        diskCacheLocationPref.put("entries", 0);
        diskCacheLocationPref.put("entryValues", 0);
        diskCacheLocationPref.put("entriesList", paths);
        diskCacheLocationPref.put("entryValuesList", values);
        diskCacheLocationPref.put("title", R.string.settings_disk_cache_location);

        return diskCacheLocationPref;
    }

    /**
     * Integer port setting for the local engine. validateSetting has no case for
     * local_engine_port, so any new value for it is returned unchanged.
     */
    public static Map<String, Object> getLocalEngineHttpPortSetting() {
        Map<String, Object> httpPortPref = new HashMap<>();
        httpPortPref.put("name", "local_engine_port");
        httpPortPref.put("type", "int");
        httpPortPref.put("title", R.string.port);
        return httpPortPref;
    }

    /**
     * String setting for the local engine access token, with no default and no case in
     * validateSetting.
     */
    public static Map<String, Object> getLocalEngineAccessTokenSetting() {
        Map<String, Object> accessTokenPref = new HashMap<>();
        accessTokenPref.put("name", "local_engine_token");
        accessTokenPref.put("type", "string");
        accessTokenPref.put("title", R.string.access_token);
        return accessTokenPref;
    }

    /**
     * Same as the two-argument form, passing null as the internal player list straight through to
     * IxriTra.getAvailablePlayers.
     */
    public static Map<String, Object> getAvailablePlayersSetting(Context context) {
        return getAvailablePlayersSetting(context, null);
    }

    /**
     * Builds the player choices in a fixed order. Index 0 is manual selection with an empty id,
     * index 1 is "auto" with the auto player's id, and then each player returned by
     * IxriTra.getAvailablePlayers follows in its returned order. For example, three available
     * players give five entries. The name and id lists always grow together, so position i in both
     * arrays refers to the same choice.
     */
    public static Map<String, Object> getAvailablePlayersSetting(Context context, List<SelectedPlayer> internalPlayers) {
        Map<String, Object> playerPref = new HashMap<>();
        List<String> nameList = new ArrayList<>();
        List<String> idList = new ArrayList<>();

        nameList.add(context.getString(R.string.player_manual_selection));
        // The empty id marks manual selection, and the defaultValue "" put below selects this
        // first entry.
        idList.add("");

        SelectedPlayer autoPlayer = SelectedPlayer.getAutoPlayer();
        nameList.add(context.getString(R.string.auto));
        idList.add(autoPlayer.getId());

        // internalPlayers is forwarded as given, including null from the one-argument overload.
        for(SelectedPlayer player: IxriTra.getAvailablePlayers(internalPlayers)) {
            nameList.add(player.getName());
            idList.add(player.getId());
        }

        // The arrays are sized exactly to the lists, so toArray fills them in place.
        String[] names = new String[nameList.size()];
        String[] ids = new String[idList.size()];
        nameList.toArray(names);
        idList.toArray(ids);

        playerPref.put("name", "selected_player");
        playerPref.put("type", "list");
        playerPref.put("entries", 0);
        playerPref.put("entryValues", 0);
        playerPref.put("entriesList", names);
        playerPref.put("entryValuesList", ids);
        playerPref.put("title", R.string.selected_player);
        playerPref.put("defaultValue", "");

        return playerPref;
    }

    /**
     * streamType chooses which entries to include: -1 gives all twelve, 1 adds the two live-only
     * entries, 0 adds the two VOD-only entries, and any other value gives only the eight shared
     * ones. For example, streamType 0 gives ten entries in this order: vod_buffer, download limit,
     * upload limit, output_format_vod, then the six shared entries from use_ffmpeg_concat to
     * virtual_session_max_connections. The order in the list follows the order of the code below.
     */
    public static List<Map<String, Object>> getIxriTraEngineSettings(int streamType) {
        List<Map<String, Object>> settings = new ArrayList<>();

        // live_buffer is accepted by validateSetting only from 1 to 20.
        if(streamType == -1 || streamType == 1) {
            // Live Buffer Size
            Map<String, Object> liveBufferPref = new HashMap<>();
            liveBufferPref.put("name", "live_buffer");
            liveBufferPref.put("type", "int");
            liveBufferPref.put("title", R.string.prefs_item_live_buffer);
            settings.add(liveBufferPref);
        }

        // validateSetting has no case for vod_buffer, so its values are not range-checked.
        if(streamType == -1 || streamType == 0) {
            // VOD Buffer Size
            Map<String, Object> vodBufferPref = new HashMap<>();
            vodBufferPref.put("name", "vod_buffer");
            vodBufferPref.put("type", "int");
            vodBufferPref.put("title", R.string.prefs_item_vod_buffer);
            settings.add(vodBufferPref);
        }

        // Download Limit
        Map<String, Object> downloadLimitPref = new HashMap<>();
        downloadLimitPref.put("name", "virtual_download_limit");
        downloadLimitPref.put("type", "int");
        downloadLimitPref.put("title", R.string.prefs_item_download_limit);
        settings.add(downloadLimitPref);

        // Upload Limit
        Map<String, Object> uploadLimitPref = new HashMap<>();
        uploadLimitPref.put("name", "virtual_upload_limit");
        uploadLimitPref.put("type", "int");
        uploadLimitPref.put("title", R.string.prefs_item_upload_limit);
        settings.add(uploadLimitPref);

        if(streamType == -1 || streamType == 1) {
            // Live Output Format
            Map<String, Object> liveOutputFormatPref = new HashMap<>();
            liveOutputFormatPref.put("name", "output_format_live");
            liveOutputFormatPref.put("type", "list");
            liveOutputFormatPref.put("entries", R.array.output_format);
            liveOutputFormatPref.put("entryValues", R.array.output_format_id);
            liveOutputFormatPref.put("title", R.string.prefs_output_format_live);
            settings.add(liveOutputFormatPref);
        }

        if(streamType == -1 || streamType == 0) {
            // VOD Output Format
            Map<String, Object> vodOutputFormatPref = new HashMap<>();
            vodOutputFormatPref.put("name", "output_format_vod");
            vodOutputFormatPref.put("type", "list");
            vodOutputFormatPref.put("entries", R.array.output_format);
            vodOutputFormatPref.put("entryValues", R.array.output_format_id);
            vodOutputFormatPref.put("title", R.string.prefs_output_format_vod);
            settings.add(vodOutputFormatPref);
        }

        // Use Concat in FFMPEG
        Map<String, Object> useFfmpegConcatPref = new HashMap<>();
        useFfmpegConcatPref.put("name", "use_ffmpeg_concat");
        useFfmpegConcatPref.put("type", "bool");
        useFfmpegConcatPref.put("title", R.string.use_ffmpeg_concat);
        useFfmpegConcatPref.put("defaultValue", true);
        settings.add(useFfmpegConcatPref);

        // Transcode Audio
        Map<String, Object> transcodeAudioPref = new HashMap<>();
        transcodeAudioPref.put("name", "transcode_audio");
        transcodeAudioPref.put("type", "bool");
        transcodeAudioPref.put("title", R.string.prefs_transcode_audio);
        settings.add(transcodeAudioPref);

        // Transcode AC3
        Map<String, Object> transcodeAc3Pref = new HashMap<>();
        transcodeAc3Pref.put("name", "transcode_ac3");
        transcodeAc3Pref.put("type", "bool");
        transcodeAc3Pref.put("title", R.string.prefs_transcode_ac3);
        settings.add(transcodeAc3Pref);

        // Server port
        Map<String, Object> serverPortPref = new HashMap<>();
        serverPortPref.put("name", "port");
        serverPortPref.put("type", "int");
        serverPortPref.put("title", R.string.prefs_item_port);
        settings.add(serverPortPref);

        // Max total connections
        Map<String, Object> maxConnectsPref = new HashMap<>();
        maxConnectsPref.put("name", "max_connections");
        maxConnectsPref.put("type", "int");
        maxConnectsPref.put("title", R.string.prefs_item_total_max_connects);
        settings.add(maxConnectsPref);

        // Max download connections
        Map<String, Object> maxDownloadConnectsPref = new HashMap<>();
        maxDownloadConnectsPref.put("name", "virtual_session_max_connections");
        maxDownloadConnectsPref.put("type", "int");
        maxDownloadConnectsPref.put("title", R.string.prefs_item_download_max_connects);
        settings.add(maxDownloadConnectsPref);

        return settings;
    }

    /**
     * Returns fifteen TorrServer settings, each with a defaultValue, in the order built below. The
     * numeric defaults fall inside the ranges validateSetting enforces. For example, readahead 95
     * is within 10 to 95, preload 50 within 0 to 100, the disconnect timeout 30 within 10 to 60,
     * and the P2P port 0 within 0 to 65535.
     */
    public static List<Map<String, Object>> getTorrServerSettings() {
        List<Map<String, Object>> settings = new ArrayList<>();

        // readahead cache pref
        Map<String, Object> readaheadCacheSizePref = new HashMap<>();
        readaheadCacheSizePref.put("name", "torrserver_readahead_cache");
        readaheadCacheSizePref.put("type", "int");
        readaheadCacheSizePref.put("title", R.string.prefs_torrserver_readahead_cache);
        // 95 is the upper bound validateSetting accepts for this key, so the default sits at the
        // top of the allowed range.
        readaheadCacheSizePref.put("defaultValue", 95);
        settings.add(readaheadCacheSizePref);

        // preload cache pref
        Map<String, Object> preloadCacheSizePref = new HashMap<>();
        preloadCacheSizePref.put("name", "torrserver_preload_cache");
        preloadCacheSizePref.put("type", "int");
        preloadCacheSizePref.put("title", R.string.prefs_torrserver_preload_cache);
        preloadCacheSizePref.put("defaultValue", 50);
        settings.add(preloadCacheSizePref);

        // enable ipv6 pref
        Map<String, Object> enableIpv6Pref = new HashMap<>();
        enableIpv6Pref.put("name", "torrserver_enable_ipv6");
        enableIpv6Pref.put("type", "bool");
        enableIpv6Pref.put("title", R.string.prefs_torrserver_enable_ipv6);
        enableIpv6Pref.put("defaultValue", false);
        settings.add(enableIpv6Pref);

        // enable tcp pref
        Map<String, Object> enableTcpPref = new HashMap<>();
        enableTcpPref.put("name", "torrserver_enable_tcp");
        enableTcpPref.put("type", "bool");
        enableTcpPref.put("title", R.string.prefs_torrserver_enable_tcp);
        enableTcpPref.put("defaultValue", true);
        settings.add(enableTcpPref);

        // enable utp pref
        Map<String, Object> enableUtpPref = new HashMap<>();
        enableUtpPref.put("name", "torrserver_enable_utp");
        enableUtpPref.put("type", "bool");
        enableUtpPref.put("title", R.string.prefs_torrserver_enable_utp);
        enableUtpPref.put("defaultValue", true);
        settings.add(enableUtpPref);

        // enable pex pref
        Map<String, Object> enablePexPref = new HashMap<>();
        enablePexPref.put("name", "torrserver_enable_pex");
        enablePexPref.put("type", "bool");
        enablePexPref.put("title", R.string.prefs_torrserver_enable_pex);
        enablePexPref.put("defaultValue", true);
        settings.add(enablePexPref);

        // force encrypt headers pref
        Map<String, Object> forceEncryptHeadersPref = new HashMap<>();
        forceEncryptHeadersPref.put("name", "torrserver_force_encrypt_headers");
        forceEncryptHeadersPref.put("type", "bool");
        forceEncryptHeadersPref.put("title", R.string.prefs_torrserver_force_encrypt_headers);
        forceEncryptHeadersPref.put("defaultValue", false);
        settings.add(forceEncryptHeadersPref);

        // torrent disconnect timeout pref
        Map<String, Object> torrentDisconnectTimeoutPref = new HashMap<>();
        torrentDisconnectTimeoutPref.put("name", "torrserver_torrent_disconnect_timeout");
        torrentDisconnectTimeoutPref.put("type", "int");
        torrentDisconnectTimeoutPref.put("title", R.string.prefs_torrserver_torrent_disconnect_timeout);
        // validateSetting keeps this value between 10 and 60.
        torrentDisconnectTimeoutPref.put("defaultValue", 30);
        settings.add(torrentDisconnectTimeoutPref);

        // enable DHT pref
        Map<String, Object> enableDhtPref = new HashMap<>();
        enableDhtPref.put("name", "torrserver_enable_dht");
        enableDhtPref.put("type", "bool");
        enableDhtPref.put("title", R.string.prefs_torrserver_enable_dht);
        enableDhtPref.put("defaultValue", true);
        settings.add(enableDhtPref);

        // enable upload pref
        Map<String, Object> enableUploadPref = new HashMap<>();
        enableUploadPref.put("name", "torrserver_enable_upload");
        enableUploadPref.put("type", "bool");
        enableUploadPref.put("title", R.string.prefs_torrserver_enable_upload);
        enableUploadPref.put("defaultValue", true);
        settings.add(enableUploadPref);

        // P2P port
        Map<String, Object> p2pPortPref = new HashMap<>();
        p2pPortPref.put("name", "torrserver_p2p_port");
        p2pPortPref.put("type", "int");
        p2pPortPref.put("title", R.string.settings_torrserver_port);
        // 0 is the lowest value validateSetting allows for the P2P port. The engine "port" setting
        // starts at 1024 instead.
        p2pPortPref.put("defaultValue", 0);
        settings.add(p2pPortPref);

        // enable upnp pref
        Map<String, Object> enableUpnpPref = new HashMap<>();
        enableUpnpPref.put("name", "torrserver_enable_upnp");
        enableUpnpPref.put("type", "bool");
        enableUpnpPref.put("title", R.string.prefs_torrserver_enable_upnp);
        enableUpnpPref.put("defaultValue", true);
        settings.add(enableUpnpPref);

        // enable dlna pref
        Map<String, Object> enableDlnaPref = new HashMap<>();
        enableDlnaPref.put("name", "torrserver_enable_dlna_server");
        enableDlnaPref.put("type", "bool");
        enableDlnaPref.put("title", R.string.prefs_torrserver_enable_dlna_server);
        enableDlnaPref.put("defaultValue", false);
        settings.add(enableDlnaPref);

        // dlna server name
        Map<String, Object> dlnaServerNamePref = new HashMap<>();
        dlnaServerNamePref.put("name", "torrserver_dlna_server_name");
        dlnaServerNamePref.put("type", "string");
        dlnaServerNamePref.put("title", R.string.prefs_torrserver_dlna_server_name);
        // The DLNA server name defaults to an empty string and is not checked by validateSetting.
        dlnaServerNamePref.put("defaultValue", "");
        settings.add(dlnaServerNamePref);

        // retrackers mode pref
        Map<String, Object> retrackersPref = new HashMap<>();
        retrackersPref.put("name", "torrserver_retrackers_mode");
        retrackersPref.put("type", "list");
        retrackersPref.put("title", R.string.prefs_torrserver_retrackers_mode);
        retrackersPref.put("entries", R.array.torrserver_retrackers_mode_list);
        retrackersPref.put("entryValues", R.array.torrserver_retrackers_mode_values);
        // The default is the String "1", not the int 1, like the other list defaults in this class
        // such as "-1" and "torrserver".
        retrackersPref.put("defaultValue", "1");
        settings.add(retrackersPref);

        return settings;
    }

    /**
     * Returns fourteen player settings, each with a defaultValue. List entries use array resource
     * ids, and their defaults are Strings. The context is used only to resolve the chroma default.
     */
    public static List<Map<String, Object>> getPlayerSettings(Context context) {
        Resources res = context.getResources();
        List<Map<String, Object>> settings = new ArrayList<>();

        // Opengl
        Map<String, Object> openglPref = new HashMap<String, Object>();
        openglPref.put("name", "opengl");
        openglPref.put("type", "list");
        openglPref.put("entries", R.array.opengl_list);
        openglPref.put("entryValues", R.array.opengl_values);
        openglPref.put("title", R.string.opengl_usage);
        openglPref.put("defaultValue", "-1");
        settings.add(openglPref);

        // Hardware acceleration
        Map<String, Object> hardwareAccelerationPref = new HashMap<String, Object>();
        hardwareAccelerationPref.put("name", "hardware_acceleration");
        hardwareAccelerationPref.put("type", "list");
        hardwareAccelerationPref.put("entries", R.array.hardware_acceleration_list);
        hardwareAccelerationPref.put("entryValues", R.array.hardware_acceleration_values);
        hardwareAccelerationPref.put("title", R.string.video_hardware_acceleration);
        hardwareAccelerationPref.put("defaultValue", "-1");
        settings.add(hardwareAccelerationPref);

        // Confirm resume
        Map<String, Object> confirmResumePref = new HashMap<String, Object>();
        confirmResumePref.put("name", "dialog_confirm_resume");
        confirmResumePref.put("type", "bool");
        confirmResumePref.put("title", R.string.confirm_resume_title);
        confirmResumePref.put("defaultValue", false);
        settings.add(confirmResumePref);

        // Audio time stretching
        Map<String, Object> audioTimeStretchingPref = new HashMap<String, Object>();
        audioTimeStretchingPref.put("name", "enable_time_stretching_audio");
        audioTimeStretchingPref.put("type", "bool");
        audioTimeStretchingPref.put("title", R.string.enable_time_stretching_audio);
        audioTimeStretchingPref.put("defaultValue", false);
        settings.add(audioTimeStretchingPref);

        // Chroma
        Map<String, Object> chromaPref = new HashMap<String, Object>();
        chromaPref.put("name", "chroma_format");
        chromaPref.put("type", "list");
        chromaPref.put("entries", R.array.chroma_formats);
        chromaPref.put("entryValues", R.array.chroma_formats_values);
        chromaPref.put("title", R.string.chroma_format);
        // The chroma default is resolved to a String when the map is built, using the caller's
        // resources. Every other default in this method is a literal.
        chromaPref.put("defaultValue", res.getString(R.string.chroma_format_default));
        settings.add(chromaPref);

        // Enable deblocking
        Map<String, Object> enableDeblockingPref = new HashMap<String, Object>();
        enableDeblockingPref.put("name", "deblocking");
        enableDeblockingPref.put("type", "list");
        enableDeblockingPref.put("entries", R.array.deblocking_list);
        enableDeblockingPref.put("entryValues", R.array.deblocking_values);
        enableDeblockingPref.put("title", R.string.deblocking);
        enableDeblockingPref.put("defaultValue", "-1");
        settings.add(enableDeblockingPref);

        // enable frame skip
        Map<String, Object> frameSkipPref = new HashMap<String, Object>();
        frameSkipPref.put("name", "enable_frame_skip");
        frameSkipPref.put("type", "bool");
        frameSkipPref.put("title", R.string.enable_frame_skip);
        frameSkipPref.put("defaultValue", false);
        settings.add(frameSkipPref);

        // enable verbose mode
        Map<String, Object> enableVerboseModePref = new HashMap<String, Object>();
        enableVerboseModePref.put("name", "enable_verbose_mode");
        enableVerboseModePref.put("type", "bool");
        enableVerboseModePref.put("title", R.string.enable_verbose_mode);
        enableVerboseModePref.put("defaultValue", false);
        settings.add(enableVerboseModePref);

        // network caching
        Map<String, Object> networkCachingPref = new HashMap<String, Object>();
        networkCachingPref.put("name", "network_caching_value");
        networkCachingPref.put("type", "int");
        networkCachingPref.put("title", R.string.network_caching);
        // network_caching_value defaults to the int 2000. validateSetting has no case for it.
        networkCachingPref.put("defaultValue", 2000);
        settings.add(networkCachingPref);

        // audio digital output
        Map<String, Object> audioDigitalOutputPref = new HashMap<String, Object>();
        audioDigitalOutputPref.put("name", "audio_digital_output");
        audioDigitalOutputPref.put("type", "bool");
        audioDigitalOutputPref.put("title", R.string.audio_digital_title);
        audioDigitalOutputPref.put("defaultValue", false);
        settings.add(audioDigitalOutputPref);

        // show lock button
        Map<String, Object> showLockButtonPref = new HashMap<String, Object>();
        showLockButtonPref.put("name", "show_lock_button");
        showLockButtonPref.put("type", "bool");
        showLockButtonPref.put("title", R.string.show_lock_button);
        showLockButtonPref.put("defaultValue", false);
        settings.add(showLockButtonPref);

        // aout mode
        Map<String, Object> aoutModePref = new HashMap<String, Object>();
        aoutModePref.put("name", "aout");
        aoutModePref.put("type", "list");
        aoutModePref.put("entries", R.array.aouts);
        aoutModePref.put("entryValues", R.array.aouts_values);
        aoutModePref.put("title", R.string.aout);
        aoutModePref.put("defaultValue", "0");
        settings.add(aoutModePref);

        // audio focus loss
        Map<String, Object> pauseOnAudioFocusLossPref = new HashMap<String, Object>();
        pauseOnAudioFocusLossPref.put("name", "pause_on_audiofocus_loss");
        pauseOnAudioFocusLossPref.put("type", "bool");
        pauseOnAudioFocusLossPref.put("title", R.string.pause_on_audiofocus_loss);
        pauseOnAudioFocusLossPref.put("defaultValue", true);
        settings.add(pauseOnAudioFocusLossPref);

        // fix audio volume
        Map<String, Object> fixAudioVolumePref = new HashMap<String, Object>();
        fixAudioVolumePref.put("name", "fix_audio_volume");
        fixAudioVolumePref.put("type", "bool");
        fixAudioVolumePref.put("title", R.string.fix_audio_volume);
        fixAudioVolumePref.put("defaultValue", true);
        settings.add(fixAudioVolumePref);

        return settings;
    }

    /**
     * Boolean prebuffering setting that defaults to false.
     */
    public static Map<String, Object> getUsePrebufferingSetting() {
        Map<String, Object> setting = new HashMap<>();
        setting.put("name", "use_prebuffering");
        setting.put("type", "bool");
        setting.put("defaultValue", false);
        setting.put("title", R.string.setting_use_prebuffering);

        return setting;
    }

    /**
     * Returns newValue when it passes the check for its key and oldValue otherwise, so callers can
     * store the result directly. Keys without a case stay valid, and their newValue comes back
     * unchanged, even when it is null. For example, key "port" with "80" fails (80 < 1024) and
     * returns oldValue, while "8080" returns "8080". For checked keys, a null, non-numeric, or
     * padded value such as " 8080" fails, because Long.parseLong does not trim whitespace.
     */
    public static CharSequence validateSetting(String key, CharSequence oldValue, CharSequence newValue) {
        boolean isValid = true;
        // Switching on a String throws NullPointerException when key is null.
        switch(key) {
            case "torrserver_torrent_disconnect_timeout":
                isValid = validateLong(newValue, 10, 60);
                break;
            case "virtual_session_max_connections":
                isValid = validateLong(newValue, 10, 100);
                break;
            case "live_buffer":
                isValid = validateLong(newValue, 1, 20);
                break;
            case "max_connections":
                isValid = validateLong(newValue, 10, 1000);
                break;
            case "virtual_download_limit":
            case "virtual_upload_limit":
                isValid = validateLong(newValue, 0, 20000);
                break;
            // contentEquals matches only the exact text "0". Input such as "00" falls through to
            // the range check, parses to 0, is below 50, and is rejected.
            case "ram_cache_size":
                // 0 means automatic size
                if(newValue == null)
                    isValid = false;
                else if("0".contentEquals(newValue))
                    isValid = true;
                else
                    isValid = validateLong(newValue, 50, 4096);
                break;
            case "disk_cache_size":
                // Values are parsed as long but capped at Integer.MAX_VALUE. For example,
                // "3000000000" parses successfully and is still rejected.
                isValid = validateLong(newValue, 100, Integer.MAX_VALUE);
                break;
            case "torrserver_readahead_cache":
                isValid = validateLong(newValue, 10, 95);
                break;
            case "torrserver_preload_cache":
                isValid = validateLong(newValue, 0, 100);
                break;
            case "port":
                isValid = validateLong(newValue, 1024, 65535);
                break;
            // Unlike "port", this key accepts 0 as well as 1 to 1023.
            case "torrserver_p2p_port":
                isValid = validateLong(newValue, 0, 65535);
                break;
        }
        // A rejected value yields oldValue unchanged, whatever it holds, including null.
        return isValid ? newValue : oldValue;
    }

    /**
     * Returns true only when the value parses as a long and lies in the inclusive range from min
     * to max. For example, with 10 and 60, both "10" and "60" pass while "9" and "61" fail. A null
     * input, non-digit text, or a number beyond the long range gives false instead of throwing.
     * Long.parseLong accepts a leading '+' or '-', so "+30" passes for 10 to 60.
     */
    private static boolean validateLong(CharSequence value, long min, long max) {
        if(value == null)
            return false;

        long intValue;
        try {
            intValue = Long.parseLong(value.toString());
        }
        catch (NumberFormatException e) {
            return false;
        }

        if(intValue < min)
            return false;
        else if(intValue > max)
            return false;
        else
            return true;
    }
}
