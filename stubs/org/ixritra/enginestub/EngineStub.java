/*
 * Stand-in for the streaming engine, which belongs to a separate engine app that can't be had
 * here. It serves the engine's HTTP API on 127.0.0.1 (GET /server/api?method=NAME&...), does the
 * real work on its input (playlist, M3U playlists, XMLTV program guides, search providers, logos,
 * settings) and keeps its state in a JSON file. It has no peer-to-peer network: content by
 * infohash plays only when its download is complete in the cache folder (a file named after the
 * infohash, served at /content/), other content by infohash or content id fails as the engine
 * reports a failure, while direct URLs play as they are. Sign-in is not available and purchases
 * are answered unpaid.
 */
package org.ixritra.enginestub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import org.ixritra.sdk.controller.api.response.*;
import org.ixritra.sdk.api.response.ValidateInAppPurchaseResponse;
import org.ixritra.sdk.controller.api.TransportFileDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class EngineStub {
    public static final int VERSION_CODE = 3020300;

    private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z0-9_-]+)=\"([^\"]*)\"");
    private static final Pattern SHA1 = Pattern.compile("[0-9a-fA-F]{40}");

    private final Gson mGson = new GsonBuilder().serializeNulls().create();
    private final File mStateFile;
    private final File mCacheDir;
    private HttpServer mServer;
    private WebSocketServer mEvents;
    private State mState;

    /**
     * What the engine keeps between runs.
     */
    static class State {
        int port;
        String accessToken;
        int nextId = 1;
        int debugLevel;
        int logoCount;
        List<PlaylistItem> items = new ArrayList<>();
        Map<Integer, String> tvgIds = new HashMap<>();
        List<ExternalPlaylistResponse> externalPlaylists = new ArrayList<>();
        List<EpgSource> epgSources = new ArrayList<>();
        Map<String, Integer> epgChannels = new HashMap<>();
        Map<Integer, List<EpgProgram>> programs = new HashMap<>();
        List<Provider> searchProviders = new ArrayList<>();
        List<String> preferredEpgLanguages = new ArrayList<>();
        List<String> preferredEpgCountries = new ArrayList<>();
    }

    static class EpgSource extends EpgSourceResponse {
        String language;
        int format;
        Integer playlist_id;
    }

    static class Provider extends SearchProviderResponse {
        String collection_id;
    }

    /**
     * @param dataDir where the state file is kept
     * @param port the HTTP port on 127.0.0.1; 0 picks a free one, or the one used last time
     */
    public EngineStub(File dataDir, int port) throws IOException {
        dataDir.mkdirs();
        mStateFile = new File(dataDir, "engine-state.json");
        mCacheDir = new File(dataDir, "cache");
        mState = mStateFile.exists()
                ? mGson.fromJson(new String(Files.readAllBytes(mStateFile.toPath()), StandardCharsets.UTF_8), State.class)
                : new State();
        if(port != 0) {
            mState.port = port;
        }
        if(mState.accessToken == null) {
            mState.accessToken = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public synchronized void start() throws IOException {
        listen();
        save();
        int eventsPort;
        try(java.net.ServerSocket probe = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            eventsPort = probe.getLocalPort();
        }
        // the server binds on its own thread; the version call names its port only once it listens
        java.util.concurrent.CountDownLatch listening = new java.util.concurrent.CountDownLatch(1);
        mEvents = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), eventsPort)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {}
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
            @Override public void onError(WebSocket conn, Exception ex) {}
            @Override public void onStart() {
                listening.countDown();
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                if(message.startsWith("ping:")) {
                    conn.send("pong:" + message.substring("ping:".length()));
                }
            }
        };
        mEvents.setReuseAddr(true);
        mEvents.start();
        try {
            listening.await(10, java.util.concurrent.TimeUnit.SECONDS);
        }
        catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Tells the connected clients of a change: {"event": name}.
     */
    private void sendEvent(String name) {
        if(mEvents != null) {
            mEvents.broadcast(mGson.toJson(Collections.singletonMap("event", name)));
        }
    }

    public synchronized void stop() {
        if(mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
        if(mEvents != null) {
            try {
                mEvents.stop(1000);
            }
            catch(InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mEvents = null;
        }
    }

    public int getPort() {
        return mState.port;
    }

    private void listen() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mState.port), 0);
        mServer.createContext("/server/api", this::handle);
        // the web UI's service API, where the version is asked for too
        mServer.createContext("/webui/api/service", this::handle);
        mServer.createContext("/webui/converted_images/", exchange -> serveFile(exchange, org.ixritra.sdk.IxriTra.getConvertedImagesDir(false)));
        mServer.createContext("/content/", exchange -> serveFile(exchange, mCacheDir));
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        mState.port = mServer.getAddress().getPort();
    }

    /**
     * A folder's files by name: the images that the app converts for the home screen (its
     * IxriTra.getConvertedImagesDir), and the cache's complete downloads.
     */
    private void serveFile(HttpExchange exchange, File dir) throws IOException {
        File file = new File(dir, new File(exchange.getRequestURI().getPath()).getName());
        if(!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try(java.io.OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    public String getAccessToken() {
        return mState.accessToken;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        Map<String, Object> envelope = new LinkedHashMap<>();
        int code = 200;
        try {
            // the version and a token's check answer anyone: a remote engine is probed before its
            // token is asked for
            String method = params.get("method");
            if(!"get_version".equals(method) && !"check_access_token".equals(method)
                    && !mState.accessToken.equals(params.get("token"))) {
                code = 403;
                throw new IllegalArgumentException("invalid access token");
            }
            Object result;
            synchronized(this) {
                String before = mGson.toJson(mState.items);
                result = call(params.get("method"), params);
                save();
                if(!before.equals(mGson.toJson(mState.items))) {
                    sendEvent("playlist-updated");
                }
            }
            envelope.put("result", result);
        }
        catch(Exception e) {
            envelope.put("result", null);
            envelope.put("error", Collections.singletonMap("message", e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        byte[] body = mGson.toJson(envelope).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try(OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if(query == null) {
            return params;
        }
        for(String pair: query.split("&")) {
            int eq = pair.indexOf('=');
            if(eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private void save() throws IOException {
        Files.write(mStateFile.toPath(), mGson.toJson(mState).getBytes(StandardCharsets.UTF_8));
    }

    private Object call(String method, Map<String, String> p) throws Exception {
        if(method == null) {
            throw new IllegalArgumentException("missing method");
        }
        switch(method) {
            case "get_version": {
                VersionResponse version = new VersionResponse();
                version.code = VERSION_CODE;
                version.version = "3.2.3";
                version.platform = "android";
                version.websocketPort = mEvents != null ? mEvents.getPort() : 0;
                return version;
            }
            case "check_access_token":
                return mState.accessToken.equals(p.get("access_token"));
            case "get_server_params": {
                ServerParamsResponse params = new ServerParamsResponse();
                params.localIpAddresses = Collections.singletonList("127.0.0.1");
                return params;
            }
            case "set_http_port": {
                // the API moves to the new port; the old one closes once this answer is sent
                HttpServer old = mServer;
                mState.port = Integer.parseInt(p.get("port"));
                listen();
                new Thread(() -> old.stop(1)).start();
                return true;
            }
            case "set_access_token":
                mState.accessToken = required(p, "access_token");
                return true;
            case "set_debug_level":
                mState.debugLevel = Integer.parseInt(p.get("level"));
                return true;
            case "validate_in_app_purchase": {
                ValidateInAppPurchaseResponse unpaid = new ValidateInAppPurchaseResponse();
                unpaid.error = "unpaid";
                return unpaid;
            }
            case "sign_in":
                throw new IllegalStateException("sign-in is not available");
            case "sign_out":
                return true;
            case "get_auth_data":
                return new AuthData();
            case "stop_session":
            case "set_hls_stream":
            case "live_seek":
                return true;
            case "list_bound_devices":
                return Collections.singletonMap("devices", Collections.emptyList());
            case "unbind_device":
                throw new IllegalStateException("not signed in");

            case "get_playlist":
                return playlist(p.containsKey("ids") ? itemsById(p.get("ids")) : mState.items);
            case "sync":
                syncExternalPlaylists(intParam(p, "external_playlist_id", -1));
                return playlist(mState.items);
            case "get_playlist_size":
                return mState.items.size();
            case "search_playlist":
                return playlist(search(p.get("query"), p.get("category"), p.get("country"), p.get("language")));
            case "get_playlist_countries":
                return collect(true);
            case "get_playlist_languages":
                return collect(false);
            case "add_playlist_item":
                return addItem(p).id;
            case "update_playlist_item": {
                PlaylistItem item = item(p);
                if(p.containsKey("title")) item.title = p.get("title");
                if(p.containsKey("tags")) item.tags = split(p.get("tags"));
                if(p.containsKey("logo_url")) item.poster = p.get("logo_url");
                if(p.containsKey("logo_path")) item.poster = p.get("logo_path");
                if(p.containsKey("epg_id")) item.epg_id = Integer.parseInt(p.get("epg_id"));
                item.is_favorite = "1".equals(p.get("is_favorite"));
                return true;
            }
            case "set_playlist_items_enabled":
                for(PlaylistItem item: itemsById(required(p, "ids"))) {
                    item.enabled = "1".equals(p.get("enabled"));
                }
                return true;
            case "set_playlist_item_favorite":
                item(p).is_favorite = "1".equals(p.get("is_favorite"));
                return true;
            case "set_playlist_item_locked":
                item(p).locked = "1".equals(p.get("locked"));
                return true;
            case "delete_playlist_item":
                mState.items.remove(item(p));
                return "ok";
            case "clear_playlist":
                mState.items.clear();
                return "ok";
            case "analyze_content":
                return analyze(p.get("input"), p.get("file_path"));
            case "analyze_deferred_playlist_items": {
                List<Map<String, Object>> results = new ArrayList<>();
                for(PlaylistItem item: itemsById(required(p, "ids"))) {
                    AnalyzeContentResponse analyzed = analyze(item.url, null);
                    DeferredAnalyzeResponse deferred = new DeferredAnalyzeResponse();
                    deferred.content_type = analyzed.content_type;
                    deferred.infohash = analyzed.infohash;
                    deferred.content_id = analyzed.content_id;
                    deferred.item_url = analyzed.item_url;
                    deferred.transport_type = analyzed.transport_type;
                    results.add(Collections.singletonMap("result", deferred));
                }
                return results;
            }
            case "get_media_files":
                return mediaFiles(TransportFileDescriptor.fromJson(required(p, "descriptor")));
            case "start_session":
                return startSession(TransportFileDescriptor.fromJson(required(p, "descriptor")));

            case "get_media_group": {
                PlaylistItem item = item(p);
                MediaGroup group = new MediaGroup();
                group.id = item.id;
                group.name = item.title;
                group.media_list = new MediaGroupItem[] { mediaGroupItem(item) };
                group.current_media_key = group.media_list[0].media_key;
                group.current_user_media_index = 0;
                return group;
            }
            case "media_group_switch_media":
            case "media_group_set_media_status": {
                MediaGroupItemWrapper wrapper = new MediaGroupItemWrapper();
                wrapper.data = mediaGroupItem(item(p));
                wrapper.key = wrapper.data.media_key;
                return wrapper;
            }
            case "media_group_notify_media_failed":
                throw new IllegalStateException("no more media");
            case "media_group_switch_auto":
            case "media_group_init_background_search":
            case "search_by_infohashes": {
                MediaGroupSwitchSession session = new MediaGroupSwitchSession();
                session.session_id = UUID.randomUUID().toString();
                return session;
            }
            case "media_group_notify_media_started":
            case "get_media_group_search_results":
                return true;
            case "get_network_connection_status": {
                NetworkConnectionStatusResponse status = new NetworkConnectionStatusResponse();
                status.connected = true;
                return status;
            }

            case "parse_playlist": {
                ParsedM3u parsed = parseM3u(read(p.get("url"), p.get("path")));
                ParsePlaylistResponse response = new ParsePlaylistResponse();
                response.epg_sources = parsed.epgSources.toArray(new String[0]);
                return response;
            }
            case "add_external_playlist": {
                ExternalPlaylistResponse playlist = new ExternalPlaylistResponse();
                playlist.id = mState.nextId++;
                playlist.name = p.get("name");
                playlist.url = p.get("url") != null ? p.get("url") : p.get("path");
                playlist.login = p.get("login");
                playlist.password = p.get("password");
                // given in hours, kept and answered in seconds
                playlist.update_interval = intParam(p, "update_interval", 0) * 3600;
                mState.externalPlaylists.add(playlist);
                syncExternalPlaylists(playlist.id);
                return playlist.id;
            }
            case "edit_external_playlist": {
                ExternalPlaylistResponse playlist = externalPlaylist(p);
                playlist.name = p.get("name");
                playlist.login = p.get("login");
                playlist.password = p.get("password");
                playlist.update_interval = p.containsKey("update_interval")
                        ? intParam(p, "update_interval", 0) * 3600 : playlist.update_interval;
                return "ok";
            }
            case "delete_external_playlist": {
                ExternalPlaylistResponse playlist = externalPlaylist(p);
                mState.externalPlaylists.remove(playlist);
                mState.items.removeIf(item -> item.external_playlist_id == playlist.id);
                return "ok";
            }
            case "get_external_playlist":
                return externalPlaylist(p);
            case "get_external_playlists": {
                ExternalPlaylistsResponse response = new ExternalPlaylistsResponse();
                response.playlist = mState.externalPlaylists.toArray(new ExternalPlaylistResponse[0]);
                return response;
            }

            case "add_epg_source": {
                String url = required(p, "url");
                for(EpgSource existing: mState.epgSources) {
                    if(existing.url.equals(url)) {
                        throw new IllegalArgumentException("EPG source exists");
                    }
                }
                EpgSource source = new EpgSource();
                source.id = String.valueOf(mState.nextId++);
                source.url = url;
                source.language = p.get("language");
                source.format = intParam(p, "format", 0);
                source.playlist_id = p.containsKey("playlist_id") ? Integer.valueOf(p.get("playlist_id")) : null;
                readEpg(source);
                mState.epgSources.add(source);
                AddEpgSourceResponse response = new AddEpgSourceResponse();
                response.id = Integer.parseInt(source.id);
                return response;
            }
            case "update_epg_source":
                readEpg(epgSource(p));
                return "ok";
            case "delete_epg_source":
                mState.epgSources.remove(epgSource(p));
                return "ok";
            case "get_epg_sources": {
                EpgSourcesResponse response = new EpgSourcesResponse();
                List<EpgSourceResponse> sources = new ArrayList<>();
                for(EpgSource source: mState.epgSources) {
                    EpgSourceResponse out = new EpgSourceResponse();
                    out.id = source.id;
                    out.url = source.url;
                    out.last_update = source.last_update;
                    sources.add(out);
                }
                response.sources = sources.toArray(new EpgSourceResponse[0]);
                return response;
            }
            case "get_epg_program": {
                long minStop = Long.parseLong(p.get("min_stop"));
                long maxStop = Long.parseLong(p.get("max_stop"));
                List<EpgProgram> result = new ArrayList<>();
                for(EpgProgram program: mState.programs.getOrDefault(intParam(p, "epg_id", 0), Collections.emptyList())) {
                    if(program.stop * 1000L >= minStop && program.start * 1000L <= maxStop) {
                        result.add(program);
                    }
                }
                return result;
            }
            case "get_preferred_epg_languages":
                return mState.preferredEpgLanguages;
            case "get_preferred_epg_countries":
                return mState.preferredEpgCountries;
            case "add_preferred_epg_language":
                return addOnce(mState.preferredEpgLanguages, required(p, "id"));
            case "remove_preferred_epg_language":
                return mState.preferredEpgLanguages.remove(required(p, "id"));
            case "add_preferred_epg_country":
                return addOnce(mState.preferredEpgCountries, required(p, "id"));
            case "remove_preferred_epg_country":
                return mState.preferredEpgCountries.remove(required(p, "id"));
            case "get_available_epg_languages":
                return localeInfo(Locale.getISOLanguages(), true);
            case "get_available_epg_countries":
                return localeInfo(Locale.getISOCountries(), false);

            case "get_search_providers": {
                SearchProvidersResponse response = new SearchProvidersResponse();
                response.providers = mState.searchProviders.toArray(new SearchProviderResponse[0]);
                return response;
            }
            case "add_search_provider": {
                Provider provider = new Provider();
                provider.id = mState.nextId++;
                provider.name = p.get("name");
                provider.url = required(p, "url");
                provider.collection_id = p.get("collection_id");
                provider.enabled = 1;
                mState.searchProviders.add(provider);
                return provider.id;
            }
            case "update_search_provider": {
                Provider provider = searchProvider(p);
                if(p.containsKey("name")) provider.name = p.get("name");
                provider.enabled = intParam(p, "enabled", provider.enabled);
                return true;
            }
            case "delete_search_provider":
                return mState.searchProviders.remove(searchProvider(p));
            case "check_search_provider": {
                String url = required(p, "url");
                if(!url.startsWith("http://") && !url.startsWith("https://")) {
                    throw new IllegalArgumentException("not a search provider: " + url);
                }
                CheckSearchProviderResponse response = new CheckSearchProviderResponse();
                response.url = url;
                return response;
            }
            case "get_content_providers": {
                ContentProvidersResponse response = new ContentProvidersResponse();
                response.providers = new ContentProvider[0];
                return response;
            }

            case "get_logos_info": {
                LogosInfoResponse response = new LogosInfoResponse();
                response.count_logos = mState.logoCount;
                return response;
            }
            case "remove_all_logos":
                mState.logoCount = 0;
                return true;
            case "upload_logos": {
                // a zip archive of logo images
                try(java.util.zip.ZipFile zip = new java.util.zip.ZipFile(required(p, "path"))) {
                    mState.logoCount += (int) zip.stream().filter(entry -> entry.getName().matches("(?i).*\\.(png|jpe?g|webp)")).count();
                }
                return true;
            }
            default:
                throw new IllegalArgumentException("unknown method: " + method);
        }
    }

    // Playlist

    private static String required(Map<String, String> p, String name) {
        String value = p.get(name);
        if(value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }

    private static int intParam(Map<String, String> p, String name, int defaultValue) {
        return p.containsKey(name) ? Integer.parseInt(p.get(name)) : defaultValue;
    }

    private static String[] split(String value) {
        return value == null || value.isEmpty() ? new String[0] : value.split(",");
    }

    private static boolean addOnce(List<String> list, String value) {
        return !list.contains(value) && list.add(value);
    }

    private Playlist playlist(List<PlaylistItem> items) {
        for(PlaylistItem item: items) {
            // an item's own logo is the icon the engine knows it by
            item.icons = null;
            if(item.poster != null) {
                item.icons = new ChannelIcons();
                item.icons.logo = new String[] {item.poster};
            }
        }
        Playlist playlist = new Playlist();
        playlist.playlist = items.toArray(new PlaylistItem[0]);
        playlist.playlist_hash = Integer.toHexString(mGson.toJson(mState.items).hashCode());
        return playlist;
    }

    private List<PlaylistItem> itemsById(String ids) {
        List<String> wanted = Arrays.asList(split(ids));
        List<PlaylistItem> result = new ArrayList<>();
        for(PlaylistItem item: mState.items) {
            if(wanted.contains(String.valueOf(item.id))) {
                result.add(item);
            }
        }
        return result;
    }

    private PlaylistItem item(Map<String, String> p) {
        List<PlaylistItem> items = itemsById(required(p, "id"));
        if(items.isEmpty()) {
            throw new IllegalArgumentException("no such item: " + p.get("id"));
        }
        return items.get(0);
    }

    /**
     * An item's one source: the item itself.
     */
    private MediaGroupItem mediaGroupItem(PlaylistItem item) {
        MediaGroupItem media = mGson.fromJson(mGson.toJson(item), MediaGroupItem.class);
        media.media_key = "item-" + item.id;
        return media;
    }

    private List<PlaylistItem> search(String query, String category, String country, String language) {
        List<PlaylistItem> result = new ArrayList<>();
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        for(PlaylistItem item: mState.items) {
            if(item.title != null && item.title.toLowerCase(Locale.ROOT).contains(q)
                    && (category == null || item.tags != null && Arrays.asList(item.tags).contains(category))
                    && (country == null || item.countries != null && Arrays.asList(item.countries).contains(country))
                    && (language == null || item.languages != null && Arrays.asList(item.languages).contains(language))) {
                result.add(item);
            }
        }
        return result;
    }

    private List<String> collect(boolean countries) {
        TreeSet<String> values = new TreeSet<>();
        for(PlaylistItem item: mState.items) {
            String[] list = countries ? item.countries : item.languages;
            if(list != null) {
                values.addAll(Arrays.asList(list));
            }
        }
        return new ArrayList<>(values);
    }

    /**
     * Takes the descriptor from the parameter named after its type: infohash, content_id,
     * transport_file_url, local_file_path, video_url or hls_manifest_url.
     */
    private PlaylistItem addItem(Map<String, String> p) {
        PlaylistItem item = new PlaylistItem();
        item.id = mState.nextId++;
        item.title = p.get("title");
        item.tags = split(p.get("categories"));
        item.poster = p.containsKey("logo_path") ? p.get("logo_path") : p.get("logo_url");
        item.enabled = !"0".equals(p.get("enabled"));
        if(p.containsKey("infohash")) {
            item.infohash = p.get("infohash");
        }
        else if(p.containsKey("content_id")) {
            item.content_id = p.get("content_id");
        }
        else if(p.containsKey("video_url") || p.containsKey("hls_manifest_url")) {
            item.url = p.containsKey("video_url") ? p.get("video_url") : p.get("hls_manifest_url");
            item.transport_type = "direct";
        }
        else if(p.containsKey("transport_file_url") || p.containsKey("local_file_path")) {
            item.url = p.containsKey("transport_file_url") ? p.get("transport_file_url") : p.get("local_file_path");
            item.transport_type = "url";
        }
        else {
            throw new IllegalArgumentException("missing content descriptor");
        }
        item.display_number = String.valueOf(mState.items.size() + 1);
        mState.items.add(item);
        return item;
    }

    private AnalyzeContentResponse analyze(String input, String filePath) throws IOException {
        AnalyzeContentResponse response = new AnalyzeContentResponse();
        String value = input != null ? input.trim() : "";
        if(SHA1.matcher(value).matches()) {
            response.content_type = "transport_file";
            response.content_id = value.toLowerCase(Locale.ROOT);
            return response;
        }
        if(value.startsWith("ixritra:") || value.startsWith("magnet:")) {
            Matcher m = Pattern.compile("(?:infohash=|btih:)([0-9a-fA-F]{40})").matcher(value);
            if(!m.find()) {
                throw new IllegalArgumentException("unknown content: " + value);
            }
            response.content_type = "transport_file";
            response.infohash = m.group(1).toLowerCase(Locale.ROOT);
            return response;
        }
        boolean remote = value.startsWith("http://") || value.startsWith("https://");
        String text;
        boolean unbounded = false;
        if(remote) {
            HttpURLConnection connection = open(value);
            // A stream of no stated length goes on: it is live.
            unbounded = connection.getContentLengthLong() < 0;
            text = readAll(connection.getInputStream(), 65536);
        }
        else {
            text = read(null, value.isEmpty() ? filePath : value, 65536);
        }
        response.item_url = value.isEmpty() ? filePath : value;
        response.title = new File(response.item_url).getName();
        if(text.startsWith("#EXTM3U")) {
            boolean hls = text.contains("#EXT-X-");
            response.content_type = !hls ? "playlist" : text.contains("#EXT-X-ENDLIST") ? "hls_vod" : "hls";
        }
        else {
            response.content_type = unbounded ? "direct_stream" : "direct_content";
            response.transport_type = "direct";
        }
        return response;
    }

    /**
     * Direct content, or a complete download, is one file; anything else needs the peer-to-peer
     * network, which is not reachable here.
     */
    private MediaFilesResponse mediaFiles(TransportFileDescriptor descriptor) {
        String url = contentUrl(descriptor, !descriptor.isDirect() && descriptor.getInfohash() != null);
        MediaFilesResponse.MediaFile file = new MediaFilesResponse.MediaFile();
        file.index = 0;
        file.filename = new File(url).getName();
        file.transport_type = "direct";
        file.type = isLive(url) ? "live" : "vod";
        file.mime = "video/mp2t";
        MediaFilesResponse response = new MediaFilesResponse();
        response.files = new MediaFilesResponse.MediaFile[] { file };
        return response;
    }

    private Map<String, Object> startSession(TransportFileDescriptor descriptor) {
        String url = contentUrl(descriptor, descriptor.getInfohash() != null || descriptor.getContentId() != null);
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("playbackSessionId", UUID.randomUUID().toString());
        session.put("playbackUrl", url);
        session.put("isLive", isLive(url) ? 1 : 0);
        return session;
    }

    /**
     * Where the content plays from: this engine's URL of a complete download in the cache, else the
     * descriptor's URL, unless that is missing or the content needs peers.
     */
    private String contentUrl(TransportFileDescriptor descriptor, boolean needsPeers) {
        String infohash = descriptor.getInfohash();
        if(infohash != null && new File(mCacheDir, infohash).isFile()) {
            return "http://127.0.0.1:" + mState.port + "/content/" + infohash;
        }
        if(descriptor.getUrl() == null || needsPeers) {
            throw new IllegalStateException("no peers");
        }
        return descriptor.getUrl();
    }

    /**
     * As analyze tells them apart: a stream of no stated length is live, a file with a length is
     * not. A URL that doesn't answer is taken as live.
     */
    private static boolean isLive(String url) {
        if(!url.startsWith("http://") && !url.startsWith("https://")) {
            return false;
        }
        try {
            HttpURLConnection connection = open(url);
            boolean unbounded = connection.getContentLengthLong() < 0;
            connection.disconnect();
            return unbounded;
        }
        catch(IOException e) {
            return true;
        }
    }

    // M3U playlists

    static class ParsedM3u {
        List<String> epgSources = new ArrayList<>();
        List<PlaylistItem> items = new ArrayList<>();
        List<String> tvgIds = new ArrayList<>();
    }

    static ParsedM3u parseM3u(String text) {
        if(!text.startsWith("#EXTM3U")) {
            throw new IllegalArgumentException("not an M3U playlist");
        }
        ParsedM3u parsed = new ParsedM3u();
        PlaylistItem pending = null;
        String pendingTvgId = null;
        for(String raw: text.split("\r?\n")) {
            String line = raw.trim();
            if(line.startsWith("#EXTM3U")) {
                Matcher m = ATTRIBUTE.matcher(line);
                while(m.find()) {
                    if(m.group(1).equals("url-tvg") || m.group(1).equals("x-tvg-url")) {
                        parsed.epgSources.addAll(Arrays.asList(m.group(2).split(",")));
                    }
                }
            }
            else if(line.startsWith("#EXTINF")) {
                pending = new PlaylistItem();
                pendingTvgId = null;
                int comma = line.lastIndexOf(',');
                pending.title = comma >= 0 ? line.substring(comma + 1).trim() : "";
                Matcher m = ATTRIBUTE.matcher(comma >= 0 ? line.substring(0, comma) : line);
                while(m.find()) {
                    switch(m.group(1)) {
                        case "tvg-id": pendingTvgId = m.group(2); break;
                        case "tvg-logo": pending.poster = m.group(2); break;
                        case "group-title": pending.tags = split(m.group(2).toLowerCase(Locale.ROOT)); break;
                        case "tvg-country": pending.countries = split(m.group(2).toLowerCase(Locale.ROOT)); break;
                        case "tvg-language": pending.languages = split(m.group(2).toLowerCase(Locale.ROOT)); break;
                    }
                }
            }
            else if(!line.isEmpty() && !line.startsWith("#") && pending != null) {
                Matcher hash = Pattern.compile("infohash=([0-9a-fA-F]{40})").matcher(line);
                if(hash.find()) {
                    pending.content_id = hash.group(1).toLowerCase(Locale.ROOT);
                }
                else {
                    pending.url = line;
                    pending.transport_type = "direct";
                }
                parsed.items.add(pending);
                parsed.tvgIds.add(pendingTvgId);
                pending = null;
            }
        }
        return parsed;
    }

    private ExternalPlaylistResponse externalPlaylist(Map<String, String> p) {
        int id = Integer.parseInt(required(p, "id"));
        for(ExternalPlaylistResponse playlist: mState.externalPlaylists) {
            if(playlist.id == id) {
                return playlist;
            }
        }
        throw new IllegalArgumentException("no such playlist: " + id);
    }

    /**
     * Fetches each external playlist again (or just the one with the given id) and replaces its
     * items, keeping the user's changes to items that are still there.
     */
    private void syncExternalPlaylists(int onlyId) throws IOException {
        for(ExternalPlaylistResponse playlist: mState.externalPlaylists) {
            if(onlyId != -1 && playlist.id != onlyId) {
                continue;
            }
            boolean remote = playlist.url.startsWith("http://") || playlist.url.startsWith("https://");
            ParsedM3u parsed = parseM3u(read(remote ? playlist.url : null, remote ? null : playlist.url));
            Map<String, PlaylistItem> old = new HashMap<>();
            for(PlaylistItem item: mState.items) {
                if(item.external_playlist_id == playlist.id) {
                    old.put(item.title + "|" + item.url + "|" + item.content_id, item);
                }
            }
            mState.items.removeIf(item -> item.external_playlist_id == playlist.id);
            for(int i = 0; i < parsed.items.size(); i++) {
                PlaylistItem fresh = parsed.items.get(i);
                PlaylistItem kept = old.get(fresh.title + "|" + fresh.url + "|" + fresh.content_id);
                PlaylistItem item = kept != null ? kept : fresh;
                if(kept == null) {
                    item.id = mState.nextId++;
                    item.external_playlist_id = playlist.id;
                }
                if(parsed.tvgIds.get(i) != null) {
                    mState.tvgIds.put(item.id, parsed.tvgIds.get(i));
                }
                item.display_number = String.valueOf(mState.items.size() + 1);
                mState.items.add(item);
            }
            playlist.last_update = System.currentTimeMillis() / 1000;
            for(String epgUrl: parsed.epgSources) {
                if(mState.epgSources.stream().noneMatch(s -> s.url.equals(epgUrl))) {
                    EpgSource source = new EpgSource();
                    source.id = String.valueOf(mState.nextId++);
                    source.url = epgUrl;
                    source.playlist_id = playlist.id;
                    mState.epgSources.add(source);
                }
            }
        }
        for(EpgSource source: mState.epgSources) {
            if(source.last_update == 0) {
                try {
                    readEpg(source);
                }
                catch(Exception e) {
                    // A guide that can't be read now is read on its next update.
                }
            }
        }
        matchEpg();
    }

    // Program guide

    private EpgSource epgSource(Map<String, String> p) {
        String id = required(p, "id");
        for(EpgSource source: mState.epgSources) {
            if(source.id.equals(id)) {
                return source;
            }
        }
        throw new IllegalArgumentException("no such EPG source: " + id);
    }

    /**
     * Reads an XMLTV guide: each of its channels gets an EPG id, and playlist items whose tvg-id
     * or title names the channel are tied to it.
     */
    private void readEpg(EpgSource source) throws Exception {
        boolean remote = source.url.startsWith("http://") || source.url.startsWith("https://");
        String xml = read(remote ? source.url : null, remote ? null : source.url);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        NodeList channels = doc.getElementsByTagName("channel");
        for(int i = 0; i < channels.getLength(); i++) {
            Element channel = (Element) channels.item(i);
            int epgId = epgId(channel.getAttribute("id"));
            NodeList names = channel.getElementsByTagName("display-name");
            for(int j = 0; j < names.getLength(); j++) {
                mState.epgChannels.put("name:" + names.item(j).getTextContent().trim().toLowerCase(Locale.ROOT), epgId);
            }
        }
        Map<Integer, List<EpgProgram>> read = new HashMap<>();
        NodeList programmes = doc.getElementsByTagName("programme");
        for(int i = 0; i < programmes.getLength(); i++) {
            Element node = (Element) programmes.item(i);
            EpgProgram program = new EpgProgram();
            program.start = parseTime(format, node.getAttribute("start"));
            program.stop = parseTime(format, node.getAttribute("stop"));
            program.title = text(node, "title");
            program.description = text(node, "desc");
            program.episode_title = text(node, "sub-title");
            NodeList numbers = node.getElementsByTagName("episode-num");
            for(int j = 0; j < numbers.getLength(); j++) {
                // xmltv_ns counts from zero: "0.4." is season 1, episode 5
                String[] parts = numbers.item(j).getTextContent().split("\\.", -1);
                if("xmltv_ns".equals(((Element) numbers.item(j)).getAttribute("system")) && parts.length >= 2
                        && !parts[0].trim().isEmpty() && !parts[1].trim().isEmpty()) {
                    program.season_number = String.valueOf(Integer.parseInt(parts[0].trim()) + 1);
                    program.episode_number = String.valueOf(Integer.parseInt(parts[1].trim().split("/")[0]) + 1);
                }
            }
            program.id = mState.nextId++;
            int epgId = epgId(node.getAttribute("channel"));
            read.computeIfAbsent(epgId, k -> new ArrayList<>()).add(program);
        }
        mState.programs.putAll(read);
        source.last_update = System.currentTimeMillis() / 1000;
        matchEpg();
        sendEvent("epg-updated");
    }

    private int epgId(String channelId) {
        Integer id = mState.epgChannels.get("id:" + channelId);
        if(id == null) {
            id = mState.nextId++;
            mState.epgChannels.put("id:" + channelId, id);
        }
        return id;
    }

    private void matchEpg() {
        for(PlaylistItem item: mState.items) {
            String tvgId = mState.tvgIds.get(item.id);
            Integer epgId = tvgId != null ? mState.epgChannels.get("id:" + tvgId) : null;
            if(epgId == null && item.title != null) {
                epgId = mState.epgChannels.get("name:" + item.title.trim().toLowerCase(Locale.ROOT));
            }
            if(epgId != null) {
                item.epg_id = epgId;
            }
        }
    }

    private static long parseTime(SimpleDateFormat format, String value) throws ParseException {
        return format.parse(value.length() == 14 ? value + " +0000" : value).getTime() / 1000;
    }

    private static String text(Element node, String tag) {
        NodeList list = node.getElementsByTagName(tag);
        return list.getLength() > 0 ? list.item(0).getTextContent() : null;
    }

    private static List<Map<String, String>> localeInfo(String[] codes, boolean languages) {
        List<Map<String, String>> result = new ArrayList<>();
        for(String code: codes) {
            Locale locale = languages ? new Locale(code) : new Locale("", code);
            Map<String, String> info = new LinkedHashMap<>();
            info.put("id", code);
            info.put("alpha_2", code);
            info.put("alpha_3", languages ? locale.getISO3Language() : locale.getISO3Country());
            info.put("name", languages ? locale.getDisplayLanguage(Locale.ENGLISH) : locale.getDisplayCountry(Locale.ENGLISH));
            result.add(info);
        }
        return result;
    }

    // Search providers

    private Provider searchProvider(Map<String, String> p) {
        int id = Integer.parseInt(required(p, "id"));
        for(Provider provider: mState.searchProviders) {
            if(provider.id == id) {
                return provider;
            }
        }
        throw new IllegalArgumentException("no such search provider: " + id);
    }

    // Input

    /**
     * The text at a URL or in a file.
     */
    static String read(String url, String path) throws IOException {
        return read(url, path, Integer.MAX_VALUE);
    }

    /**
     * At most limit bytes of it, for a look at what a stream holds.
     */
    static String read(String url, String path, int limit) throws IOException {
        InputStream in;
        if(url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            in = open(url).getInputStream();
        }
        else if(path != null || url != null) {
            in = new FileInputStream(path != null ? path : url);
        }
        else {
            throw new IllegalArgumentException("missing url or path");
        }
        return readAll(in, limit);
    }

    /**
     * A connection to the URL that answered with success.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if(connection.getResponseCode() >= 400) {
            throw new IOException("HTTP " + connection.getResponseCode() + ": " + url);
        }
        return connection;
    }

    private static String readAll(InputStream in, int limit) throws IOException {
        try(InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while(out.size() < limit && (n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
