/*
 * Wraps the engine's HTTP API through one Retrofit instance per host and port. An OkHttp
 * interceptor on it appends the current access token to each request. Callback methods go through
 * call() and apiCall(), which run on ThreadManager's background thread and post to the main
 * thread. Observable methods go through rx(), which runs on the io scheduler and emits on the main
 * thread. A BehaviorSubject holds the engine's state (running, host, port, tokens), which setState
 * and keepRunning replace and the interceptor reads on every request.
 */
package org.ixritra.sdk.controller;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import hu.akarnokd.rxjava3.retrofit.RxJava3CallAdapterFactory;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.RemoteAddress;
import org.ixritra.sdk.api.response.ValidateInAppPurchaseResponse;
import org.ixritra.sdk.controller.api.TransportFileDescriptor;
import org.ixritra.sdk.controller.api.response.*;
import org.ixritra.sdk.preferences.CommonPreferences;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.ThreadManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The client of the engine's HTTP API. Every call is GET /server/api?method=NAME&token=TOKEN&...
 * and answers {"result": ..., "error": {"message": ...}}. getInstance() talks to the local engine
 * (127.0.0.1, port from the local_engine_port setting, 6878 by default), create() to a remote one.
 * Callbacks run on the main thread.
 */
public class EngineApi {
    private static final String TAG = "AS/EngineApi";

    public static final int STATUS_OK = 1;
    /**
     * Used when the local_engine_port setting is empty and when the state holds no port.
     */
    public static final int DEFAULT_PORT = 6878;
    private static final String API_PATH = "/server/api";

    /**
     * The local engine's client, made lazily under the class lock; clients from create() are not
     * kept here.
     */
    private static EngineApi sInstance;

    private final Gson mGson = new Gson();
    /**
     * Seeded in the constructor and only ever replaced by whole new EngineApiState values, so the
     * getters read getValue() without a null check.
     */
    private final BehaviorSubject<EngineApiState> mState;
    /**
     * These three are replaced together by connect() whenever the port changes.
     */
    private Retrofit mRetrofit;
    private HttpService mService;
    private Service mApi;
    /**
     * The socket for a running engine's events, null until the start sequence in setState installs
     * it.
     */
    private EngineWebSocketClient mEventSocket;
    /**
     * The start sequence in flight; disposing it makes that sequence discard its socket and skip
     * announcing running.
     */
    private CompositeDisposable mPendingStart;

    /**
     * The generic call used for the engine and for the search providers' servers.
     */
    private interface HttpService {
        /**
         * The url resolves against the Retrofit base URL, and the two maps become query parameters
         * and headers.
         */
        @GET
        Call<ResponseBody> get(@Url String url, @QueryMap Map<String, String> params, @HeaderMap Map<String, String> headers);
    }

    /**
     * The account calls of the engine.
     */
    public interface Service {
        /**
         * The method name sits in the fixed path; the token query parameter is added by the
         * interceptor from connect().
         */
        @GET(API_PATH + "?method=list_bound_devices")
        Observable<EngineApiResponse<ListBoundDevicesResponse>> listBoundDevices(@Query("ace_auth_token") String aceAuthToken);

        @GET(API_PATH + "?method=unbind_device")
        Observable<EngineApiResponse<UnbindDeviceResponse>> unbindDevice(@Query("ace_auth_token") String aceAuthToken, @Query("device_id") String deviceId);
    }

    private EngineApi(String host, int port, String accessToken, boolean running) {
        // The API access token, the last state field, starts out null.
        mState = BehaviorSubject.createDefault(new EngineApiState(running, host, port, accessToken, null));
        connect(host, port);
    }

    /**
     * The port comes from the local_engine_port setting when it is non-empty, so "6880" gives
     * 6880; a non-numeric value makes parseInt throw NumberFormatException. The local engine
     * starts as not running until setState says otherwise.
     */
    public static synchronized EngineApi getInstance() {
        if(sInstance == null) {
            int port = DEFAULT_PORT;
            String portSetting = CommonPreferences.getString(IxriTra.context(), "local_engine_port", null);
            if(!TextUtils.isEmpty(portSetting)) {
                port = Integer.parseInt(portSetting);
            }
            String token = CommonPreferences.getString(IxriTra.context(), "local_engine_token", null);
            sInstance = new EngineApi("127.0.0.1", port, token, false);
        }
        return sInstance;
    }

    public static EngineApi create(RemoteAddress address) {
        // A remote engine counts as running from the start and has no token, so the interceptor
        // adds none.
        return new EngineApi(address.getHost(), address.getPort(), null, true);
    }

    private void connect(String host, int port) {
        // A new client each time, because the base URL below is fixed to this host and port.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    // The token is read per request, so a changed token takes effect without
                    // rebuilding the client; with no token the request goes out unchanged.
                    String token = getAccessToken();
                    if(token == null) {
                        return chain.proceed(chain.request());
                    }
                    // For example, a request with ?method=get_version and token abc goes out with
                    // &token=abc appended.
                    HttpUrl url = chain.request().url().newBuilder().addQueryParameter("token", token).build();
                    return chain.proceed(chain.request().newBuilder().url(url).build());
                })
                .build();
        // Observables from Service are subscribed on the io scheduler through this call adapter.
        mRetrofit = new Retrofit.Builder()
                .baseUrl("http://" + host + ":" + port + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build();
        mService = mRetrofit.create(HttpService.class);
        mApi = mRetrofit.create(Service.class);
    }

    // State

    /**
     * Called by the engine's connection when it starts or stops. A running engine's events come
     * through its WebSocket, whose port the version call names; the engine is announced as
     * running once they come, so that whoever loads on that misses none.
     */
    public synchronized void setState(boolean running, int port, String accessToken) {
        // Steps, in order: cancel any start still pending, rebuild the client if the port moved,
        // publish not running, and drop the old event socket. Then, for a running engine, fetch
        // the version, connect the socket and only after that publish running.
        EngineApiState state = mState.getValue();
        // Another client of the same running engine (the TV activity's, the manager's) changes
        // nothing: the event socket stays, so no event is lost while it would reconnect.
        if(running && state.getRunning() && port == getPort() && java.util.Objects.equals(accessToken, state.getAccessToken())) {
            return;
        }
        // Disposing the earlier start first keeps it from announcing running with an older port or
        // token.
        if(mPendingStart != null) {
            mPendingStart.dispose();
            mPendingStart = null;
        }
        // getPort still reads the old state here, so this compares the old port with the new one.
        if(port != getPort()) {
            connect(state.getHost(), port);
        }
        // Published as not running even when running is true; only the start sequence below
        // announces running. The API access token carries over.
        mState.onNext(new EngineApiState(false, state.getHost(), port, accessToken, state.getApiAccessToken()));
        if(mEventSocket != null) {
            mEventSocket.shutdown();
            mEventSocket = null;
        }
        if(running) {
            // Held in a local as well as the field, so the lambdas test this start's disposal and
            // not a later one's.
            final CompositeDisposable start = new CompositeDisposable();
            mPendingStart = start;
            // getVersion emits on the main thread, so observeOn moves the socket connect back onto
            // an io thread. A failed version call is logged and then treated as complete, so the
            // engine is still announced running, only with no event socket.
            start.add(getVersion()
                    .observeOn(Schedulers.io())
                    .doOnNext(version -> {
                        // A version with no WebSocket port (0 or less) skips the socket but still
                        // reaches the running announcement.
                        if(version.websocketPort > 0) {
                            EngineWebSocketClient socket = new EngineWebSocketClient(java.net.URI.create("ws://" + getHost() + ":" + version.websocketPort));
                            // Waits up to 5 seconds on the io thread.
                            socket.connectBlocking(5, java.util.concurrent.TimeUnit.SECONDS);
                            synchronized(EngineApi.this) {
                                // setState may have run again while this thread waited, so under
                                // the lock a superseded start closes its own socket instead of
                                // installing it.
                                if(start.isDisposed()) {
                                    socket.shutdown();
                                }
                                else {
                                    mEventSocket = socket;
                                }
                            }
                        }
                    })
                    .ignoreElements()
                    .doOnError(e -> Logger.e(TAG, "setState: no version", e))
                    .onErrorComplete()
                    .subscribe(() -> {
                        synchronized(EngineApi.this) {
                            // The same disposal check as for the socket, so a superseded start
                            // never publishes running.
                            if(!start.isDisposed()) {
                                // state is the snapshot taken on entry, so the host and API access
                                // token are those from before this call.
                                mState.onNext(new EngineApiState(true, state.getHost(), port, accessToken, state.getApiAccessToken()));
                            }
                        }
                    }));
        }
    }

    /**
     * A BehaviorSubject, so each new subscriber first gets the current state.
     */
    public Observable<EngineApiState> observeState() {
        return mState;
    }

    public boolean isRunning() {
        return mState.getValue().getRunning();
    }

    public String getHost() {
        return mState.getValue().getHost();
    }

    public int getPort() {
        Integer port = mState.getValue().getPort();
        // The port in EngineApiState is nullable; null reads as 6878.
        return port == null ? DEFAULT_PORT : port;
    }

    public String getAccessToken() {
        return mState.getValue().getAccessToken();
    }

    public Service api() {
        return mApi;
    }

    // Generic calls

    private static Map<String, String> params(Object... keysAndValues) {
        // Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key. LinkedHashMap keeps the given order in the query. For example, params("ids",
        // new long[]{3, 5}, "force", true, "name", null) gives {ids="3,5", force="1"}.
        Map<String, String> params = new LinkedHashMap<>();
        for(int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            // long[] is not an Object[], so it needs its own join.
            if(value instanceof long[]) {
                value = join((long[]) value);
            }
            else if(value instanceof Object[]) {
                value = TextUtils.join(",", (Object[]) value);
            }
            else if(value instanceof List) {
                value = TextUtils.join(",", (List<?>) value);
            }
            else if(value instanceof Boolean) {
                value = ((Boolean) value) ? "1" : "0";
            }
            // A null value leaves its key out entirely, so optional arguments need no checks at
            // the call site.
            if(value != null) {
                params.put((String) keysAndValues[i], String.valueOf(value));
            }
        }
        return params;
    }

    private static String join(long[] values) {
        // For example, {1, 2, 3} gives "1,2,3", and an empty array gives "".
        StringBuilder sb = new StringBuilder();
        for(long value: values) {
            if(sb.length() > 0) {
                sb.append(',');
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Calls url on the given server in the background and hands the envelope's result or error to
     * the callback on the main thread. The first argument is kept for callers that pass it.
     */
    public static <T> void apiCall(Retrofit retrofit, boolean get, String url, Map<String, String> params,
                                   String accessToken, Map<String, String> headers, String caller,
                                   final Callback<T> callback, final TypeToken<EngineApiResponse<T>> type) {
        // A fresh proxy on the given Retrofit, so the request goes to that server's base URL.
        final HttpService service = retrofit.create(HttpService.class);
        // Copied so that adding the token leaves the caller's map as it was.
        final Map<String, String> query = new HashMap<>(params);
        if(accessToken != null) {
            query.put("token", accessToken);
        }
        // Retrofit's @HeaderMap rejects a null map, so a missing one becomes empty.
        final Map<String, String> requestHeaders = headers == null ? new HashMap<>() : headers;
        ThreadManager.getInstance().runBackground(() -> {
            EngineApiResponse<T> response;
            try {
                // Blocks this background thread until the reply is read and parsed.
                response = execute(service.get(url, query, requestHeaders), type);
            }
            catch(IOException e) {
                Logger.e(TAG, "apiCall: " + (caller != null ? caller : url) + " failed", e);
                // A network or HTTP failure reaches the callback as its message, or "request
                // failed" when there is none.
                deliverError(callback, e.getMessage() != null ? e.getMessage() : "request failed");
                return;
            }
            // An engine error wins over any result in the same envelope.
            if(response.error != null) {
                deliverError(callback, response.error.message);
            }
            else if(callback != null) {
                final T result = response.result;
                ThreadManager.getInstance().runOnMainThread(() -> callback.notifySuccess(result));
            }
        });
    }

    private static void deliverError(Callback<?> callback, String message) {
        if(callback != null) {
            ThreadManager.getInstance().runOnMainThread(() -> callback.notifyError(message));
        }
    }

    /**
     * Reads the whole body as text. A non-2xx reply is still parsed when its body starts with "{",
     * so an error envelope sent with an error status reaches the caller with its message.
     * Otherwise a 500 reply becomes IOException("HTTP 500"). An empty body parses to null under
     * Gson and fails below.
     */
    private static <T> EngineApiResponse<T> execute(Call<ResponseBody> call, TypeToken<EngineApiResponse<T>> type) throws IOException {
        Response<ResponseBody> response = call.execute();
        ResponseBody body = response.isSuccessful() ? response.body() : response.errorBody();
        String text = body == null ? "" : body.string();
        if(!response.isSuccessful() && !text.startsWith("{")) {
            throw new IOException("HTTP " + response.code());
        }
        EngineApiResponse<T> parsed = new Gson().fromJson(text, type.getType());
        if(parsed == null) {
            throw new IOException("empty response");
        }
        return parsed;
    }

    private <T> void call(String method, Map<String, String> params, Callback<T> callback, TypeToken<EngineApiResponse<T>> type) {
        // The params map comes from params(), so it is a fresh map that can take the method. No
        // token is passed, because the interceptor adds it.
        params.put("method", method);
        apiCall(mRetrofit, true, API_PATH, params, null, null, method, callback, type);
    }

    /**
     * The same call as an Observable that emits the result once on the main thread, or fails with
     * the engine's error.
     */
    private <T> Observable<T> rx(String method, Map<String, String> params, TypeToken<EngineApiResponse<T>> type) {
        // Nothing is sent until subscription, and each subscription sends the request again.
        params.put("method", method);
        return Observable.fromCallable(() -> {
            EngineApiResponse<T> response = execute(mService.get(API_PATH, params, new HashMap<>()), type);
            if(response.error != null) {
                // The engine's error message becomes the Observable's error.
                throw new Exception(response.error.message);
            }
            // RxJava fails the stream with NullPointerException when this is null, so these calls
            // need the engine to send a result.
            return response.result;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private Completable completable(String method, Map<String, String> params) {
        // Object accepts any result, which ignoreElements then drops, so only completion or the
        // engine error remains.
        return rx(method, params, new TypeToken<EngineApiResponse<Object>>() {}).ignoreElements();
    }

    // Engine

    public Observable<VersionResponse> getVersion() {
        // setState reads websocketPort from this reply to find the event socket.
        return rx("get_version", params(), new TypeToken<EngineApiResponse<VersionResponse>>() {});
    }

    public Observable<Boolean> checkAccessToken(String token) {
        return rx("check_access_token", params("access_token", token), new TypeToken<EngineApiResponse<Boolean>>() {});
    }

    public Observable<ServerParamsResponse> getServerParamsRx() {
        return rx("get_server_params", params(), new TypeToken<EngineApiResponse<ServerParamsResponse>>() {});
    }

    public Observable<Boolean> setHttpPort(int port) {
        // Once the engine confirms, the client is rebuilt for the new port, and the state takes
        // that port while keeping its running flag. Both steps run on the main thread after the
        // reply from the old port.
        return rx("set_http_port", params("port", port), new TypeToken<EngineApiResponse<Boolean>>() {})
                .doOnNext(ok -> {
                    connect(getHost(), port);
                    keepRunning(port, getAccessToken());
                });
    }

    public Observable<Boolean> setAccessToken(String token) {
        // The interceptor reads the token from the state, so calls after this carry the new one.
        return rx("set_access_token", params("access_token", token), new TypeToken<EngineApiResponse<Boolean>>() {})
                .doOnNext(ok -> keepRunning(getPort(), token));
    }

    /**
     * The engine goes on as it runs, now on this port and with this token.
     */
    private void keepRunning(int port, String token) {
        // Bypasses setState, so the event socket and any pending start are left as they are.
        mState.onNext(new EngineApiState(isRunning(), getHost(), port, token, mState.getValue().getApiAccessToken()));
    }

    public void setDebugLevel(int level, Callback<Boolean> callback) {
        call("set_debug_level", params("level", level), callback, new TypeToken<EngineApiResponse<Boolean>>() {});
    }

    public void validateInAppPurchase(String sku, String purchaseToken, Callback<ValidateInAppPurchaseResponse> callback) {
        call("validate_in_app_purchase", params("sku", sku, "purchase_token", purchaseToken), callback,
                new TypeToken<EngineApiResponse<ValidateInAppPurchaseResponse>>() {});
    }

    // Account

    /**
     * The engine account's state; a signed-out account has auth level 0.
     */
    public void getAuthData(Callback<AuthData> callback) {
        call("get_auth_data", params(), callback, new TypeToken<EngineApiResponse<AuthData>>() {});
    }

    public void signIn(String email, String password, Callback<AuthData> callback) {
        call("sign_in", params("email", email, "password", password), callback, new TypeToken<EngineApiResponse<AuthData>>() {});
    }

    public void signOut(Callback<Boolean> callback) {
        call("sign_out", params(), callback, new TypeToken<EngineApiResponse<Boolean>>() {});
    }

    // Playback

    /**
     * Starts the engine's playback session for the content: the session holds the URL to play.
     */
    public void startSession(TransportFileDescriptor descriptor, String outputFormat, int streamIndex, Callback<org.ixritra.sdk.EngineSession> callback) {
        // The descriptor travels as its JSON text in a single query parameter.
        call("start_session", params("descriptor", descriptor.toJson(), "output_format", outputFormat, "stream_index", streamIndex),
                callback, new TypeToken<EngineApiResponse<org.ixritra.sdk.EngineSession>>() {});
    }

    /**
     * These session calls pass no callback, so their outcome, errors included, is dropped.
     */
    public void setHlsStream(String playbackSessionId, int streamIndex) {
        call("set_hls_stream", params("playback_session_id", playbackSessionId, "stream_index", streamIndex), null,
                new TypeToken<EngineApiResponse<Boolean>>() {});
    }

    public void liveSeek(String playbackSessionId, int position) {
        call("live_seek", params("playback_session_id", playbackSessionId, "position", position), null,
                new TypeToken<EngineApiResponse<Boolean>>() {});
    }

    public void stopSession(String playbackSessionId) {
        call("stop_session", params("playback_session_id", playbackSessionId), null, new TypeToken<EngineApiResponse<Boolean>>() {});
    }

    // Playlist

    public Observable<Playlist> sync(boolean syncAccount, int syncExternalPlaylist) {
        // Booleans go as 1 or 0, so sync(true, 7) sends sync_account=1 and external_playlist_id=7.
        return rx("sync", params("sync_account", syncAccount, "external_playlist_id", syncExternalPlaylist),
                new TypeToken<EngineApiResponse<Playlist>>() {});
    }

    public void getPlaylistAsync(boolean fromCache, int externalPlaylistId, Callback<Playlist> callback) {
        call("get_playlist", params("from_cache", fromCache, "external_playlist_id", externalPlaylistId), callback,
                new TypeToken<EngineApiResponse<Playlist>>() {});
    }

    public void getPlaylistItems(long[] ids, Callback<Playlist> callback) {
        // The same engine method as getPlaylistAsync, but asked for the given ids as one comma
        // list, such as ids=4,9.
        call("get_playlist", params("ids", ids), callback, new TypeToken<EngineApiResponse<Playlist>>() {});
    }

    public void getPlaylistSize(Callback<Integer> callback) {
        call("get_playlist_size", params(), callback, new TypeToken<EngineApiResponse<Integer>>() {});
    }

    public void searchPlaylist(String query, String category, String country, String language, Callback<Playlist> callback) {
        call("search_playlist", params("query", query, "category", category, "country", country, "language", language),
                callback, new TypeToken<EngineApiResponse<Playlist>>() {});
    }

    public Observable<String[]> getPlaylistCountries() {
        return rx("get_playlist_countries", params(), new TypeToken<EngineApiResponse<String[]>>() {});
    }

    public Observable<String[]> getPlaylistLanguages() {
        return rx("get_playlist_languages", params(), new TypeToken<EngineApiResponse<String[]>>() {});
    }

    public void addPlaylistItem(String descriptorType, String descriptorValue, String title, String category,
                                String[] categories, String logoUrl, String logoPath, int enabled, Callback<Integer> callback) {
        // descriptorType is used as the parameter name and descriptorValue as its value. A null
        // title, category, categories or logo field is left out.
        call("add_playlist_item", params(descriptorType, descriptorValue, "title", title, "category", category,
                "categories", categories, "logo_url", logoUrl, "logo_path", logoPath, "enabled", enabled),
                callback, new TypeToken<EngineApiResponse<Integer>>() {});
    }

    public void updatePlaylistItem(long id, String title, String[] tags, String logoUrl, String logoPath,
                                   String epgId, boolean favorite, Callback<Boolean> callback) {
        call("update_playlist_item", params("id", id, "title", title, "tags", tags, "logo_url", logoUrl,
                "logo_path", logoPath, "epg_id", epgId, "is_favorite", favorite),
                callback, new TypeToken<EngineApiResponse<Boolean>>() {});
    }

    public Completable enablePlaylistItem(boolean fromUser, long id, boolean enabled) {
        // A single id goes through the batch call as a one-element array.
        return enablePlaylistItems(fromUser, new long[] { id }, enabled);
    }

    public Completable enablePlaylistItems(boolean fromUser, long[] ids, boolean enabled) {
        return completable("set_playlist_items_enabled", params("from_user", fromUser, "ids", ids, "enabled", enabled));
    }

    public Completable playlistItemSetFavorite(boolean fromUser, long id, boolean favorite) {
        return completable("set_playlist_item_favorite", params("from_user", fromUser, "id", id, "is_favorite", favorite));
    }

    public Completable playlistItemSetLocked(boolean fromUser, long id, boolean locked) {
        return completable("set_playlist_item_locked", params("from_user", fromUser, "id", id, "locked", locked));
    }

    public void playlistDeleteItem(long id, Callback<String> callback) {
        call("delete_playlist_item", params("id", id), callback, new TypeToken<EngineApiResponse<String>>() {});
    }

    public void clearPlaylist(Callback<String> callback) {
        call("clear_playlist", params(), callback, new TypeToken<EngineApiResponse<String>>() {});
    }

    public void analyzeContent(String input, String filePath, Callback<AnalyzeContentResponse> callback) {
        call("analyze_content", params("input", input, "file_path", filePath), callback,
                new TypeToken<EngineApiResponse<AnalyzeContentResponse>>() {});
    }

    public void analyzeDeferredPlaylistItems(boolean force, List<Long> ids, Callback<EngineApiResponse<DeferredAnalyzeResponse>[]> callback) {
        // Each element of the result is its own envelope, so a failure for one item arrives inside
        // the array and not as an error of the call. ids is a List, joined by commas.
        call("analyze_deferred_playlist_items", params("force", force, "ids", ids), callback,
                new TypeToken<EngineApiResponse<EngineApiResponse<DeferredAnalyzeResponse>[]>>() {});
    }

    public void getMediaFiles(TransportFileDescriptor descriptor, Callback<MediaFilesResponse> callback) {
        call("get_media_files", params("descriptor", descriptor.toJson()), callback,
                new TypeToken<EngineApiResponse<MediaFilesResponse>>() {});
    }

    public Observable<MediaFilesResponse> getMediaFilesRx(TransportFileDescriptor descriptor) {
        // The same request as getMediaFiles, as an Observable.
        return rx("get_media_files", params("descriptor", descriptor.toJson()), new TypeToken<EngineApiResponse<MediaFilesResponse>>() {});
    }

    // Media groups: the sources of a playlist item

    public void getMediaGroup(long itemId, Callback<MediaGroup> callback) {
        call("get_media_group", params("id", itemId), callback, new TypeToken<EngineApiResponse<MediaGroup>>() {});
    }

    public void mediaGroupSwitchMedia(long itemId, String mediaKey, boolean fromUser, Callback<MediaGroupItemWrapper> callback) {
        call("media_group_switch_media", params("id", itemId, "media_key", mediaKey, "from_user", fromUser), callback,
                new TypeToken<EngineApiResponse<MediaGroupItemWrapper>>() {});
    }

    public void mediaGroupSwitchAuto(long itemId, String mediaKey, boolean autoSwitch, Callback<MediaGroupSwitchSession> callback) {
        // autoSwitch and the other booleans here go as 1 or 0.
        call("media_group_switch_auto", params("id", itemId, "media_key", mediaKey, "auto_switch", autoSwitch), callback,
                new TypeToken<EngineApiResponse<MediaGroupSwitchSession>>() {});
    }

    public void mediaGroupInitBackgroundSearch(long itemId, Callback<MediaGroupSwitchSession> callback) {
        call("media_group_init_background_search", params("id", itemId), callback,
                new TypeToken<EngineApiResponse<MediaGroupSwitchSession>>() {});
    }

    public void mediaGroupNotifyMediaFailed(long itemId, String mediaKey, String sessionId, Callback<MediaGroupItemWrapper> callback) {
        call("media_group_notify_media_failed", params("id", itemId, "media_key", mediaKey, "session_id", sessionId), callback,
                new TypeToken<EngineApiResponse<MediaGroupItemWrapper>>() {});
    }

    public void mediaGroupNotifyMediaStarted(long itemId, String mediaKey, String sessionId) {
        // No callback, so the engine's answer is dropped.
        call("media_group_notify_media_started", params("id", itemId, "media_key", mediaKey, "session_id", sessionId), null,
                new TypeToken<EngineApiResponse<Boolean>>() {});
    }

    public Observable<MediaGroupItemWrapper> mediaGroupSetMediaStatus(long itemId, String mediaKey, int status) {
        return rx("media_group_set_media_status", params("id", itemId, "media_key", mediaKey, "status", status),
                new TypeToken<EngineApiResponse<MediaGroupItemWrapper>>() {});
    }

    public Observable<Boolean> getMediaGroupSearchResults(long itemId, int limit) {
        return rx("get_media_group_search_results", params("id", itemId, "limit", limit), new TypeToken<EngineApiResponse<Boolean>>() {});
    }

    public void searchByInfohashes(List<String> infohashes, Callback<MediaGroupSwitchSession> callback) {
        // The list goes as one comma-joined infohashes parameter.
        call("search_by_infohashes", params("infohashes", infohashes), callback,
                new TypeToken<EngineApiResponse<MediaGroupSwitchSession>>() {});
    }

    public Observable<NetworkConnectionStatusResponse> getNetworkConnectionStatus() {
        return rx("get_network_connection_status", params(), new TypeToken<EngineApiResponse<NetworkConnectionStatusResponse>>() {});
    }

    // External playlists

    public void parsePlaylist(String url, String path, Callback<ParsePlaylistResponse> callback) {
        call("parse_playlist", params("url", url, "path", path), callback, new TypeToken<EngineApiResponse<ParsePlaylistResponse>>() {});
    }

    public void addExternalPlaylist(String type, String category, String name, String url, String path, String login,
                                    String password, int updateIntervalHours, boolean sync, Callback<Integer> callback) {
        // The hours go under update_interval and sync as 1 or 0; a null login or password is left
        // out.
        call("add_external_playlist", params("type", type, "category", category, "name", name, "url", url, "path", path,
                "login", login, "password", password, "update_interval", updateIntervalHours, "sync", sync),
                callback, new TypeToken<EngineApiResponse<Integer>>() {});
    }

    public void editExternalPlaylist(int id, String category, String name, String login, String password,
                                     int updateIntervalHours, Callback<String> callback) {
        // Only these fields are sent; the playlist's type, url and path are not part of an edit.
        call("edit_external_playlist", params("id", id, "category", category, "name", name, "login", login,
                "password", password, "update_interval", updateIntervalHours),
                callback, new TypeToken<EngineApiResponse<String>>() {});
    }

    public void deleteExternalPlaylist(int id, Callback<String> callback) {
        call("delete_external_playlist", params("id", id), callback, new TypeToken<EngineApiResponse<String>>() {});
    }

    public void getExternalPlaylist(int id, Callback<ExternalPlaylistResponse> callback) {
        call("get_external_playlist", params("id", id), callback, new TypeToken<EngineApiResponse<ExternalPlaylistResponse>>() {});
    }

    public void getExternalPlaylists(Callback<ExternalPlaylistsResponse> callback) {
        call("get_external_playlists", params(), callback, new TypeToken<EngineApiResponse<ExternalPlaylistsResponse>>() {});
    }

    // EPG

    public void addEpgSource(String language, int format, String url, int id, Integer playlistId, Callback<AddEpgSourceResponse> callback) {
        // playlistId is an Integer so that null leaves playlist_id out of the query, while id, as
        // an int, is always sent.
        call("add_epg_source", params("language", language, "format", format, "url", url, "id", id, "playlist_id", playlistId),
                callback, new TypeToken<EngineApiResponse<AddEpgSourceResponse>>() {});
    }

    public void updateEpgSource(String id, Callback<String> callback) {
        call("update_epg_source", params("id", id), callback, new TypeToken<EngineApiResponse<String>>() {});
    }

    public void deleteEpgSource(String id, Callback<String> callback) {
        call("delete_epg_source", params("id", id), callback, new TypeToken<EngineApiResponse<String>>() {});
    }

    public void getEpgSources(String language, Integer playlistId, Callback<EpgSourcesResponse> callback) {
        // A null language or playlistId drops that filter from the query.
        call("get_epg_sources", params("language", language, "playlist_id", playlistId), callback,
                new TypeToken<EngineApiResponse<EpgSourcesResponse>>() {});
    }

    public void getEpgProgram(long epgId, boolean withDescription, long minStop, long maxStop, Callback<EpgProgram[]> callback) {
        // with_description goes as 1 or 0; min_stop and max_stop are sent as given.
        call("get_epg_program", params("epg_id", epgId, "with_description", withDescription, "min_stop", minStop, "max_stop", maxStop),
                callback, new TypeToken<EngineApiResponse<EpgProgram[]>>() {});
    }

    public Observable<String[]> getPreferredEpgLanguages() {
        return rx("get_preferred_epg_languages", params(), new TypeToken<EngineApiResponse<String[]>>() {});
    }

    public Observable<LanguageInfoResponse[]> getAvailableEpgLanguages() {
        return rx("get_available_epg_languages", params(), new TypeToken<EngineApiResponse<LanguageInfoResponse[]>>() {});
    }

    public Observable<String[]> getPreferredEpgCountries() {
        return rx("get_preferred_epg_countries", params(), new TypeToken<EngineApiResponse<String[]>>() {});
    }

    public Observable<CountryInfoResponse[]> getAvailableEpgCountries() {
        return rx("get_available_epg_countries", params(), new TypeToken<EngineApiResponse<CountryInfoResponse[]>>() {});
    }

    public Observable<Boolean> addPreferredEpgLanguage(String id) {
        return rx("add_preferred_epg_language", params("id", id), new TypeToken<EngineApiResponse<Boolean>>() {});
    }

    public Observable<Boolean> removePreferredEpgLanguage(String id) {
        return rx("remove_preferred_epg_language", params("id", id), new TypeToken<EngineApiResponse<Boolean>>() {});
    }

    public Observable<Boolean> addPreferredEpgCountry(String id) {
        return rx("add_preferred_epg_country", params("id", id), new TypeToken<EngineApiResponse<Boolean>>() {});
    }

    public Observable<Boolean> removePreferredEpgCountry(String id) {
        return rx("remove_preferred_epg_country", params("id", id), new TypeToken<EngineApiResponse<Boolean>>() {});
    }

    // Search providers

    public void getSearchProviders(Callback<SearchProvidersResponse> callback) {
        call("get_search_providers", params(), callback, new TypeToken<EngineApiResponse<SearchProvidersResponse>>() {});
    }

    public void addSearchProvider(String name, String url, String collectionId, Callback<Integer> callback) {
        call("add_search_provider", params("name", name, "url", url, "collection_id", collectionId), callback,
                new TypeToken<EngineApiResponse<Integer>>() {});
    }

    public void updateSearchProvider(int id, String name, int enabled, Callback<Boolean> callback) {
        // enabled is an int here, sent as its number, not converted like a Boolean.
        call("update_search_provider", params("id", id, "name", name, "enabled", enabled), callback,
                new TypeToken<EngineApiResponse<Boolean>>() {});
    }

    public void deleteSearchProvider(int id, Callback<Boolean> callback) {
        call("delete_search_provider", params("id", id), callback, new TypeToken<EngineApiResponse<Boolean>>() {});
    }

    public void checkSearchProvider(String url, String collectionId, Callback<CheckSearchProviderResponse> callback) {
        call("check_search_provider", params("url", url, "collection_id", collectionId), callback,
                new TypeToken<EngineApiResponse<CheckSearchProviderResponse>>() {});
    }

    public void getContentProviders(String language, Callback<ContentProvidersResponse> callback) {
        call("get_content_providers", params("language", language), callback,
                new TypeToken<EngineApiResponse<ContentProvidersResponse>>() {});
    }

    // Logos

    public void getLogosInfo(Callback<LogosInfoResponse> callback) {
        call("get_logos_info", params(), callback, new TypeToken<EngineApiResponse<LogosInfoResponse>>() {});
    }

    public void removeAllLogos(Callback<Boolean> callback) {
        call("remove_all_logos", params(), callback, new TypeToken<EngineApiResponse<Boolean>>() {});
    }

    public void uploadLogos(String path, Callback<Boolean> callback) {
        // path is passed to the engine as is.
        call("upload_logos", params("path", path), callback, new TypeToken<EngineApiResponse<Boolean>>() {});
    }
}
