/*
 * Fetches the app configuration over HTTP with mirror failover. execute hands MirrorFailover a
 * function that builds a Retrofit client for one base URL, runs the caller's request synchronously
 * and turns any non-2xx reply into an IOException. Base URLs come from the build-time endpoint
 * list, each given a trailing slash, together with a supplier that asks the Resolver.
 */
package org.ixritra.engine.appconfig;

import hu.akarnokd.rxjava3.retrofit.RxJava3CallAdapterFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ixritra.client.network.IxriTraHttpClient;
import org.ixritra.client.network.mirrors.MirrorConfig;
import org.ixritra.client.network.mirrors.MirrorFailover;
import org.ixritra.client.network.mirrors.MirrorLogger;
import org.ixritra.resolver.Resolver;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.BuildConfig;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

public class AppConfigApi {
    public interface Interfaces {
        @GET("config/app")
        Call<AppConfig> getAppConfig();
    }

    /**
     * Blocks the calling thread, so it must run off the main thread. A fresh Interfaces and Call
     * are built for each base URL, because a Retrofit Call can be executed only once.
     */
    public static <T> Response<T> execute(ApiCall<T> apiCall) throws IOException {
        return MirrorFailover.executeBlocking(IxriTra.context(), CONFIG, baseUrl -> {
            Interfaces api = retrofitFor(baseUrl).create(Interfaces.class);
            Response<T> response = apiCall.apply(api).execute();
            // Throwing makes an HTTP error count as a failure for that base URL, just like a
            // network error. A 204 is 2xx and passes through.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + baseUrl);
            }
            MirrorLogger.verbose(CONFIG.getName(),
                    "success HTTP " + response.code() + " from " + baseUrl);
            return response;
        });
    }

    private static Retrofit retrofitFor(String baseUrl) {
        // Builds a new Retrofit for each base URL, but every instance shares the one client from
        // IxriTraHttpClient.getShared.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(IxriTraHttpClient.getShared())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build();
    }

    private static final List<String> HARDCODED_URLS;
    private static final MirrorConfig CONFIG;

    static {
        List<String> urls = new ArrayList<>(BuildConfig.APP_CONFIG_ENDPOINTS.length);
        for (String endpoint : BuildConfig.APP_CONFIG_ENDPOINTS) {
            // Retrofit requires base URLs to end in "/". An endpoint ending in "/api" becomes
            // ".../api/", so the relative path "config/app" resolves beneath it instead of
            // replacing "api".
            urls.add(endpoint + "/");
        }
        HARDCODED_URLS = urls;
        // The lambda runs only when MirrorConfig invokes it, so the Resolver is queried at that
        // moment, not at class load.
        CONFIG = new MirrorConfig(
                "app-config",
                "app_config_last_good_url",
                HARDCODED_URLS,
                () -> Resolver.getInstance(IxriTra.context()).getAppConfigEndpoints()
        );
    }

    /**
     * Lets callers choose which Interfaces method execute runs against each base URL.
     */
    public interface ApiCall<T> {
        Call<T> apply(Interfaces api);
    }
}
