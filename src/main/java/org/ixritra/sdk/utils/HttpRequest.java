/*
 * get hands the work to ThreadManager's background pool, and execute opens an HttpURLConnection,
 * sets the optional headers, then fills a Response with the status, the header fields and the
 * body. An HTTP error status is not treated as a failure: a 404 still yields a Response, with its
 * body read from the error stream. Callers must check both for null and for the code.
 */
package org.ixritra.sdk.utils;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * A small asynchronous HTTP GET: the callback runs on a background thread, with null when the
 * request fails.
 */
public class HttpRequest {
    private static final String TAG = "AS/HttpRequest";

    public interface Callback {
        void onResponse(Response response);
    }

    public static class Response {
        public int code;
        public Map<String, java.util.List<String>> headers;
        public String body;
    }

    public static void get(final Uri uri, final Map<String, String> headers, final Callback callback) {
        ThreadManager.getInstance().runBackground(() -> {
            Response response = null;
            try {
                response = execute(uri, headers);
            }
            catch(IOException e) {
                Logger.e(TAG, "request failed: " + uri, e);
            }
            // Called once per request on the pool thread, after success or a logged IOException.
            callback.onResponse(response);
        });
    }

    private static Response execute(Uri uri, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        try {
            // A null map sends only the connection's default request headers.
            if(headers != null) {
                for(Map.Entry<String, String> header: headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            Response response = new Response();
            response.code = connection.getResponseCode();
            response.headers = connection.getHeaderFields();
            // For codes 400 and up, getInputStream would throw, so the error stream is read
            // instead; it may be null, hence the check below.
            InputStream in = response.code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if(in != null) {
                byte[] buffer = new byte[8192];
                int n;
                while((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                in.close();
            }
            // Decoded as UTF-8; when no stream was returned the body is an empty string, not null.
            response.body = out.toString("UTF-8");
            return response;
        }
        finally {
            // Runs on both success and exception, and only after the body has been fully read.
            connection.disconnect();
        }
    }
}
