/*
 * Serves WebView resource requests through OkHttp, so that host lookups go through Resolver's
 * remote config. handle copies the request's headers and CookieManager's cookie for the URL into
 * an OkHttp request. It runs the request on a client from makeClient and turns the response into a
 * WebResourceResponse, storing Set-Cookie values back into CookieManager. getHttpClientBuilder and
 * addResolver put the same CustomDNS, and optionally the HostRewriter interceptor, on builders for
 * other callers.
 */
package org.ixritra.resolver;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.ixritra.sdk.utils.Logger;

public class CustomNetworkHandler {
    private final static String TAG = "AS/CNH";

    /**
     * Blocks until the response headers arrive, and an IOException from the call propagates to the
     * caller. The body is not read here; the stream handed to WebView is the live response body.
     */
    public static WebResourceResponse handle(Context context, WebResourceRequest request, boolean rewriteRequest) throws IOException {
        CookieManager cookieManager = CookieManager.getInstance();
        String requestUrl = request.getUrl().toString();
        // Null or empty when no cookie is stored for the URL, in which case no Cookie header is
        // added.
        String cookie = cookieManager.getCookie(requestUrl);

        Request.Builder builder = new Request.Builder().url(requestUrl);
        for(Map.Entry<String,String> entry : request.getRequestHeaders().entrySet()){
            builder.addHeader(entry.getKey(), entry.getValue());
        }

        if(!TextUtils.isEmpty(cookie)) {
            builder.addHeader("Cookie", cookie);
        }

        Request okRequest = builder.build();

        // A new client is built for each request. Because it derives from the shared AppHttpClient
        // instance through newBuilder, it keeps that instance's timeouts, connection pool and
        // dispatcher.
        final OkHttpClient client = makeClient(context, rewriteRequest);

        Response response = client.newCall(okRequest).execute();
        String mimeType;
        String encoding;

        ResponseBody body = response.body();
        if(body != null) {
            MediaType mediaType = body.contentType();
            if (mediaType != null) {
                // For example, "text/html; charset=ISO-8859-1" gives mimeType text/html and
                // encoding ISO-8859-1. Without a charset parameter, the JVM default charset's name
                // is used.
                mimeType = mediaType.type() + "/" + mediaType.subtype();
                Charset charset = mediaType.charset(Charset.defaultCharset());
                encoding = charset != null ? charset.name() : "utf-8";
            }
            else {
                // A body without a Content-Type, like a missing body below, is reported as
                // text/plain in UTF-8.
                mimeType = "text/plain";
                encoding = "utf-8";
            }
        }
        else {
            mimeType = "text/plain";
            encoding = "utf-8";
        }

        Map<String,String> responseHeaders = new HashMap<String,String>();
        // OkHttp's toMultimap lowercases header names, which is why set-cookie is compared in
        // lowercase. WebResourceResponse takes one value per name, so only the first is kept here,
        // but every Set-Cookie value is stored in CookieManager.
        for (Map.Entry<String,List<String>> entry : response.headers().toMultimap().entrySet()){
            if (entry.getValue().size()>0){
                responseHeaders.put(entry.getKey(),entry.getValue().get(0));

                if(TextUtils.equals(entry.getKey(), "set-cookie")) {
                    List<String> cookies = entry.getValue();
                    for(String value: cookies) {
                        cookieManager.setCookie(requestUrl, value);
                    }
                }
            }
        }
        ResponseBody responseBody = response.body();
        InputStream inputStream = responseBody != null ? responseBody.byteStream() : null;
        return new WebResourceResponse(mimeType, encoding, response.code(), "OK",
                responseHeaders, inputStream);
    }

    /**
     * HostRewriter is added as an application interceptor, which runs before the connection is
     * made. A rewritten host is therefore still resolved through CustomDNS.
     */
    public static OkHttpClient.Builder getHttpClientBuilder(Context context, boolean rewriteHosts) {
        CustomDNS dns = new CustomDNS(context);
        OkHttpClient.Builder builder = AppHttpClient.getInstance().newBuilder();
        builder.dns(dns);

        if(rewriteHosts) {
            builder.addInterceptor(new HostRewriter(context));
        }

        return builder;
    }

    public static OkHttpClient makeClient(Context context, boolean rewriteHosts) {
        return getHttpClientBuilder(context, rewriteHosts).build();
    }

    /**
     * Does the same setup as getHttpClientBuilder but on a builder the caller supplies, replacing
     * whatever Dns it had.
     */
    public static OkHttpClient.Builder addResolver(Context context, OkHttpClient.Builder builder, boolean rewriteHosts) {
        builder.dns(new CustomDNS(context));

        if(rewriteHosts) {
            builder.addInterceptor(new HostRewriter(context));
        }

        return builder;
    }

    /**
     * Gives each lookup to the Resolver singleton, which returns configured addresses or a system
     * lookup. It throws UnknownHostException on failure, as OkHttp's Dns contract expects.
     */
    private static class CustomDNS implements Dns {
        private final Context context;

        public CustomDNS(Context context) {
            this.context = context;
        }

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            List<InetAddress> addrs = Resolver.getInstance(context).resolve(hostname);
            Logger.vv(TAG, "resolve: host=" + hostname + " addr=" + addrs);
            return addrs;
        }
    }

    /**
     * Sends requests whose host has a resolver config entry to the first configured host and port.
     * Hosts without an entry, or a lookup that fails and yields null, pass through unchanged.
     */
    private static class HostRewriter implements Interceptor {
        private final Context context;

        public HostRewriter(Context context) {
            this.context = context;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request newRequest = null;
            Request request = chain.request();
            HttpUrl url = request.url();
            List<InetSocketAddress> addrs = Resolver.getInstance(context).resolveWithPort(url.host());
            if(addrs != null && addrs.size() > 0) {
                InetSocketAddress addr = addrs.get(0);

                // ports 9000 and above are served over HTTPS
                String scheme = addr.getPort() >= 9000 ? "https" : "http";

                HttpUrl newUrl = url.newBuilder()
                        .scheme(scheme)
                        .host(addr.getHostName())
                        .port(addr.getPort())
                        .build();

                Logger.vv(TAG, "rewrite request: " + url + " -> " + newUrl);
                newRequest = request.newBuilder()
                        .url(newUrl)
                        .build();
            }
            return chain.proceed(newRequest != null ? newRequest : request);
        }
    }
}
