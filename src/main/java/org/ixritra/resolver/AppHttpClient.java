package org.ixritra.resolver;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Process-wide OkHttpClient that every client in this package is derived from through
 * newBuilder().
 */
public class AppHttpClient {
    public static OkHttpClient getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Holder idiom: the client is built lazily and thread-safely when getInstance() first loads
     * this class.
     */
    private static class InstanceHolder {
        private static final OkHttpClient instance = createClient();

        /**
         * The long timeouts (240 s connect, 300 s read) carry over to every client derived from
         * this one.
         */
        private static OkHttpClient createClient() {
            return new OkHttpClient.Builder()
                    .connectTimeout(240, TimeUnit.SECONDS)
                    .readTimeout(300, TimeUnit.SECONDS)
                    .build();
        }
    }
}
